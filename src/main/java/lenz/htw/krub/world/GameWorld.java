/*
 * Builds the game board on a five-times subdivided icosphere, carves random ridges into it, places
 * three bots for each of three players, then moves the bots and spreads their territory. The
 * constructor first blocks ridge nodes, then picks free anchor nodes with random tangent
 * velocities. advance steps one bot across the unit sphere, walks its anchor node toward the new
 * position and changes node ownership on the way. recomputeOwnership blurs ownership over
 * unblocked neighbours and turns it into per-mille territory shares. positions, velocities and
 * anchors are all indexed [player][bot].
 */
package lenz.htw.krub.world;

import java.util.Random;

import unnamed.Vector3;

/**
 * This is the model holding the GraphNodes.
 */
public final class GameWorld extends IcosphereMesh {
    /**
     * Step length per advance call, indexed by bot number rather than by player, so bot 0 moves
     * 0.035 units on the unit sphere per step and bot 1 only 0.014.
     */
    public static final float[] speeds = new float[]{0.035f, 0.014f, 0.025f};

    private final Random random;

    /**
     * Graph node nearest to each bot, kept in step with positions by advance; it is where the
     * bot's effect last landed.
     */
    private GraphNode[][] anchors = new GraphNode[3][3];
    /**
     * Unit-sphere coordinates x, y, z per [player][bot].
     */
    public final float[][][] positions = new float[3][3][3];
    /**
     * Unit tangent direction per [player][bot]; advance locks the innermost array while it reads
     * and writes it.
     */
    public final float[][][] velocities = new float[3][3][3];

    /**
     * Territory per player: assignOwner keeps raw node counts here, while recomputeOwnership
     * replaces them with thousandths of all nodes.
     */
    public final int[] ownerCounts = new int[3];

    /**
     * Snapshot of every node's ownership, indexed by node.index, so the smoothing pass reads last
     * round's values rather than ones it has already changed.
     */
    private float[][] previousOwnership;

    public GameWorld(long seed) {
        super(5);

        System.out.println("World created with " + nodes.length + " vertices");

        // ridges
        this.random = new Random(seed);
        {
            // Gives 11 to 18 ridges, each 15 to 34 steps long; the --n >= 0 loops run exactly n
            // times.
            int ridgesCount = 11 + random.nextInt(8);
            for (; --ridgesCount >= 0; ) {
                int ridgeLen = 15 + random.nextInt(20);

                GraphNode p;
                {
                    // If no free start node turns up, no further ridges are carved at all.
                    if ((p = randomFreeNode(nodes)) == null) break;
                }
                GraphNode n;
                GraphNode n2 = p;
                for (; --ridgeLen >= 0; ) {
                    {
                        // The next ridge node is a free neighbour of the current one; it is
                        // redrawn while it equals the node just left, and n becomes null when none
                        // qualifies.
                        for (n = n2; (n = randomFreeNode(p.neighbors)) == n2; )
                            ;
                    }
                    {
                        // The current node is blocked and pulled inward by a factor in [0.92,
                        // 0.99), sinking ridges below the unit sphere; a factor of 0.95 moves a
                        // unit-length node to length 0.95.
                        p.blocked = true;
                        final float scale = 0.92f + random.nextFloat() * 0.07f;
                        p.x *= scale;
                        p.y *= scale;
                        p.z *= scale;
                    }
                    // Blocking happens before this test, so the last node of a cut-short ridge is
                    // still part of it.
                    if (n == null) break;
                    n2 = p;
                    p = n;
                }
            }
        }

        previousOwnership = new float[nodes.length][3];

        // generate player starting positions
        for (int player = 0; player < 3; player++) {
            ownerCounts[player] = 0;

            for (int bot = 0; bot < 3; bot++) {
                // anchor
                GraphNode node;
                while ((node = randomFreeNode(nodes)).blocked) ;
                // Anchors come from randomFreeNode, so a bot never starts on or next to a ridge
                // node.
                anchors[player][bot] = node;
                positions[player][bot][0] = node.x;
                positions[player][bot][1] = node.y;
                positions[player][bot][2] = node.z;

                // velocity
                Vector3 v;
                // A random direction from the cube [-1,1]³ is made unit length, then tangent to
                // the sphere at the anchor; tries whose tangent part is too short are redrawn.
                while (true) {
                    // pick a random directional vector
                    v = (
                            new Vector3(
                                    random.nextFloat() * 2f - 1f,
                                    random.nextFloat() * 2f - 1f,
                                    random.nextFloat() * 2f - 1f)
                    ).normalize();

                    // ensure a proper velocity
                    {
                        // make the vector tangent to the sphere's surface the velocity is on
                        final Vector3 position = new Vector3(node.x, node.y, node.z);
                        // Subtracts v's projection on the position, (v·p) times p, leaving only
                        // the part along the surface; v = (1,0,0) at p = (1,0,0) leaves nothing,
                        // which the length check below does not accept.
                        v.subtract(position.scale(v.dot(position))).normalize();
                    }
                    // ensure the velocity doesn't lead nowhere
                    if (v.x * v.x + v.y * v.y + v.z * v.z >= 0.9f) break;

                }
                // assign the velocity to the bot
                velocities[player][bot][0] = v.x;
                velocities[player][bot][1] = v.y;
                velocities[player][bot][2] = v.z;
            }
        }
    }


