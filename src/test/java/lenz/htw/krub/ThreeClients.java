package lenz.htw.krub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lenz.htw.krub.net.NetworkClient;

/** Test helper: joins three NetworkClients to the server on localhost, which each wait in their constructor for all three. */
public final class ThreeClients {

    /** waits until a socket is bound to the server's UDP port 22135 (5677 in hex), so that no registration is lost */
    public static void awaitServer() throws Exception {
        // Tries for up to 300 × 50 ms = 15 s.
        for (int i = 0; i < 300; i++) {
            for (final String table : new String[] { "/proc/net/udp", "/proc/net/udp6" }) {
                final Path path = Path.of(table);
                // Linux only: the kernel lists bound ports in hex after a colon.
                if (Files.exists(path) && Files.readString(path).contains(":5677 ")) return;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("no server on port 22135");
    }

    public static NetworkClient[] join(final String... names) throws Exception {
        awaitServer();
        // One thread per name, because each constructor blocks until all have joined; with fewer
        // threads the earlier clients would wait until the 40 s timeout.
        final ExecutorService pool = Executors.newFixedThreadPool(names.length);
        final List<Future<NetworkClient>> joining = new ArrayList<>();
        for (final String name : names) {
            joining.add(pool.submit(() -> new NetworkClient("localhost", name, name + " wins", 30)));
        }
        final NetworkClient[] clients = new NetworkClient[names.length];
        for (int i = 0; i < clients.length; i++) {
            // The array follows the name order, but the server hands out player numbers, so an
            // index need not be a player number.
            clients[i] = joining.get(i).get(40, TimeUnit.SECONDS);
        }
        pool.shutdown();
        return clients;
    }
}
