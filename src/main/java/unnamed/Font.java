package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.lwjgl.opengl.GL11;

/**
 * Bitmap font drawn from one atlas laid out as a grid of rows by columns glyphs, starting at the
 * space character.
 */
public final class Font {
	private final Texture texture; // atlas containing all glyphs
	private final int firstChar = ' ', columns, rows;
	
	// coordinates of each glyph in the atlas texture
	private final float[][] glyphCoords;
	
	public Font(final String name) {
		try (final InputStream is = getClass()
				.getResourceAsStream("/res/fonts/" + name + ".font")) {
			
			// read the glyph table from the font resource
			final DataInputStream dis = new DataInputStream(is);
			columns = dis.readByte();
			rows = dis.readByte();
			
			float maxAtlasX = 0; // largest x coord of a pixel in the atlas
			// Each row holds columns + 1 edges: entry 0 is the left edge (0) and entry c + 1 is
			// the right edge of glyph c, so glyph c spans [c] to [c + 1].
			glyphCoords = new float[rows][columns + 1];
			
			for (int row = 0; row < rows; row++) {
				glyphCoords[row][0] = 0;
				
				for (int col = 1; col <= columns; col++) {
					glyphCoords[row][col] = dis.readShort();
				}
				
				// The last edge of a row is that row's right end; the widest row becomes the
				// divisor that maps all edges into 0..1.
				maxAtlasX = Math.max(maxAtlasX, glyphCoords[row][columns]);
			}
			// The image follows the glyph table in the same stream, so it must be read after the
			// table.
			texture = new Texture(is);
			
			// normalize atlas coords so glyphs can be scaled more easily
			for (int row = 0; row < rows; row++) {
				for (int col = 1; col <= columns; col++) {
					glyphCoords[row][col] /= maxAtlasX;
				}
			}
		} catch (final IOException | NullPointerException e) {
			throw new RuntimeException("Unable to load font: " + name, e);
		}
		// Sets global GL state: with alpha testing enabled, fragments with alpha below 0.5 are
		// discarded.
		GL11.glAlphaFunc(GL11.GL_GEQUAL, 0.5f);
	}
	
	/** Draws text centered horizontally at the specified coordinate. Glyph size
	 * and output coordinates are independent of px font resolution. */
	public final void drawCentered(final float x, final float y, final float z,
			final float glyphSize, final String text) {
		
		float width = 0; // traverse text to get overall width
		for (int i = 0; i < text.length(); i++) {
			// Only characters from ' ' to ' ' + rows * columns - 1 have a glyph. With 16 columns,
			// 'A' gives index 33, which is row 2, column 1.
			final int index = text.charAt(i) - firstChar;
			
			final float glyphX = glyphCoords[index / columns][index % columns],
					glyphWidth = (glyphCoords[index / columns]
							[index % columns + 1] - glyphX) * columns;
			
			// scale glyphs to fit within size/size box
			width += glyphWidth * glyphSize / 2f;
		}
		// Start half the total width left of x so the text centers on x.
		drawString(x - width / 2f, y, z, glyphSize, text);
	}
	
	/** Renders the specified string of characters at the specified coordinates.
	 * Glyph size and output coordinates are independent of px font resolution. */
	public final void drawString(float x, final float y, final float z,
			final float glyphSize, final String text) {
		
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getTextureId());
		GL11.glBegin(GL11.GL_QUADS);
		
		for (int i = 0; i < text.length(); i++) {
			final int index = text.charAt(i) - firstChar;
			
			// Rows count down from the top because the image is uploaded bottom row first. With 8
			// rows, row 2 spans v = 0.75 down to 0.625. A glyph that is 1/columns of the atlas
			// wide is drawn glyphSize / 2 wide.
			final float left = glyphCoords[index / columns][index % columns],
					right = glyphCoords[index / columns][index % columns + 1],
					top = 1.0f - (float)(index / columns) / rows,
					glyphWidth = (right - left) * columns; // base width off height
			
			//  scale glyphs to fit within size/size box
			final float nextX = x + glyphWidth * glyphSize / 2f;
			
			// The quad's corners run top-left, bottom-left, bottom-right, top-right.
			GL11.glTexCoord2f(left, top);
			GL11.glVertex3f(x, y + glyphSize, z);
			
			GL11.glTexCoord2f(left, top - 1.0f / rows);
			GL11.glVertex3f(x, y, z);
			
			GL11.glTexCoord2f(right, top - 1.0f / rows);
			GL11.glVertex3f(nextX, y, z);
			
			GL11.glTexCoord2f(right, top);
			GL11.glVertex3f(nextX, y + glyphSize, z);
			x = nextX;
		}
		GL11.glEnd();
	}
}
