/*
 * Draws one bot as a small sphere. The constructor builds a twice-subdivided icosphere scaled to
 * radius 0.035, uploads its vertices and triangle indices into static OpenGL buffers and looks up
 * the player shader's bot and moveDir uniforms. draw sets those uniforms, points the
 * fixed-function vertex array at the buffer and issues one indexed draw. Both need a current
 * OpenGL context.
 */
package lenz.htw.krub.world;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;

import unnamed.ShaderProgram;

public final class PlayerRenderer {

    private int vertexBuffer;
    private int indexBuffer;
    private int indexCount;

    private ShaderProgram playerShader = new ShaderProgram("player");

    private int moveDirLocation;
    private int botLocation;


    public PlayerRenderer() {
        GL20.glUseProgram(playerShader.getProgram());
        moveDirLocation = GL20.glGetUniformLocation(playerShader.getProgram(), "moveDir");
        botLocation = GL20.glGetUniformLocation(playerShader.getProgram(), "bot");

        // build the mesh
        final IcosphereMesh mesh = new IcosphereMesh(2);
        // The mesh's nodes and triangles are used only to fill the buffers.
        final GraphNode[] nodes = mesh.nodes;
        final List<Triangle> triangles = mesh.triangles;

        // create a VBO containing the vertex positions of the icosphere
        final FloatBuffer vertices = BufferUtils.createFloatBuffer(nodes.length * 3);
        {
            int nextIndex = 0;
            for (final GraphNode node : nodes) {
                // index is reset to the buffer slot so the element indices below point at the
                // right vertices.
                node.index = nextIndex++;
                vertices.put(node.x * 0.035f);
                vertices.put(node.y * 0.035f);
                vertices.put(node.z * 0.035f);
            }
            vertices.flip();
            vertexBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
        }

        { // create an IBO for the triangles
            // Three indices per face; 320 faces at two subdivisions give 960.
            indexCount = triangles.size() * 3;
            final IntBuffer indices = BufferUtils.createIntBuffer(indexCount);

            for (final Triangle triangle : triangles) {
                indices.put(triangle.first.index).put(triangle.second.index).put(triangle.third.index);
            }
            indices.flip();
            indexBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
        }

        // enable vertex arrays
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
    }

    /**
     * bot reaches the shader as a float; moveDir must hold at least three values.
     */
    public final void draw(int bot, float[] moveDir) {
        GL20.glUseProgram(playerShader.getProgram());
        GL20.glUniform1f(botLocation, bot);
        GL20.glUniform3f(moveDirLocation, moveDir[0], moveDir[1], moveDir[2]);

        // bind the VBO the vertex pointer refers to
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        // The pointer captures the buffer bound just before, with tightly packed x, y, z floats.
        GL11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);

        // bind the IBO
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        // draw the indexed triangles
        GL11.glDrawElements(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_INT, 0);
        // Unbinds the program so later drawing does not inherit it.
        GL20.glUseProgram(0);
    }
}
