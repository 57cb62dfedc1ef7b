/*
 * Immutable copy of a native 2D affine matrix. __Create reads the six coefficients from the engine
 * once through GetValues, and the private constructor stores them in the order a, b, c, d, h, v.
 */
package soldebex.Common;

/**
 * A 2D affine matrix [a b c d h v]: x' = a*x + c*y + h, y' = b*x + d*y + v.
 */
public class Matrix2D {
	public final double a, b, c, d, h, v;

	private Matrix2D(double[] m) {
		a = m[0]; b = m[1]; c = m[2]; d = m[3]; h = m[4]; v = m[5];
	}

	/**
	 * Copies the six values of the native matrix behind the handle.
	 */
	public static Matrix2D __Create(long impl) {
		return new Matrix2D(GetValues(impl));
	}

	private static native double[] GetValues(long impl);
}
