/*
 * Runs one headless match on a pool thread while three clients join it, then checks the winner the
 * server returns and that the clients saw land being scored.
 */
package lenz.htw.krub;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import lenz.htw.krub.net.NetworkClient;

class ServerTest {

    @Test
    void headlessMatchOfThreeClientsReturnsItsWinner() throws Exception {
        // The match starts first; the join then waits until the server's UDP port is bound, so no
        // registration is lost.
        final CompletableFuture<Integer> match = CompletableFuture.supplyAsync(() -> Server.runOnceAndReturnTheWinner(3, 42));
        final NetworkClient[] clients = ThreeClients.join("ANNA", "BEN", "CARL");

        // The 60 second bound makes a stuck match fail the test instead of hanging it.
        final int winner = match.get(60, TimeUnit.SECONDS);
        // The only winners accepted are -1 or a value from 1 to 3.
        assertTrue(winner == -1 || winner >= 1 && winner <= 3, "winner " + winner);
        final NetworkClient client = clients[0];
        // One client's scores for all three players are summed, so any land taken by anyone makes
        // this pass.
        assertTrue(client.getScore(0) + client.getScore(1) + client.getScore(2) > 0, "no land was taken");
    }
}
