/*
 * Receives one result per thumbnail request: whether the page was found, the pixels with their
 * width and height, and the request's data.
 */
package soldebex.PDF;

/**
 * Callback interface for thumbnails; thumb_buf is an int[] of ARGB pixels
 */
public interface ThumbAsyncHandler
{
	public void thumbAsyncHandlerProc(int page_num, boolean was_thumb_found, Object thumb_buf, int thumb_width, int thumb_height, Object userdata);
}
