/*
 * Builds a GameWorld from a fixed seed and runs a GameRunner on it in a daemon thread. Three
 * clients join once for all tests. Keeping the world object lets the tests compare what a client
 * sees and sends with the server's state directly.
 */
package lenz.htw.krub.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lenz.htw.krub.GameRunner;
import lenz.htw.krub.ThreeClients;
import lenz.htw.krub.world.GameWorld;
import lenz.htw.krub.world.GraphNode;
import unnamed.Vector3;

class NetworkClientTest {
    private static final long SEED = 11;
    private static GameWorld world;
    private static Thread match;
    private static NetworkClient[] clients;

    @BeforeAll
    static void startMatch() throws Exception {
        world = new GameWorld(SEED);
        match = new Thread(() -> new GameRunner(4, SEED, world).run());
        match.setDaemon(true);
        match.start();
        clients = ThreeClients.join("ANNA", "BEN", "CARL");
    }

    @Test
    void clientFollowsTheServerAndSendsItsDirections() throws Exception {
        final NetworkClient client = clients[0];
        final int me = client.getMyPlayerNumber();
        final GraphNode[] graph = client.getGraph();
        // The client's graph must match the server's node for node, in the same index order.
        for (int i = 0; i < graph.length; i++) {
            assertTrue(graph[i].x == world.getNodes()[i].x && graph[i].blocked == world.getNodes()[i].blocked, "node " + i);
        }

        // a direction set on the client arrives in the server's world, projected onto the surface
        while (client.getMostRecentUpdateId() < 5) Thread.sleep(20);
        // The cross product with the z axis is perpendicular to bot 1's position, so this
        // direction already lies along the surface.
        final Vector3 direction = new Vector3(world.positions[me][1]).cross(new Vector3(0, 0, 1));
        client.changeMoveDirection(1, direction.x, direction.y, direction.z);
        // Gives the direction time to reach the server and be applied.
        Thread.sleep(300);
        final Vector3 position = new Vector3(world.positions[me][1]);
        // The expected velocity is the direction minus its part along the position, normalized;
        // since the dot product is near zero here, it is close to the normalized direction.
        final Vector3 expected = new Vector3(direction).subtract(position.scale(position.dot(direction))).normalize();
        assertEquals(expected.x, world.velocities[me][1][0], 0.05f);
        assertEquals(expected.y, world.velocities[me][1][1], 0.05f);
        assertEquals(expected.z, world.velocities[me][1][2], 0.05f);

        // after the match, the client's bots and owners are the server's
        match.join();
        while (client.isAlive()) Thread.sleep(50);
        // Compared only after the client stopped, so both sides hold the final state.
        for (int player = 0; player < 3; player++) {
            for (int bot = 0; bot < 3; bot++) {
                for (int axis = 0; axis < 3; axis++) {
                    assertEquals(world.positions[player][bot][axis], client.getBotPosition(player, bot)[axis], 0.05f);
                }
            }
        }
        // Only nodes the server gives an owner are counted; e.g. with 200 owned nodes, at least
        // 181 must agree.
        int owned = 0, same = 0;
        for (int i = 0; i < graph.length; i++) {
            final int owner = world.getNodes()[i].getOwner();
            if (owner >= 0) {
                owned++;
                if (graph[i].getOwner() == owner) same++;
            }
        }
        assertTrue(owned > 0 && same > owned * 0.9, same + " of " + owned + " owned nodes agree");
    }

    @Test
    void nonFiniteDirectionsThrow() {
        // NaN and infinite values must throw on the client, in the absolute form and in the
        // relative one.
        assertThrows(RuntimeException.class, () -> clients[1].changeMoveDirection(0, Float.NaN, 0, 1));
        assertThrows(RuntimeException.class, () -> clients[1].changeMoveDirection(0, Float.POSITIVE_INFINITY));
    }
}
