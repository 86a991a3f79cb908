package unnamed;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

public final class Texture {
	private int textureId;
	
	static {
		// Keeps ImageIO from writing a temporary disk cache while it reads streams.
		ImageIO.setUseCache(false);
	}
	
	public Texture(final String path) {
		String resourcePath = path;
		// A leading "/" is an absolute classpath path; anything else resolves under
		// /res/textures/.
		if (!resourcePath.startsWith("/")) resourcePath = "/res/textures/" + resourcePath;
		try (final InputStream stream = getClass().getResourceAsStream(resourcePath)) {
			loadStream(path, stream, 1, false);
		} catch (final IOException e) {
			throw new RuntimeException("Unable to read texture from stream: " + path, e);
		}
	}
	
	public Texture(final InputStream stream) {
		// The caller owns the stream and it is not closed here; Font passes the remainder of its
		// font file. The texture keeps up to 6 mipmap levels.
		loadStream("input stream", stream, 6, true);
	}
	
	//loads an openGL texture from an image stream
	private void loadStream(final String path, final InputStream stream,
			final int mipLevels, final boolean mipMapping) {
		
		// read the image file into memory
		try {
			uploadImage(ImageIO.read(stream));
			// Applies to the texture uploadImage just bound. With one level, max level 0 leaves
			// only the base image.
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
					GL12.GL_TEXTURE_MAX_LEVEL, mipLevels - 1);
			
			// generate mipmaps if requested
			if (mipMapping) {
				try {
					GL11.glEnable(GL11.GL_TEXTURE_2D);
					GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
				} catch (final IllegalStateException e) {
					// If mipmap generation throws, fall back to the base level only.
					GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
				}
			}
		} catch (final IOException | NullPointerException e) {
			throw new RuntimeException("Unable to read texture from stream: "
					+ path, e);
		}
	}
	
	//loads the ByteBuffer from the image and makes the texture
	private void uploadImage(final BufferedImage image) {
		final int width = image.getWidth(), height = image.getHeight();
		final boolean hasAlpha = image.getColorModel().hasAlpha();
		// Three or four bytes per pixel, so a 256x256 RGBA image takes 262144 bytes.
		final ByteBuffer pixels = ByteBuffer.allocateDirect((hasAlpha ? 4 : 3)
				* width * height);
		
		// build the buffer to prime for uploading
		for (int y = height - 1; y >= 0; y--) {
			for (int x = 0; x < width; x++) {
				// getRGB packs the pixel as ARGB, so alpha is moved last to give RGBA order.
				final int pixel = image.getRGB(x, y);
				
				pixels.put((byte)(pixel >> 16));
				pixels.put((byte)(pixel >> 8));
				pixels.put((byte)pixel);
				
				if (hasAlpha) {
					pixels.put((byte)(pixel >>> 24));
				}
			}
		}
		// Resets the position to 0 so GL reads the buffer from the start.
		pixels.flip();
		
		textureId = GL11.glGenTextures(); // assign empty texture id
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		
		// set texture magnification/minification using linear interpolation
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
				GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
				GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
		
		// The default alignment of 4 would misread RGB rows, since a width of 5 gives 15-byte
		// rows.
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1); // the rows are tightly packed
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0,
				hasAlpha ? GL11.GL_RGBA : GL11.GL_RGB,
				width, height, 0, hasAlpha ? GL11.GL_RGBA
						: GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixels);
	}
	
	/** @return The OpenGL id of this texture. */
	public final int getTextureId() {
		return textureId;
	}
}
