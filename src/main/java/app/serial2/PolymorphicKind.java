/*
 * SealedKindBase subclass with four shared instances, ABSTRACT, CONTEXTUAL, SEALED and OPEN, each
 * constructed with 23.
 */
package app.serial2;

public final class PolymorphicKind extends SealedKindBase {
    public static final PolymorphicKind ABSTRACT = new PolymorphicKind(23);
    public static final PolymorphicKind CONTEXTUAL = new PolymorphicKind(23);
    public static final PolymorphicKind SEALED = new PolymorphicKind(23);
    public static final PolymorphicKind OPEN = new PolymorphicKind(23);

    public PolymorphicKind(int i) {
        super(i);
    }
}
