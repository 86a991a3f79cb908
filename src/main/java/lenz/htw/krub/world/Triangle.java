/*
 * Three corner nodes of one mesh face, kept in the order given.
 */
package lenz.htw.krub.world;

public final class Triangle {
    GraphNode first;
    GraphNode second;
    GraphNode third;

    Triangle(GraphNode a, GraphNode b, GraphNode c) {
        this.first = a;
        this.second = b;
        this.third = c;
    }
}
