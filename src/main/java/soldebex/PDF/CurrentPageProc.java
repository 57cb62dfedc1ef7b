/*
 * Receives the new current page number, the page count and the data object given at registration.
 */
package soldebex.PDF;

/**
 * Callback interface for a change of the current page
 */
public interface CurrentPageProc
{
	public void reportCurrentPage(int current_page, int num_pages, Object data);
}
