package lenz.htw.krub.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Random;

import lenz.htw.krub.world.GameWorld;
import unnamed.Vector3;

/**
 * Holds the three client slots and one UDP socket; startServer must finish before startGameLoop,
 * which reads the same socket and slots.
 */
public final class GameServer {
    private GameSocket socket;
    public final RemotePlayer[] players = new RemotePlayer[3];

    private volatile boolean running;

    /**
     * Blocks until three clients have registered with the right version. Each client's player
     * number is its slot index after the shuffle, sent in its ACK.
     */
    public final void startServer(final long seed) {
        try {

            System.out.println("Server listening on " + determineHostIp());

            socket = new GameSocket();
            for (int i = 0; i < 3; ++i) {
                byte nameLength;
                // wait until this slot gets a client with the right version
                for (;;) {
                    System.out.println("Server waiting for " + (3 - i) + " connections...");
                    socket.receive();
                    players[i] = new RemotePlayer(socket.getSenderAddress(), socket.getSenderPort());
                    System.out.println("Incoming connection from " + players[i].address.getHostAddress());

                    // read first byte denoting the client-version
                    final byte version = socket.clientBuffer[0];

                    // read the second byte denoting the length of the name
                    nameLength = socket.clientBuffer[1];
                    // The length bytes come from the client and are signed, so they are checked
                    // before any String is built from the buffer.
                    if (!hasValidLengths(socket.clientBuffer, nameLength)) {
                        // let the user try again
                        System.err.println("Malformed registration from " + players[i].address.getHostAddress());
                        continue;
                    }
                    players[i].name = new String(socket.clientBuffer, 2, nameLength, StandardCharsets.UTF_8);

                    if (version == GameSocket.VERSION) {
                        break; // continue execution
                    } else {
                        // let the user try again
                        System.err.println(players[i].name + " uses outdated software version!");
                    }
                }

                // read the win message that follows the name
                players[i].winMessage = new String(socket.clientBuffer, 3+nameLength, socket.clientBuffer[2+nameLength], StandardCharsets.UTF_8);
                System.out.println(players[i].name + " successfully connected");
            }

            // shuffle the order of the players
            final Random r = new Random();
            // Swaps slot i with a random slot 0..i, which gives each of the 6 orders the same
            // chance.
            for (int i = 0; i < 3; ++i) {
                final int j = r.nextInt(i + 1);
                final RemotePlayer temp = players[i];
                players[i] = players[j];
                players[j] = temp;
            }

            // make sure our bots get the same maps-seed: write the same seed to all players:
            int i = 0;
            // Writes the seed big-endian into bytes 1..8 and leaves byte 0 for the player number.
            // For example, seed 0x0102030405060708 gives bytes 01..08; NetworkClient reads them
            // back in the same order.
            for (int seedindex = 56; seedindex >= 0; seedindex -= 8) {
                socket.serverBuffer[++i] = (byte) ((seed >> seedindex) & 0xFF);
            }

            // deliver ACKs carrying each player's number and the seed
            for (int j = 0; j < 3; ++j) {
                // Only byte 0 changes between the three sends; the rest of the 1200-byte buffer is
                // sent unchanged.
                socket.serverBuffer[0] = (byte)j;
                socket.sendTo(players[j]);
            }

        } catch (final IOException e) {
            throw new RuntimeException("A client failed to connect", e);
        }
    }

    /** checks that the name and the string following it both lie within the buffer */
    private static boolean hasValidLengths(final byte[] buffer, final int nameLength) {
        if (nameLength < 0 || 3 + nameLength > buffer.length) {
            return false;
        }
        final int secondLength = buffer[2 + nameLength];
        return secondLength >= 0 && 3 + nameLength + secondLength <= buffer.length;
    }

    /** returns the first site-local address, or else the first non-loopback address, or else the loopback address */
    private static String determineHostIp() throws SocketException {
        InetAddress fallback = null;
        final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            final Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
            while (addresses.hasMoreElements()) {
                final InetAddress address = addresses.nextElement();
                if (!address.isLoopbackAddress()) {
                    if (address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                    if (fallback == null) {
                        fallback = address;
                    }
                }
            }
        }
        return (fallback != null ? fallback : InetAddress.getLoopbackAddress()).getHostAddress();
    }

    /**
     * Only clears the flag; the slot stays, so later packets from that address are ignored.
     */
    public final void disconnectPlayer(final int i) {
        players[i].active = false; // the game loop stops exchanging data with this player
    }

