/*
 * Implemented by objects whose native part is released through destroy, which may throw
 * PDFNetException.
 */
package soldebex.PDF;

/**
 * An object whose native part is destroyed on the thread that called clearList.
 */
public interface __Delete {
	public void destroy() throws soldebex.Common.PDFNetException;
}
