/*
 * Holds a native form-field handle; PDFDoc.getField creates one only for a nonzero handle.
 */
package soldebex.PDF;

/**
 * An interactive form field; PDFDoc.getField hands it out.
 */
public class Field {
	long impl;

	Field(long impl) {
		this.impl = impl;
	}
}
