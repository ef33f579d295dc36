/*
 * Wraps integer addition as a Kotlin Function2 object that can be passed where a two-argument
 * function reference is expected.
 */
package app.tunnel;

public final class PlusFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
  /**
   * One shared instance, since the function holds no state.
   */
  public static final PlusFunction PLUS = new PlusFunction(2, Integer.TYPE, "plus", "plus(I)I", 0);

  public PlusFunction(int arity, Class owner, String name, String signature, int flags) {
    super(arity, owner, name, signature, flags);
  }

  @Override
  public final Object invoke(Object first, Object second) {
    // Both arguments are read as Numbers. For example, 3 and 4 give 7, and int overflow wraps.
    int left = ((Number) first).intValue();
    return ((Number) second).intValue() + left;
  }
}
