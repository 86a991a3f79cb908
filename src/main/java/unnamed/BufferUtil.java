package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class BufferUtil {
	/** Allocates a direct FloatBuffer in native byte order with room for the
	 * given number of floats. */
	public static FloatBuffer createFloatBuffer(int floats) {
		// Four bytes per float, so 16 floats allocate 64 bytes.
		return ByteBuffer.allocateDirect(floats << 2)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
