/*
 * Checked exception that carries the engine's failure message, so callers must declare or catch
 * it.
 */
package soldebex.Common;

/**
 * Thrown when the native engine fails, for example on a file that can't be opened.
 */
public class PDFNetException extends Exception {
	public PDFNetException(String message) {
		super(message);
	}
}