    /**
     * Moves the specified bot of a player.
     */
    public final void advance(int owner, int bot) {
        Vector3 position = new Vector3(positions[owner][bot]);

        // The lock covers reading, stepping and storing this bot's velocity, so code synchronising
        // on the same array sees either the old or the new three values, not a mix.
        synchronized (velocities[owner][bot]) {
            Vector3 velocity = new Vector3(velocities[owner][bot]);

            {
                // Steps speeds[bot] along the velocity and normalizes back onto the unit sphere;
                // the velocity is then made tangent at the new point so the bot keeps following
                // the surface.
                position.add(velocity.scale(speeds[bot])).normalize();
                velocity.subtract(new Vector3(position).scale(velocity.dot(position))).normalize();
            }

            velocities[owner][bot][0] = velocity.x;
            velocities[owner][bot][1] = velocity.y;
            velocities[owner][bot][2] = velocity.z;
        }

        // move the anchor to the closest node and apply the bot's effect on the way
        GraphNode anchor = anchors[owner][bot];
        {
            { // find exact/correct anchor
                float dist = // square of the distance between the new position and current anchor
                        (position.x - anchor.x) * (position.x - anchor.x) +
                                (position.y - anchor.y) * (position.y - anchor.y) +
                                (position.z - anchor.z) * (position.z - anchor.z);
                // Greedy walk: each round moves to the nearest neighbour that is closer than the
                // anchor and ends when no neighbour is closer.
                for (; ; ) {
                    boolean goesCloser = false;
                    // anchor.neighbors is read once when the loop starts, so the scan covers the
                    // old anchor's neighbours even after anchor changes, and dist keeps the best
                    // distance seen so far.
                    for (final GraphNode neighbor : anchor.neighbors) {
                        final float otherDist = (position.x - neighbor.x) * (position.x - neighbor.x) +
                                (position.y - neighbor.y) * (position.y - neighbor.y) +
                                (position.z - neighbor.z) * (position.z - neighbor.z);
                        if (otherDist < dist) {
                            anchor = neighbor;
                            dist = otherDist;

                            goesCloser = true;
                        }
                    }
                    // Leaving here skips the writes of anchors and positions below, so a blocked
                    // bot stays in place while its velocity update above is kept.
                    if (anchor.blocked && bot != 2) return; // only bot 2 can go over a ridge node
                    {// apply the bot's effect on the node
                        // Effects hit every node the walk stops on, not only the last: bot 0 adds
                        // 1.5 to its player's share, bot 1 shrinks both rivals by 10% and lifts
                        // its own share to at least 2.5, bot 2 sets all three shares to -0.7.
                        switch (bot) {
                            case 0:
                                anchor.ownership[owner] += 1.5f;
                                break;
                            case 1:
                                // take over land
                                anchor.ownership[(owner + 1) % 3] *= 0.9f;
                                anchor.ownership[(owner + 2) % 3] *= 0.9f;
                                if (anchor.ownership[owner] < 2.5f)
                                    anchor.ownership[owner] = 2.5f;
                                break;
                            case 2: // set owner to killed
                                anchor.ownership[0] = -0.7f;
                                anchor.ownership[1] = -0.7f;
                                anchor.ownership[2] = -0.7f;
                                break;
                        }
                    }
                    if (!goesCloser) break;
                }
            }
            // Reached only when the walk ended without stopping on a ridge the bot may not cross;
            // anchor and position are then stored together.
            anchors[owner][bot] = anchor;
        }

        // set new position
        positions[owner][bot][0] = position.x;
        positions[owner][bot][1] = position.y;
        positions[owner][bot][2] = position.z;
    }

