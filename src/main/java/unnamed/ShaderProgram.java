package unnamed;

import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL32.GL_GEOMETRY_SHADER;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Scanner;

/** Combines multiple GLSL shaders files of different types into a single
 * program for rendering. */
public final class ShaderProgram {
	private int program;
	
	// uniform locations of the matrices used by the shaders
	private int pMatrixLoc, vMatrixLoc, mMatrixLoc, nMatrixLoc;
	
	// matrix storage for when matrix data is sent to the shaders
	private final FloatBuffer matrixBuffer = BufferUtil.createFloatBuffer(16),
			normalBuffer = BufferUtil.createFloatBuffer(9);
	
	public ShaderProgram(final String name) {
		program = glCreateProgram();
		
		final InputStream input = getClass()
				.getResourceAsStream("/res/shaders/" + name + ".glsl");
		
		if (input == null) {
			throw new RuntimeException("Shader source file " + name + " not found!");
		}
		
		try (Scanner scanner = new Scanner(input)) {
			
			// read the whole .glsl file and split it into one section per shader stage
			final String[] fullSrc = scanner.useDelimiter("\\Z").next()
					.split("(?m)^----- ");
			
			final StringBuilder blankLines = new StringBuilder();
			
			compileAndAttach(name, fullSrc[0], GL_VERTEX_SHADER);
			
			for (int i = 1; i < fullSrc.length; i++) {
				// The letters after a "----- " marker pick the stage, so each later section must
				// be at least two characters long.
				final String shader = fullSrc[i].substring(0, 2).toLowerCase();
				int type = 0;
				
				if (shader.startsWith("f")) type = GL_FRAGMENT_SHADER;
				else if (shader.startsWith("g")) type = GL_GEOMETRY_SHADER;
				else if (shader.equals("tc")) {
					throw new RuntimeException("Tesselation shader not supported right now!");
				} else if (shader.equals("te")) {
					throw new RuntimeException("Tesselation shader not supported right now!");
				}
				
				if (type == 0) throw new RuntimeException(
						"No shader type id (----- f/g) in shader file " + name);
				
				// pad with newlines so compiler line numbers match the file
				final String source = fullSrc[i - 1];
				for (int j = 0; j < source.length(); j++) {
					if (source.charAt(j) == '\n') blankLines.append('\n');
				}
				
				compileAndAttach(name, blankLines
						+ fullSrc[i].substring(fullSrc[i].indexOf('\n')), type);
			}
			glLinkProgram(program);
			
			// ensure linking worked
			if (glGetProgrami(program, GL_LINK_STATUS) == 0) {
				final String log = glGetProgramInfoLog(program,
						glGetProgrami(program, GL_INFO_LOG_LENGTH));
				// The program is deleted before throwing, so this instance is unusable.
				glDeleteProgram(program);
				throw new RuntimeException(log);
			}
			// A uniform that is absent or optimized out gets location -1, and GL ignores uploads
			// to it.
			pMatrixLoc = glGetUniformLocation(program, "pMatrix");
			vMatrixLoc = glGetUniformLocation(program, "vMatrix");
			mMatrixLoc = glGetUniformLocation(program, "mMatrix");
			nMatrixLoc = glGetUniformLocation(program, "nMatrix");
		}
	}
	
	/** Gets the 32-bit integer that represents the shader program. */
	public final int getProgram() {
		return program;
	}
	
	/** Compiles and attaches the shader of the specified type. */
	private void compileAndAttach(final String name, final String source,
			final int shaderType) {
		
		final int shader;
		glShaderSource(shader = glCreateShader(shaderType), source);
		glCompileShader(shader);
		
		// The log is read before the status check so warnings are printed even when compilation
		// succeeds.
		final String log = glGetShaderInfoLog(shader,
				glGetShaderi(shader, GL_INFO_LOG_LENGTH));
		
		if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0) {
			glDeleteShader(shader);
			glDeleteProgram(program);
			throw new RuntimeException("Shader " + name + " not compiled: " + log);
		} else if (!log.isEmpty()) {
			System.err.println(name + ": " + log);
		}
		glAttachShader(program, shader);
		// Deleting an attached shader only flags it; GL frees it with the program.
		glDeleteShader(shader); // freed with the program
	}
}
