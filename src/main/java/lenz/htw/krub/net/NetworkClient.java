package lenz.htw.krub.net;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import lenz.htw.krub.world.GameWorld;
import lenz.htw.krub.world.GraphNode;
import unnamed.Vector3;

/**
 * Registers with the server, then keeps the local world in sync on a daemon thread and sends this
 * team's bot directions back.
 */
public class NetworkClient {
    private volatile boolean running = true;

    /** whether all players are connected */
    private boolean gameRunning = false;
    /** the assigned ID of our player */
    private final int playerNumber;
    /** our local version of the World, whose bot positions are updated with every server update */
    private final GameWorld world;
    /** the id of the update that our information is based off */
    private volatile int mostRecentUpdateId = 0;

    /**
     * One reused array per bot, so getBotDirection returns the same array for a bot each time.
     */
    private final float[][] botDirectionBuffer = new float[3][3];

    /**
     * Connects to a running GameServer and awaits the start of the competition
     * @param hostname the server we're connecting to
     * @param teamName name of our team
     * @param winMessage encouraging phrase to display on our client in case we win
     */
    public NetworkClient(final String hostname, final String teamName, final String winMessage) {
        this(hostname, teamName, winMessage, 0);
    }


    /**
     * Connects to a running GameServer and awaits the start of the competition
     * @param hostname the server we're connecting to
     * @param teamName name of our team (cut to 15 characters)
     * @param winMessage encouraging phrase to display on our client in case we win (cut to fit the registration packet)
     * @param initialTimeoutInSeconds how long we're willing to wait for other players to connect to the server in seconds
     */
    public NetworkClient(final String hostname, String teamName, final String winMessage, final int initialTimeoutInSeconds) {
        final GameSocket socket;
        try {
            socket = new GameSocket(hostname);
        } catch (final UnknownHostException | SocketException e) {
            throw new RuntimeException("Unable to connect to server at " + hostname, e);
        }

        // construct auth packet: version, team name length, and team name in that order
        socket.clientBuffer[0] = GameSocket.VERSION;
        // After sanitizeName every character is in ' '..'\\', so the name is at most 15 one-byte
        // characters and its length byte stays positive.
        if (teamName.length() > 15) {
            teamName = teamName.substring(0, 15);
        }
        final byte[] teamBytes = sanitizeName(teamName).getBytes(StandardCharsets.UTF_8);
        socket.clientBuffer[1] = (byte)teamBytes.length;
        System.arraycopy(teamBytes, 0, socket.clientBuffer, 2, teamBytes.length);
        final int extraOffset = 2+teamBytes.length;

        // store our win-message for after the game
        final byte[] winBytes = sanitizeName(winMessage).getBytes(StandardCharsets.UTF_8);
        // Leaves one byte for the length before the text. For example, a 10-byte name puts the
        // length at index 12 and allows up to 115 bytes, the same limit the server checks.
        final int winLength = Math.min(winBytes.length, socket.clientBuffer.length - extraOffset - 1); // cut to fit the packet
        socket.clientBuffer[extraOffset] = (byte)winLength;
        System.arraycopy(winBytes, 0, socket.clientBuffer, extraOffset+1, winLength);

        // wait for the initial ACK
        try {
            socket.send();
            socket.setTimeoutSeconds(initialTimeoutInSeconds);
            socket.receive();
            // Clears the timeout so the wait for the first update has no limit.
            socket.setTimeoutSeconds(0);
        } catch (IOException e) {
            socket.close();
            throw new RuntimeException("Server handshake failed!", e);
        }

        // Player number 0..2; it selects our row in positions and velocities.
        playerNumber = socket.serverBuffer[0]; // the first byte of the handshake-ACK is our player-number
        // read the worldseed (8 byte)
        long seed = 0;
        int i = 0;
        // Same big-endian order the server used to write bytes 1..8.
        for (int j = 56; j >= 0; j -= 8) {
            seed |= (long)(socket.serverBuffer[++i] & 0xFF) << j;
        }

        // The graph offset math below divides by the node count, so it must match the server's
        // world.
        world = new GameWorld(seed);

        // finally start receiving movement-data from the server
        final Thread thread = new Thread(() -> {
            int update = 0;
            try {
                while (running) {
                    int id = socket.receive();
                    // The timeout is armed only after the first update, so 2.5 s of silence
                    // afterwards ends the thread.
                    socket.ensureTimeout();
                    int readIndex = 1;

                    // A stale packet leaves positions and directions alone, but its graph part is
                    // still applied.
                    if (id > mostRecentUpdateId) {
                        // world-positions
                        for (int p = 0; p < 3; ++p) {
                            for (int b = 0; b < 3; ++b) {
                                // Dividing by 126 and normalizing turns the quantized bytes back
                                // into a unit vector.
                                final Vector3 pos = new Vector3(
                                        socket.serverBuffer[++readIndex] / 126f,
                                        socket.serverBuffer[++readIndex] / 126f,
                                        socket.serverBuffer[++readIndex] / 126f
                                ).normalize();
                                world.positions[p][b][0] = pos.x;
                                world.positions[p][b][1] = pos.y;
                                world.positions[p][b][2] = pos.z;
                            }
                        }

                        // project our own bots' directions onto the plane orthogonal to their new positions and normalize them
                        // (not done for the opponents)
                        synchronized (world.velocities[playerNumber]) {
                            for (int b = 0; b < 3; ++b) {
                                final Vector3 normal = new Vector3(world.positions[playerNumber][b]);
                                final Vector3 velocity = new Vector3(world.velocities[playerNumber][b]);
                                final float lengthAlongUp = velocity.dot(normal);
                                velocity.subtract(normal.scale(lengthAlongUp)).normalize();
                                world.velocities[playerNumber][b][0] = velocity.x;
                                world.velocities[playerNumber][b][1] = velocity.y;
                                world.velocities[playerNumber][b][2] = velocity.z;
                            }
                        }
                    }

                    // graph-ownership information - 4 owners of 2 bits per byte, 1171 bytes
                    int off = (id*1171 << 2) % world.getNodes().length; // update offset (wrapping around)
                    int seq = 1171;
                    // Graph bytes start at index 29, after the 2-byte id and 27 position bytes.
                    for (int j = 1+27; seq > 0; --seq) {
                        final int owners = socket.serverBuffer[++j] & 0xFF;
                        for (int k = 6; k >= 0; k -= 2) {
                            // Reverses the server's owner+1 encoding: 0..3 becomes -1..2.
                            world.assignOwner(off, ((owners >> k) & 3) -1);
                            off = (off+1) % world.getNodes().length;
                        }
                    }

                    // finally send our current bot directions back to the server
                    if (id > mostRecentUpdateId) {
                        mostRecentUpdateId = id;
                    }
                    // Counts independently of the server id and must keep increasing, because the
                    // server drops ids that are not greater than the last one.
                    ++update;
                    socket.clientBuffer[0] = (byte)(update >> 8);
                    socket.clientBuffer[1] = (byte)update;
                    int writeIndex = 1;
                    // Taken so that no partly written direction from changeMoveDirection is sent.
                    synchronized (world.velocities[playerNumber]) {
                        for (int b = 0; b < 3; b++) {
                            socket.clientBuffer[++writeIndex] = (byte)(world.velocities[playerNumber][b][0] * 126f);
                            socket.clientBuffer[++writeIndex] = (byte)(world.velocities[playerNumber][b][1] * 126f);
                            socket.clientBuffer[++writeIndex] = (byte)(world.velocities[playerNumber][b][2] * 126f);
                        }
                    }
                    // Exactly one reply per received packet, so replies follow the server's rate.
                    socket.send();
                }

            } catch (IOException e) {
                // The thread ends here and isAlive reports false.
                System.err.println("Server communication failed");
                socket.close();
                running = false;
            }
        });
        thread.setDaemon(true);
        thread.start();

        gameRunning = true;
    }

