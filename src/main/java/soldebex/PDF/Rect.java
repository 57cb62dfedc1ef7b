/*
 * Creates a native rectangle from two corner points at construction. Only impl keeps it, for code
 * in the same package to pass on.
 */
package soldebex.PDF;

/**
 * A rectangle in page coordinates.
 */
public class Rect {
	long impl;

	public Rect(double x1, double y1, double x2, double y2) {
		impl = RectCreate(x1, y1, x2, y2);
	}

	private static native long RectCreate(double x1, double y1, double x2, double y2);
}
