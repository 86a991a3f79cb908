package lenz.htw.krub.world;

/**
 * A node of the planet's graph: a point on the sphere with its neighbors and the players' weights on it.
 * Equal by position, so that every world built from the same mesh lists its nodes in the same order.
 */
public final class GraphNode {
    public float x, y, z;
    /** the adjacent nodes of the mesh */
    public GraphNode[] neighbors;
    /** part of a ridge: only bot 2 can go over it */
    public boolean blocked;
    /** the place of this node in its mesh's nodes */
    public int index;
    /** one weight per player; -0.7 in all three marks killed land */
    public final float[] ownership = new float[3];

    public GraphNode(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** returns the player (0-2) with the highest weight above 0.05, or -1 if none */
    public int getOwner() {
        int owner = -1;
        float max = 0.05f;
        for (int player = 0; player < 3; player++) {
            if (ownership[player] > max) {
                max = ownership[player];
                owner = player;
            }
        }
        return owner;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GraphNode)) return false;
        final GraphNode node = (GraphNode) other;
        return Float.floatToIntBits(x) == Float.floatToIntBits(node.x)
                && Float.floatToIntBits(y) == Float.floatToIntBits(node.y)
                && Float.floatToIntBits(z) == Float.floatToIntBits(node.z);
    }

    @Override
    public int hashCode() {
        // rotate each coordinate by another amount, so that mirrored nodes (a sign flipped) don't collide
        return Float.floatToIntBits(x)
                ^ Integer.rotateLeft(Float.floatToIntBits(y), 11)
                ^ Integer.rotateLeft(Float.floatToIntBits(z), 22);
    }
}
