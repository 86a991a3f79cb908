/*
 * Exercises GameWorld without networking. It checks that a seed fixes the world, that each bot
 * kind has its own effect on the node it reaches, and that ridges stop all bots but bot 2. It also
 * checks recomputeOwnership's smoothing and per-mille counts, and how assignOwner moves counts
 * between players.
 */
package lenz.htw.krub.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GameWorldTest {

    /** the node closest to a position, where a bot's anchor ends up */
    private static GraphNode nearest(final GameWorld world, final float[] position) {
        // Linear scan by squared distance, which orders nodes like the true distance; on a tie the
        // first node found stays.
        GraphNode best = null;
        float bestDist = Float.MAX_VALUE;
        for (final GraphNode node : world.getNodes()) {
            final float dx = node.x - position[0], dy = node.y - position[1], dz = node.z - position[2];
            if (dx * dx + dy * dy + dz * dz < bestDist) {
                bestDist = dx * dx + dy * dy + dz * dz;
                best = node;
            }
        }
        return best;
    }

    @Test
    void sameSeedGivesTheSameWorld() {
        final GameWorld a = new GameWorld(7), b = new GameWorld(7);
        for (int i = 0; i < a.getNodes().length; i++) {
            final GraphNode n = a.getNodes()[i], m = b.getNodes()[i];
            // Each node's index must equal its place in the array.
            assertEquals(i, n.index);
            assertTrue(n.x == m.x && n.y == m.y && n.z == m.z && n.blocked == m.blocked, "node " + i);
        }
        // Bot positions and velocities must also come out identical from the same seed.
        assertTrue(Arrays.deepEquals(a.positions, b.positions));
        assertTrue(Arrays.deepEquals(a.velocities, b.velocities));
    }

    @Test
    void eachBotHasItsEffectOnTheLandItReaches() {
        final GameWorld world = new GameWorld(3);
        // Players 1 and 2 get weight 2 everywhere, so player 0's bots act on land the others hold.
        for (final GraphNode node : world.getNodes()) {
            node.ownership[1] = 2;
            node.ownership[2] = 2;
        }
        // bot 0 adds to its owner's weight
        world.advance(0, 0);
        assertTrue(nearest(world, world.positions[0][0]).ownership[0] >= 1.5f);

        // bot 1 takes the land over
        world.advance(0, 1);
        final GraphNode taken = nearest(world, world.positions[0][1]);
        // Bot 1 raises player 0 to at least 2.5 and pushes both others below 2, so player 0 owns
        // the node.
        assertTrue(taken.ownership[0] >= 2.5f && taken.ownership[1] < 2 && taken.ownership[2] < 2);
        assertEquals(0, taken.getOwner());

        // bot 2 kills it
        world.advance(0, 2);
        // Bot 2 sets all three weights to -0.7, the mark of killed land.
        assertArrayEquals(new float[] { -0.7f, -0.7f, -0.7f }, nearest(world, world.positions[0][2]).ownership);
    }

    @Test
    void onlyBotTwoCrossesARidge() {
        final GameWorld world = new GameWorld(3);
        // With every node a ridge, each of player 1's bots takes one step.
        for (final GraphNode node : world.getNodes()) node.blocked = true;
        final float[][] before = { world.positions[1][0].clone(), world.positions[1][1].clone(), world.positions[1][2].clone() };
        for (int bot = 0; bot < 3; bot++) world.advance(1, bot);

        assertArrayEquals(before[0], world.positions[1][0]);
        assertArrayEquals(before[1], world.positions[1][1]);
        // Bots 0 and 1 stay where they were, while bot 2 moves.
        assertFalse(Arrays.equals(before[2], world.positions[1][2]));
    }

    @Test
    void recomputeOwnershipSmoothsTheWeightsAndCountsPerMille() {
        final GameWorld world = new GameWorld(5);
        final GraphNode[] nodes = world.getNodes();
        int free = 0;
        for (final GraphNode node : nodes) {
            if (!node.blocked) free++;
            node.ownership[0] = 1;
            node.ownership[1] = 1;
        }
        // a tie counts for each of the players
        world.recomputeOwnership();
        // Only unblocked nodes count, in per mille of all nodes, floored; e.g. 1000 free of 1200
        // nodes gives 833.
        final int share = (int) (1000f * free / nodes.length);
        // Both tied players get the full share and player 2 gets none.
        assertArrayEquals(new int[] { share, share, 0 }, world.ownerCounts);

        // killed land counts for nobody
        for (final GraphNode node : nodes) Arrays.fill(node.ownership, -0.7f);
        world.recomputeOwnership();
        // Land killed everywhere leaves every count at zero.
        assertArrayEquals(new int[3], world.ownerCounts);

        // a node's weight is shared with its neighbors
        for (final GraphNode node : nodes) Arrays.fill(node.ownership, 0);
        final GraphNode start = nearest(world, world.positions[0][0]);
        start.ownership[2] = 7;
        world.recomputeOwnership();
        // With one weight of 7 and zeros around it, the start keeps the mean of itself and its
        // neighbors; e.g. 6 neighbors give 1.
        assertEquals(7f / (1 + start.neighbors.length), start.ownership[2], 1e-6f);
        final GraphNode neighbor = start.neighbors[0];
        // The neighbor gets the same kind of mean, with the start as its only non-zero neighbor.
        assertEquals(7f / (1 + neighbor.neighbors.length), neighbor.ownership[2], 1e-6f);
    }

    @Test
    void ownerIsTheHighestWeightAndAssignOwnerMovesItsCount() {
        final GameWorld world = new GameWorld(5);
        final GraphNode weighed = world.getNodes()[12];
        // 0.04 stays below the 0.05 threshold, so there is no owner yet.
        weighed.ownership[0] = 0.04f;
        assertEquals(-1, weighed.getOwner());
        weighed.ownership[1] = 0.6f;
        weighed.ownership[2] = 0.3f;
        // The highest weight, 0.6, wins over 0.3.
        assertEquals(1, weighed.getOwner());

        world.assignOwner(10, 1);
        world.assignOwner(11, 1);
        world.assignOwner(10, 2);
        // Node 10 went from player 1 to player 2, so the counts move from {0, 2, 0} to {0, 1, 1}.
        assertArrayEquals(new int[] { 0, 1, 1 }, world.ownerCounts);
        assertEquals(2, world.getNodes()[10].getOwner());
        world.assignOwner(11, -1);
        // Owner -1 only takes node 11 off player 1's count.
        assertArrayEquals(new int[] { 0, 0, 1 }, world.ownerCounts);
        assertEquals(-1, world.getNodes()[11].getOwner());
    }
}
