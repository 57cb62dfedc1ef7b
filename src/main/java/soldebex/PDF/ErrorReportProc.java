/*
 * Receives an engine error message together with the data object given at registration.
 */
package soldebex.PDF;

/**
 * Callback interface for errors reported by the engine
 */
public interface ErrorReportProc
{
	public void reportError(String message, Object data);
}
