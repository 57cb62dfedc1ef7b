/*
 * Opens a PDF through the native engine and keeps the handle that PDFDocCreate returns; every
 * later call passes that handle back. getSDFDoc shares the same handle, and getField turns a zero
 * handle into null.
 */
package soldebex.PDF;

import soldebex.Common.PDFNetException;
import soldebex.SDF.SDFDoc;

/**
 * A PDF document opened from a file.
 */
public class PDFDoc {
	long impl;

	public PDFDoc(String path) throws PDFNetException {
		// A missing file, or one that is not a PDF, makes this throw PDFNetException.
		impl = PDFDocCreate(path);
	}

	public boolean initSecurityHandler() throws PDFNetException {
		return InitSecurityHandler(impl);
	}

	/**
	 * The form field with the given fully qualified name, or null if there is none.
	 */
	public Field getField(String field_name) {
		long field = GetField(impl, field_name);
		return field == 0 ? null : new Field(field);
	}

	public SDFDoc getSDFDoc() {
		// Each call builds a new SDFDoc on the same handle and passes this, so the SDFDoc keeps
		// the PDFDoc referenced.
		return new SDFDoc(impl, this);
	}

	public long __GetHandle() {
		return impl;
	}

	private static native long PDFDocCreate(String path) throws PDFNetException;
	private static native boolean InitSecurityHandler(long impl);
	private static native long GetField(long impl, String field_name);
}
