package app.serial2;

/**
 * Base of the kind markers a Descriptor reports (ContainerKind, PrimitiveKind, SerialKindBase,
 * SealedKindBase). Every marker is built with variant 23: it prints as its simple class name and
 * hashes that name.
 */
public abstract class KindBase {
    public final int variant;

    public KindBase(int variant) {
        this.variant = variant;
    }

    @Override
    public int hashCode() {
        return variant == 23 ? toString().hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        return variant == 23 ? getClass().getSimpleName() : super.toString();
    }
}
