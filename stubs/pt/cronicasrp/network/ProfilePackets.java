// Stand-in for the cronicasrp mod (not available here): its packet kinds.
package pt.cronicasrp.network;

public final class ProfilePackets {
    public static final int SYNC = 1;

    private ProfilePackets() {}
}
