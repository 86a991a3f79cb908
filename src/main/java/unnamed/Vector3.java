package unnamed;

/** A generic class suitable for Vector3s with functionality for common linear
 * algebra operations. */
public final class Vector3 {
	/**
	 * The arithmetic methods change this vector in place and return it for chaining; copy it first
	 * to keep the original.
	 */
	public float x, y, z;
	
	public Vector3() {}
	
	public Vector3(final Vector3 other) {
		x = other.x;
		y = other.y;
		z = other.z;
	}
	
	public Vector3(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * Reads only the first three elements, so a shorter array throws.
	 */
	public Vector3(final float[] array) {
		this.x = array[0];
		this.y = array[1];
		this.z = array[2];
	}
	
	public final Vector3 normalize() {
		// length of the vector
		final float norm = (float)Math.sqrt(x*x + y*y + z*z);
		
		// A zero vector is left unchanged rather than divided by zero.
		if (norm != 0.0f) {
			scale(1.0f / norm);
		}
		
		return this;
	}
	
	public final Vector3 scale(final float scalar) {
		x *= scalar;
		y *= scalar;
		z *= scalar;
		
		return this;
	}
	
	public final Vector3 add(final Vector3 other) {
		x += other.x;
		y += other.y;
		z += other.z;
		
		return this;
	}
	
	/** Computes <code>this - other</code>. */
	public final Vector3 subtract(final Vector3 other) {
		x -= other.x;
		y -= other.y;
		z -= other.z;
		
		return this;
	}
	
	/** Computes the dot product of two vectors. */
	public final float dot(final Vector3 other) {
		return x*other.x + y*other.y + z*other.z;
	}
	
	/** Computes the cross product of two Vector3s. */
	public final Vector3 cross(final Vector3 other) {
		// Returns a new vector and leaves both operands unchanged, so (1,0,0) × (0,1,0) gives
		// (0,0,1).
		return new Vector3(
				y*other.z - z*other.y,
				z*other.x - x*other.z,
				x*other.y - y*other.x);
	}
	
	@Override
	public final String toString() {
		return "x=" + x + " y=" + y + " z=" + z;
	}
}
