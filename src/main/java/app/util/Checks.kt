package app.util

/** Character rules shared by the config fields. */
object Checks {
    /** Whitespace and control characters never belong in a host, resolver or key field. */
    @JvmStatic
    fun isForbiddenChar(c: Char): Boolean = c.isWhitespace() || c.isISOControl()
}
