/*
 * Wraps a Kotlin function reference, passing arity, receiver, owner, name, signature and flags to
 * FunctionReferenceImpl.
 */
package app.tunnel;

public final class ProbeFunctionRef extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.Function {
    public ProbeFunctionRef(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
