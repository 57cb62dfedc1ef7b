/*
 * Wraps a document handle that is shared with PDFDoc. ref holds the owning object, so that object
 * stays reachable while this wrapper is.
 */
package soldebex.SDF;

/**
 * The low-level side of a PDFDoc, known to the engine by the same handle.
 */
public class SDFDoc {
	long impl;
	Object ref;

	public SDFDoc(long impl, Object ref) {
		this.impl = impl;
		this.ref = ref;
	}

	public long __GetHandle() {
		return impl;
	}
}
