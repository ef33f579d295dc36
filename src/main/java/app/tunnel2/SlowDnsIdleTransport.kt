package app.tunnel2

/** The standard certificate check: the system trust store and the server name, nothing pinned. */
object SlowDnsIdleTransport : PinSource() {
    @JvmField
    val instance: SlowDnsIdleTransport = this

    override fun toString(): String = "Standard"
}
