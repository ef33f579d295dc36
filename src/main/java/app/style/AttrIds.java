/*
 * Keeps twelve resource ids in one public static array, filled once when the class loads and
 * shared by every reader.
 */
package app.style;

public abstract class AttrIds {
    // Styleable attribute resource ids.
    public static final int[] attrIds;

    static {
        attrIds = new int[]{16842948, 16842987, 16842993, 2130969017, 2130969018, 2130969019, 2130969020,
                2130969021, 2130969165, 2130969443, 2130969497, 2130969503};
    }
}
