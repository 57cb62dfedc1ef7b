/*
 * Called with the registered user data when the engine wants the view drawn again.
 */
package soldebex.PDF;

/**
 * Callback interface for the engine asking that the view be drawn again
 */
public interface RequestRenderInWorkerThreadProc
{
	public void onRequestRenderInWorkerThreadProc(Object userdata);
}
