/*
 * Wraps a native optional-content handle with a companion object. The constructor is private, so
 * __Create is the public way to build one, and __GetHandle hands the handle back to the engine.
 */
package soldebex.PDF.OCG;

/**
 * A view's optional content state: which layers are shown.
 */
public class Context {
	long impl;
	Object ref;

	private Context(long impl, Object ref) {
		this.impl = impl;
		this.ref = ref;
	}

	public static Context __Create(long impl, Object ref) {
		return new Context(impl, ref);
	}

	public long __GetHandle() {
		return impl;
	}
}
