/*
 * Starts a GameServer's registration on its own thread and sends it three malformed registrations
 * from a raw UDP socket. Three real clients then join. The test checks that only their names fill
 * the three player slots, that they get numbers 0 to 2, and that the bad socket never gets an
 * answer.
 */
package lenz.htw.krub.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import lenz.htw.krub.ThreeClients;

class GameServerTest {

    @Test
    void badRegistrationsTakeNoSlot() throws Exception {
        final GameServer server = new GameServer();
        final Thread registration = new Thread(() -> server.startServer(5));
        registration.start();
        // Waiting for the bound port keeps the bad packets from arriving before anyone listens.
        ThreeClients.awaitServer();

        try (DatagramSocket bad = new DatagramSocket()) {
            // The 500 ms timeout turns the final receive into a SocketTimeoutException instead of
            // blocking forever.
            bad.setSoTimeout(500);
            final byte[][] registrations = {
                    { 2, 3, 'O', 'L', 'D', 0 },          // another protocol version
                    { GameSocket.VERSION, 127, 'L' },    // a name past the buffer
                    { GameSocket.VERSION, 1, 'X', 126 }, // a win message past the buffer
            };
            for (final byte[] packet : registrations) {
                // Each packet is padded with zeros to 128 bytes and sent to port 22135 on
                // loopback.
                bad.send(new DatagramPacket(Arrays.copyOf(packet, 128), 128, InetAddress.getLoopbackAddress(), 22135));
            }
            final NetworkClient[] clients = ThreeClients.join("ANNA", "BEN", "CARL");
            // The registration thread ends once all three slots are taken.
            registration.join();

            final String[] names = { server.players[0].name, server.players[1].name, server.players[2].name };
            // Sorting, because the order in which the clients register isn't fixed.
            Arrays.sort(names);
            assertArrayEquals(new String[] { "ANNA", "BEN", "CARL" }, names);
            final int[] numbers = { clients[0].getMyPlayerNumber(), clients[1].getMyPlayerNumber(), clients[2].getMyPlayerNumber() };
            Arrays.sort(numbers);
            assertArrayEquals(new int[] { 0, 1, 2 }, numbers);
            // No reply of up to 1200 bytes may arrive for any bad registration.
            assertThrows(SocketTimeoutException.class, () -> bad.receive(new DatagramPacket(new byte[1200], 1200)));
        }
    }
}