    /**
     * Makes a node wholly owned by owner, or unowned for a negative owner, and adjusts raw node
     * counts in ownerCounts; the previous owner from getOwner is decremented only when it is
     * non-negative.
     */
    public final void assignOwner(int node, int owner) {
        int previousOwner;
        if ((previousOwner = nodes[node].getOwner()) >= 0)
            ownerCounts[previousOwner]--;

        nodes[node].ownership[0] = 0;
        nodes[node].ownership[1] = 0;
        nodes[node].ownership[2] = 0;

        if (owner >= 0) {
            nodes[node].ownership[owner] = 1;
            ownerCounts[owner]++;
        }
    }


    /**
     * Makes candidates.length * 10 random picks, with repeats. It returns the first node that is
     * unblocked, has no blocked neighbour and whose neighbours each touch at most one blocked
     * node, or null when every try fails; 6 candidates give 60 tries.
     */
    private GraphNode randomFreeNode(GraphNode[] candidates) {
        for (int i = candidates.length * 10; i > 0; i--) {
            final GraphNode node = candidates[random.nextInt(candidates.length)];
            // if it can be reached without blocked nodes, return it. Works for anchors, too.
            if (!node.blocked) {
                boolean goodJourneys = true;
                for (final GraphNode neighbor : node.neighbors) {
                    if (neighbor.blocked) {
                        goodJourneys = false;
                        break;
                    }
                    int blockedNeighbors = 0;
                    for (final GraphNode neighborsNeighbor : neighbor.neighbors) {
                        if (neighborsNeighbor.blocked) blockedNeighbors++;
                    }
                    if (blockedNeighbors > 1)
                        goodJourneys = false;
                }
                if (goodJourneys) {
                    return node;
                }
            }
        }

        return null;
    }

    /**
     * Returns the live array, so changes made by the caller reach the world.
     */
    public final GraphNode[] getNodes() {
        return nodes;
    }


    /**
     * Every node is averaged from the snapshot of last round's values, which makes the result
     * independent of iteration order.
     */
    public final void recomputeOwnership() {
        {
            // store a backup of the previous ownership
            for (final GraphNode node : nodes) {
                for (int owner = 0; owner < 3; owner++) {
                    previousOwnership[node.index][owner] = node.ownership[owner];
                }
            }
        }

        final float[] newOwnerCounts = new float[]{0f, 0f, 0f};
        for (final GraphNode node : nodes) {
            // Blocked nodes keep their ownership and are left out of the counts, but they still
            // count in nodes.length below.
            if (node.blocked) continue;

            // average over the node and its neighbors
            for (int owner = 0; owner < 3; owner++) {
                // Mean over the node and its unblocked neighbours; a share of 3 with two unblocked
                // neighbours at 0 becomes 3 / 3 = 1.
                float m = previousOwnership[node.index][owner];
                int n = 1;

                for (final GraphNode neighbor : node.neighbors) {
                    if (!neighbor.blocked) {
                        n++;
                        m += previousOwnership[neighbor.index][owner];
                    }
                }

                node.ownership[owner] = m / n;
            }

            // update owner territory counts
            final float weight0 = node.ownership[0];
            final float weight1 = node.ownership[1];
            final float weight2 = node.ownership[2];

            final float max = Math.max(weight0, Math.max(weight1, weight2));
            // Nodes whose strongest share is 0.05 or less count for nobody, and a tie counts for
            // each tied player.
            if (max > 0.05f) {
                if (weight0 == max) newOwnerCounts[0]++;
                if (weight1 == max) newOwnerCounts[1]++;
                if (weight2 == max) newOwnerCounts[2]++;
            }
        }

        for (int owner = 0; owner < ownerCounts.length; owner++) {
            // Per-mille of all nodes, truncated: 300 nodes led by player 0 out of 2000 give
            // ownerCounts[0] = 150.
            ownerCounts[owner] = (int) (1000f * newOwnerCounts[owner] / nodes.length);
        }
    }
}