    /**
     * Tells a bot to walk in an absolute 3-dimensional direction.
     * @param botNr the bot on our team to move (0-2)
     * @param x absolute direction on the x-axis
     * @param y absolute direction on the y-axis
     * @param z absolute direction on the z-axis
     *
     * Notes:
     * - The lengths of the direction vectors are irrelevant, only the directions x,y,z matter
     * - The direction is projected onto the plane orthogonal to the bot's current position
     */
    public void changeMoveDirection(final int botNr, final float x, final float y, final float z) {
        if (!gameRunning) {
            return; // no scheduling movement-commands before the the game is actually running
        }

        // Non-finite values would survive normalization and be sent to the server.
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
            throw new RuntimeException("Unable to process non-numerical direction vectors: bot="+botNr);
        }

        final Vector3 position = new Vector3(world.positions[playerNumber][botNr]);
        final Vector3 newDirection = new Vector3(x, y, z).normalize();

        // remove the component along the normal (the position) to project the
        // vector onto the plane orthogonal to the normal-vector
        final float lengthAlongNormal = position.dot(newDirection);
        newDirection.subtract(position.scale(lengthAlongNormal)).normalize();

        // overwrite the current direction of the designated bot
        synchronized (world.velocities[playerNumber]) {
            world.velocities[playerNumber][botNr][0] = newDirection.x;
            world.velocities[playerNumber][botNr][1] = newDirection.y;
            world.velocities[playerNumber][botNr][2] = newDirection.z;
        }
    }

    /**
     * Tells a bot to turn relative to his current direction.
     * @param botNr the bot on our team to move (0-2)
     * @param angle radians by which to turn
     *
     * Notes:
     * - The direction is turned around the bot's current position vector and normalized
     */
    public void changeMoveDirection(final int botNr, final float angle) {
        if (!gameRunning) {
            return;
        }

        if (!Float.isFinite(angle)) {
            throw new RuntimeException("Unable to process non-numerical angles: bot=" + botNr + " angle=" + angle);
        }

        final Vector3 normal = new Vector3(world.positions[playerNumber][botNr]);
        synchronized (world.velocities[playerNumber]) {
            final Vector3 velocity = new Vector3(world.velocities[playerNumber][botNr]);
            // With right = n x v, angle 0 keeps v and angle pi/2 turns v fully onto n x v.
            final Vector3 right = normal.cross(velocity); // perpendicular to both the normal and the velocity
            final Vector3 turned = velocity.scale((float)Math.cos(angle))
                    .add(right.scale((float)Math.sin(angle))).normalize();

            world.velocities[playerNumber][botNr][0] = turned.x;
            world.velocities[playerNumber][botNr][1] = turned.y;
            world.velocities[playerNumber][botNr][2] = turned.z;
        }
    }

    public boolean isGameRunning() { return gameRunning; }
    public int getMyPlayerNumber() {
        return playerNumber;
    }
    public int getMostRecentUpdateId() {
        return mostRecentUpdateId;
    }
    public GraphNode[] getGraph() {
        return world.getNodes();
    }
    public int getScore(final int player) { return world.ownerCounts[player]; }
    public float getBotSpeed(final int botNr) {
        return GameWorld.speeds[botNr];
    }

    /**
     * Returns the position of a bot on the planet as a 3-dimensional vector.
     * The vector represents the orientation (direction vector from the center towards
     * the position at which the bot is located on the surface).
     * @param player the player nr of the desired bot
     * @param botNr the nr of the bot to look up (0-2)
     * @return the position of the bot as an array {x,y,z}
     *
     * Notes:
     * - the returned array is updated in place whenever a new update arrives from the server
     */
    public float[] getBotPosition(int player, int botNr) {
        // Returns the live array that the receiver thread overwrites, not a copy.
        return world.positions[player][botNr];
    }

    /**
     * Returns the absolute direction in which a bot of our team is currently moving.
     * @param botNr (0-2) - which bot on our team to query
     * @return a copy of the direction-vector, stored in a buffer that is reused for this bot
     */
    public float[] getBotDirection(final int botNr) {
        // Copies under the lock so that all three components come from the same write.
        synchronized (world.velocities[playerNumber]) {
            botDirectionBuffer[botNr][0] = world.velocities[playerNumber][botNr][0];
            botDirectionBuffer[botNr][1] = world.velocities[playerNumber][botNr][1];
            botDirectionBuffer[botNr][2] = world.velocities[playerNumber][botNr][2];
            return botDirectionBuffer[botNr];
        }
    }

    public boolean isAlive() {
        return running;
    }

    /**
     * Upper-cases first so letters fall inside ' '..'\\'; any other character becomes a space. For
     * example, "ab_c" becomes "AB C".
     */
    private static String sanitizeName(String name) {
        name = name.toUpperCase();
        // replace any characters outside the range ' '..'\\' with spaces
        for (int i = 0; i < name.length(); ++i) {
            if (name.charAt(i) < ' ' || name.charAt(i) > '\\') {
                name = name.substring(0, i) + " " + name.substring(i + 1, name.length());
            }
        }
        return name;
    }
}
