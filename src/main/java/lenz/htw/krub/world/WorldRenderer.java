/*
 * Renders the world in two passes from buffers built once in the constructor. Triangles with no
 * blocked corner use an index buffer over a static buffer of all node positions. They are coloured
 * per vertex from a dynamic buffer that draw refills with each node's three ownership shares.
 * Triangles touching a blocked node are unrolled into a separate buffer with a face normal before
 * each vertex and drawn with the ridge shader. Blocked flags and positions are read only at
 * construction.
 */
package lenz.htw.krub.world;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;

import unnamed.ShaderProgram;
import unnamed.Vector3;

public final class WorldRenderer {

    private final GameWorld world;

    private int surfaceVertexBuffer;
    private int surfaceColorBuffer;
    private int surfaceIndexBuffer;
    private int ridgeVertexBuffer;

    private final ShaderProgram surfaceProgram;
    private final ShaderProgram ridgeProgram;

    private int surfaceTriangleCount;
    private int ridgeTriangleCount;

    private static final float[] identityMatrix = new float[]{
            1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * Client-side staging for colours, three floats per node, reused every frame.
     */
    private FloatBuffer colorBuffer;

    public WorldRenderer(GameWorld world) {
        this.world = world;

        surfaceProgram = new ShaderProgram("surface");
        ridgeProgram = new ShaderProgram("ridge");

        // create a VBO containing the vertex positions of the icosphere
        final FloatBuffer vertices = BufferUtils.createFloatBuffer(world.nodes.length * 3);
        {
            int nextIndex = 0;
            for (final GraphNode node : world.nodes) {
                // Element indices refer to slots in this buffer, so index is reset to match them.
                node.index = nextIndex++;
                vertices.put(node.x);
                vertices.put(node.y);
                vertices.put(node.z);
            }
            vertices.flip();
            surfaceVertexBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, surfaceVertexBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
        }

        // create a color VBO
        {
            colorBuffer = BufferUtils.createFloatBuffer(world.nodes.length * 3);
            surfaceColorBuffer = GL15.glGenBuffers();

            for (int i = 0; i < world.nodes.length; i++) {
                // Every node starts with the first three entries of identityMatrix, 1, 0, 0; the
                // flip below leaves the limit at the full capacity, which draw relies on.
                colorBuffer.put(identityMatrix[0]).put(identityMatrix[1]).put(identityMatrix[2]);
            }
            colorBuffer.flip();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, surfaceColorBuffer);
            // DYNAMIC_DRAW because draw rewrites the contents every frame through glBufferSubData.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, colorBuffer, GL15.GL_DYNAMIC_DRAW);
        }

        {
            ridgeTriangleCount = surfaceTriangleCount = 0;

            for (final Triangle triangle : world.triangles) {
                // A triangle with any blocked corner is a ridge face; all others form the surface.
                if (triangle.first.blocked || triangle.second.blocked || triangle.third.blocked)
                    ridgeTriangleCount++;
                else
                    surfaceTriangleCount++;
            }

            // Shift binds looser than multiplication: (count·9) << 1 gives 18 floats per ridge
            // face, three vertices of normal plus position, so 10 ridge faces need 180 floats.
            final FloatBuffer ridgeVertices = BufferUtils.createFloatBuffer(ridgeTriangleCount * 3 * 3 << 1);
            final IntBuffer indices = BufferUtils.createIntBuffer(surfaceTriangleCount * 3);

            for (final Triangle triangle : world.triangles) {
                if (triangle.first.blocked || triangle.second.blocked || triangle.third.blocked) {
                    final Vector3 p1 = new Vector3(triangle.first.x, triangle.first.y, triangle.first.z);
                    final Vector3 p2 = new Vector3(triangle.second.x, triangle.second.y, triangle.second.z);
                    final Vector3 p3 = new Vector3(triangle.third.x, triangle.third.y, triangle.third.z);

                    // face normal from the cross product of two edges
                    final Vector3 normal = (p2.subtract(p1).cross(p3.subtract(p1)));

                    // Each vertex is written as normal then position, matching the strides and
                    // offsets draw passes to glNormalPointer and glVertexPointer; positions come
                    // from the nodes, so the ridge inset from GameWorld is kept.
                    ridgeVertices.put(normal.x).put(normal.y).put(normal.z);
                    ridgeVertices.put(triangle.first.x).put(triangle.first.y).put(triangle.first.z);
                    ridgeVertices.put(normal.x).put(normal.y).put(normal.z);
                    ridgeVertices.put(triangle.second.x).put(triangle.second.y).put(triangle.second.z);
                    ridgeVertices.put(normal.x).put(normal.y).put(normal.z);
                    ridgeVertices.put(triangle.third.x).put(triangle.third.y).put(triangle.third.z);
                } else {
                    indices.put(triangle.first.index)
                            .put(triangle.second.index)
                            .put(triangle.third.index);
                }
            }
            indices.flip();
            surfaceIndexBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, surfaceIndexBuffer);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);

            ridgeVertices.flip();
            ridgeVertexBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, ridgeVertexBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, ridgeVertices, GL15.GL_STATIC_DRAW);
        }

        // enable vertex arrays
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
    }

    /**
     * draws the world.
     */
    public final void draw() {
        // draw surface
        GL20.glUseProgram(surfaceProgram.getProgram());

        {
            // bind the VBO the vertex pointer refers to
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, surfaceVertexBuffer);
            // The ridge pass leaves the normal array enabled, so it is switched off before the
            // surface draw.
            GL11.glDisableClientState(GL11.GL_NORMAL_ARRAY);
            // Set while surfaceVertexBuffer is bound, which is the binding the pointer captures.
            GL11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);

            // transfer color information
            {
                // Writes exactly nodes.length × 3 floats, filling the buffer up to the limit the
                // previous flip set; the flip after it rewinds the buffer for the upload. Shares
                // of players 0, 1 and 2 become red, green and blue.
                for (final GraphNode node : world.nodes) {
                    colorBuffer.put(node.ownership[0]).put(node.ownership[1]).put(node.ownership[2]);
                }
                colorBuffer.flip();

                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, surfaceColorBuffer);
                GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, colorBuffer);

                // activate color attribute
                GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
                // Must follow the binding of surfaceColorBuffer, since the colour pointer captures
                // that binding.
                GL11.glColorPointer(3, GL11.GL_FLOAT, 0, 0);
            }
            // bind the IBO
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, surfaceIndexBuffer);


            // draw the surface triangles
            GL11.glDrawElements(GL11.GL_TRIANGLES, surfaceTriangleCount * 3, GL11.GL_UNSIGNED_INT, 0);
        }

        // draw ridges
        GL20.glUseProgram(ridgeProgram.getProgram());

        {
            // The colour array is off so ridge vertices do not read the surface colours.
            GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, ridgeVertexBuffer);
            // Ridge faces are drawn unindexed: ridgeTriangleCount × 3 vertices read in order from
            // the interleaved buffer.
            GL11.glEnableClientState(GL11.GL_NORMAL_ARRAY);
            // interleaved data: normal followed by vertex position
            GL11.glNormalPointer(GL11.GL_FLOAT, 6 << 2, 0); // stride 6 floats, 4 bytes per float
            GL11.glVertexPointer(3, GL11.GL_FLOAT, 6 << 2, 3 << 2); // stride 6 floats, offset 3 floats, 4 bytes per float

            // draw ridges
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, ridgeTriangleCount * 3);
        }
        GL20.glUseProgram(0);
    }
}