    /**
     * Starts two daemon threads that share the socket's buffers: one stores client directions, the
     * other broadcasts the world every 20 ms.
     */
    public final void startGameLoop(final GameWorld world) {
        running = true;

        // receive the bot-speed-vectors from the users
        final Thread receiver = new Thread(() -> {
            try {
                while (running) {
                    final int id = socket.receive();
                    // find the user this message originated from
                    for (int i = 0; i < 3; ++i) {
                        // A sender is matched to a slot by both port and address; unmatched
                        // datagrams are dropped.
                        if (
                            !players[i].active
                            || socket.getSenderPort() != players[i].port
                            || !socket.getSenderAddress().equals(players[i].address)
                        ) {
                            continue; // wrong user: inactive, or port or address doesn't match
                        }

                        // Only a strictly greater id is applied, so duplicated or reordered older
                        // datagrams cannot overwrite newer directions.
                        if (id > players[i].lastUpdateId) {
                            players[i].lastUpdateId = id;
                            // Pre-increment makes the first read index 2, just after the 2-byte
                            // id.
                            int k = 1; // movement-vectors start after the 2 byte id header
                            for (int j = 0; j < 3; ++j) {
                                synchronized (world.velocities[i][j]) {
                                    // The bytes lie in -128..127. Dividing by 126 and normalizing
                                    // keeps only the direction.
                                    final Vector3 direction = new Vector3(
                                            socket.clientBuffer[++k] / 126f,
                                            socket.clientBuffer[++k] / 126f,
                                            socket.clientBuffer[++k] / 126f
                                    ).normalize();
                                    world.velocities[i][j][0] = direction.x;
                                    world.velocities[i][j][1] = direction.y;
                                    world.velocities[i][j][2] = direction.z;
                                }
                            }
                        }
                        // Stops after the first matching slot, even when the id was stale.
                        break; // don't match any more users - data was delivered
                    }
                }
            } catch (final IOException e) {
                throw new RuntimeException("Server failed to receive UDP packages!", e);
            }
        });
        receiver.setDaemon(true);
        receiver.start();

        // send the world-movement data at a regular interval back to all users
        final Thread sender = new Thread(() -> {
            // Only the low 16 bits of this counter reach the clients.
            int id = 0;
            while (running) {
                ++id; // update id

                // update id header
                socket.serverBuffer[0] = (byte)(id >> 8);
                socket.serverBuffer[1] = (byte) id;

                // world-positions
                int k = 1;
                for (int i = 0; i < 3; ++i) {
                    for (int j = 0; j < 3; ++j) {
                        // Unit-length components map to -126..126, which fits in a signed byte.
                        socket.serverBuffer[++k] = (byte) (world.positions[i][j][0] * 126f);
                        socket.serverBuffer[++k] = (byte) (world.positions[i][j][1] * 126f);
                        socket.serverBuffer[++k] = (byte) (world.positions[i][j][2] * 126f);
                    }
                }

                // graph update: 2 bits per node, 1171 bytes per packet
                // each update continues at a different offset, so the whole graph is sent over several updates
                int off = (id*1171 << 2) % world.getNodes().length;
                for (int l = 1171; l > 0; --l) {
                    int d = 0;
                    for (int r = 6; r >= 0; r -= 2) {
                        // Owner -1..2 becomes 0..3 in 2 bits; the first node of each byte goes in
                        // the top bits.
                        d |= (1+world.getNodes()[off].getOwner()) << r;
                        off = (off+1) % world.getNodes().length; // wrap
                    }
                    socket.serverBuffer[++k] = (byte) d;
                }

                // finally send the movement-data back to all players
                for (int i = 0; i < 3; ++i) {
                    if (players[i].active) {
                        try {
                            socket.sendTo(players[i]);
                        } catch (final IOException e) {
                            // A failed send deactivates the player, so later rounds skip it.
                            disconnectPlayer(i);
                            System.err.println(players[i].name + " failed to send movement data");
                        }
                    }
                }

                try {
                    // About 50 updates per second, plus the time spent building the packet.
                    Thread.sleep(20);
                } catch (final InterruptedException ignored) {}
            }
        });
        // Daemon threads do not keep the JVM alive after the main thread ends.
        sender.setDaemon(true);
        sender.start();
    }

    public final void stopGameLoop() {
        // The receiver may stay blocked in receive until one more datagram arrives.
        running = false;
    }
}
