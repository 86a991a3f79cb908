package lenz.htw.krub.net;

import java.net.InetAddress;

/**
 * Per-slot state that the server's game threads read and write.
 */
public final class RemotePlayer {
    /** the network-address of a client to send network-packets to */
    public InetAddress address;
    /** port of the client to target. */
    public int port;
    /**
     * Is this user connected to the game?
     * Use control-variable for thread-safe communication between connection-threads
     */
    public volatile boolean active = true;
    /** the id of the packet that the server last received from this user. */
    public int lastUpdateId;
    /** the name the client registered with */
    public String name;
    /** the win message the client sent with its registration, after its name */
    public String winMessage;
    /** relative speed factor of this player, 1 by default */
    public float speed = 1f;

    public RemotePlayer(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }
}
