/*
 * Builds a unit-radius icosphere as a graph. Twelve golden-ratio corners and twenty faces form an
 * icosahedron, and each subdivision pass splits every triangle into four through edge midpoints
 * projected onto the sphere. A cache makes triangles that share an edge reuse one midpoint node.
 * When the constructor ends, nodes holds every vertex with index set to its array slot, each
 * node's neighbors holds its mesh neighbours, and triangles holds the final faces used by the
 * renderers.
 */
package lenz.htw.krub.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Vector3;

public class IcosphereMesh {
    /**
     * Maps a node to the cached equal node; used only during construction to merge shared
     * vertices.
     */
    private Map<GraphNode, GraphNode> nodeCache;
    protected GraphNode[] nodes;
    /**
     * Final faces; package-visible so the renderers can read them.
     */
    final List<Triangle> triangles = new ArrayList<>();

    public IcosphereMesh(int subdivisions) {
        nodeCache = new HashMap<>();
        // t is the golden ratio, about 1.618; dividing (1, t) by len = sqrt(t² + 1) puts each
        // corner at distance 1 from the centre.
        final float t = (float) ((1d + Math.sqrt(5d)) / 2d);
        final float len = (float) Math.sqrt(t * t + 1f);
        float x = 1.0f / len;
        float z = t / len;
        GraphNode v0, v1, v2, v3, v4, v5;
        GraphNode[] corners = new GraphNode[]{
                v0 = new GraphNode(-x, z, 0f),
                v1 = new GraphNode(x, z, 0f),
                v2 = new GraphNode(-x, -z, 0f),
                v3 = new GraphNode(x, -z, 0f),
                v4 = new GraphNode(0f, -x, z),
                v5 = new GraphNode(0f, x, z),
                new GraphNode(0f, -x, -z),
                new GraphNode(0f, x, -z),
                new GraphNode(z, 0f, -x),
                new GraphNode(z, 0f, x),
                new GraphNode(-z, 0f, -x),
                new GraphNode(-z, 0f, x)
        };

        for (final GraphNode node : corners) {
            nodeCache.put(node, node);
        }

        { // create icosahedron
            // The corner order in each face sets its winding, which the ridge normals in
            // WorldRenderer inherit through their cross products.
            triangles.add(new Triangle(v0, corners[11], v5));
            triangles.add(new Triangle(v0, v5, v1));
            triangles.add(new Triangle(v0, v1, corners[7]));
            triangles.add(new Triangle(v0, corners[7], corners[10]));
            triangles.add(new Triangle(v0, corners[10], corners[11]));

            triangles.add(new Triangle(v1, v5, corners[9]));
            triangles.add(new Triangle(v5, corners[11], v4));
            triangles.add(new Triangle(corners[11], corners[10], v2));
            triangles.add(new Triangle(corners[10], corners[7], corners[6]));
            triangles.add(new Triangle(corners[7], v1, corners[8]));

            triangles.add(new Triangle(v3, corners[9], v4));
            triangles.add(new Triangle(v3, v4, v2));
            triangles.add(new Triangle(v3, v2, corners[6]));
            triangles.add(new Triangle(v3, corners[6], corners[8]));
            triangles.add(new Triangle(v3, corners[8], corners[9]));

            triangles.add(new Triangle(v4, corners[9], v5));
            triangles.add(new Triangle(v2, v4, corners[11]));
            triangles.add(new Triangle(corners[6], v2, corners[10]));
            triangles.add(new Triangle(corners[8], corners[6], corners[7]));
            triangles.add(new Triangle(corners[9], corners[8], v1));
        }

        // refine
        for (int i = 0; i < subdivisions; i++) {
            // jMax fixes the count before the loop, so each pass splits only the previous level's
            // triangles. Taking from the front and adding four at the back turns 20 triangles into
            // 80, then 320, and 20·4^n after n passes.
            final int jMax = triangles.size();
            for (int j = 0; j < jMax; j++) {
                final Triangle triangle = triangles.get(0);
                triangles.remove(0);

                final GraphNode na, nb, nc;
                {
                    // subdivide edges of triangle
                    na = midpoint(triangle.first, triangle.second);
                    nb = midpoint(triangle.first, triangle.third);
                    nc = midpoint(triangle.second, triangle.third);

                    triangles.add(new Triangle(triangle.first, na, nb));
                    triangles.add(new Triangle(na, triangle.second, nc));
                    triangles.add(new Triangle(na, nc, nb));
                    triangles.add(new Triangle(nc, triangle.third, nb));
                }
            }
        }

        // Array order follows the HashMap's iteration order, not creation order; index records
        // each node's slot.
        nodes = nodeCache.keySet().toArray(new GraphNode[nodeCache.size()]);
        for (int i = 0; i < nodes.length; i++) nodes[i].index = i;

        {
            final Map<GraphNode, Set<GraphNode>> map = new HashMap<>();
            for (final GraphNode node : nodeCache.keySet()) {
                map.put(node, new HashSet<>());
            }
            // Each triangle adds both directions of its three edges; the sets drop the copy an
            // edge gets from its second triangle.
            for (final Triangle triangle : triangles) {
                map.get(triangle.first).add(triangle.second);
                map.get(triangle.first).add(triangle.third);

                map.get(triangle.second).add(triangle.first);
                map.get(triangle.second).add(triangle.third);

                map.get(triangle.third).add(triangle.first);
                map.get(triangle.third).add(triangle.second);
            }
            for (final GraphNode key : map.keySet()) {
                final Set<GraphNode> values = map.get(key);
                key.neighbors = new GraphNode[values.size()];
                int i = 0;
                for (final GraphNode value : values) key.neighbors[i++] = value;
            }
        }
        // After this, midpoint would fail on the null map, so it must not be called once
        // construction ends.
        nodeCache = null;
    }

    /**
     * Returns the midpoint of a and b normalized to radius 1, reusing an equal node already in the
     * cache so neighbouring triangles share it.
     */
    private GraphNode midpoint(GraphNode a, GraphNode b) {
        Vector3 v = (new Vector3(a.x, a.y, a.z)).add(new Vector3(b.x, b.y, b.z)).normalize();
        GraphNode mid = new GraphNode(v.x, v.y, v.z);
        GraphNode nm;
        if ((nm = nodeCache.get(mid)) == null) {
            nodeCache.put(mid, mid);
            return mid;
        } else {
            return nm;
        }
    }
}
