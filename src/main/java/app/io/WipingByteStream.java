package app.io;

/**
 * Shrinker-merged holder; the role written here is the About screen's app-info snapshot, taken when
 * the About view is bound and copied by its "copy app info" button.
 */
public final class WipingByteStream {
    public final Object fragment;
    public final Object version;
    public final Object channel;
    public final Object device;
    public final Object architecture;
    public final boolean xrayAvailable;
    public final boolean vpnRoutingAvailable;

    public WipingByteStream(Object fragment, String version, String channel, String device, String architecture,
            boolean xrayAvailable, boolean vpnRoutingAvailable) {
        this.fragment = fragment;
        this.version = version;
        this.channel = channel;
        this.device = device;
        this.architecture = architecture;
        this.xrayAvailable = xrayAvailable;
        this.vpnRoutingAvailable = vpnRoutingAvailable;
    }
}
