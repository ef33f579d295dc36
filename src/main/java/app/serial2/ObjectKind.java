/*
 * SerialKindBase subclass with nine shared instances, BOOLEAN through UNIT, each constructed with
 * 23.
 */
package app.serial2;

public final class ObjectKind extends SerialKindBase {
    public static final ObjectKind BOOLEAN = new ObjectKind(23);
    public static final ObjectKind BYTE = new ObjectKind(23);
    public static final ObjectKind SHORT = new ObjectKind(23);
    public static final ObjectKind CHAR = new ObjectKind(23);
    public static final ObjectKind INT = new ObjectKind(23);
    public static final ObjectKind LONG = new ObjectKind(23);
    public static final ObjectKind FLOAT = new ObjectKind(23);
    public static final ObjectKind DOUBLE = new ObjectKind(23);
    public static final ObjectKind UNIT = new ObjectKind(23);

    public ObjectKind(int i) {
        super(i);
    }
}
