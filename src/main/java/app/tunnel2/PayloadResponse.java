/*
 * Immutable reply summary holding the raw status line and a status code that may be null, compared
 * field by field.
 */
package app.tunnel2;

public final class PayloadResponse {
    public final String statusLine;
    public final Integer statusCode;

    public PayloadResponse(String statusLine, Integer statusCode) {
        this.statusLine = statusLine;
        this.statusCode = statusCode;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PayloadResponse)) {
            return false;
        }
        PayloadResponse other = (PayloadResponse) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(statusLine, other.statusLine)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(statusCode, other.statusCode);
    }

    @Override
    public final int hashCode() {
        // statusLine must be non-null here, and a null statusCode adds 0. For example, line "A"
        // (hash 65) with a null code gives 2015, and with code 200 gives 2215.
        int lineHash = statusLine.hashCode() * 31;
        Integer code = statusCode;
        return lineHash + (code == null ? 0 : code.hashCode());
    }

    @Override
    public final String toString() {
        return "PayloadResponse(statusLine=" + statusLine + ", statusCode=" + statusCode + ")";
    }
}
