package app.tunnel2;

public final class TunnelFailure extends ForegroundJobState {
    public final String technicalMessage;

    public TunnelFailure(String technicalMessage) {
        y3.Intrinsics.e(technicalMessage, "technicalMessage");
        this.technicalMessage = technicalMessage;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TunnelFailure)) {
            return false;
        }
        return y3.Intrinsics.a(technicalMessage, ((TunnelFailure) obj).technicalMessage);
    }

    @Override
    public final int hashCode() {
        return technicalMessage.hashCode();
    }

    @Override
    public final String toString() {
        return app.diagnostics.AppUtilsKt.concatThree("Failure(technicalMessage=", technicalMessage, ")");
    }
}
