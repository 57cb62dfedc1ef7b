/*
 * Exercises PDFViewCtrl end to end on the three-page test PDF in a 400 by 300 pane. It covers
 * opening and drawing, refusing bad files, moving between pages, zoom and fit modes, the layout of
 * each presentation mode, and scrolling by the bars, by direct calls, by the wheel, by keys and by
 * panning. Expected sizes follow from pages of 300 by 400 points with 10 pixels of margin around
 * them and 10 between them.
 */
package soldebex.PDF;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import soldebex.Common.PDFNetException;

class PDFViewCtrlTest {

	@Test
	void opensAndShowsADocument() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		assertNotNull(ctrl.getDoc());
		// The control sits inside its view pane, which is what a frame would hold.
		assertSame(ctrl.getViewPane(), ctrl.getParent());
		BufferedImage img = TestPdf.paint(ctrl);
		// Fit width: the page (white) spans the width between the 10 pixel borders (grey).
		assertEquals(0xFFFFFFFF, img.getRGB(200, 20));
		assertEquals(0xFFA0A0A0, img.getRGB(5, 20));
		assertTrue(TestPdf.dark(img) > 200, "the page's text is drawn");
	}

	@Test
	void aFileThatIsNoPdfIsRefused() {
		assertThrows(PDFNetException.class, () -> new PDFDoc("/nonexistent.pdf"));
		// An existing file that is not a PDF is refused, just as a missing file is.
		assertThrows(PDFNetException.class, () -> new PDFDoc("pom.xml"));
	}

	@Test
	void pagesThrough() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		assertEquals(3, ctrl.getPageCount());
		assertEquals(1, ctrl.getCurrentPage());
		// There is no page before page 1, so this returns false and does not move.
		assertFalse(ctrl.gotoPreviousPage());
		assertTrue(ctrl.gotoLastPage());
		assertEquals(3, ctrl.getCurrentPage());
		assertFalse(ctrl.gotoNextPage());
		assertTrue(ctrl.gotoPreviousPage());
		assertEquals(2, ctrl.getCurrentPage());
		// Pages 4 and 0 are out of range: both calls return false and page 2 stays current.
		assertFalse(ctrl.setCurrentPage(4));
		assertFalse(ctrl.setCurrentPage(0));
		assertEquals(2, ctrl.getCurrentPage());
		assertTrue(ctrl.gotoFirstPage());
		// Page 1 starts the canvas, so its scroll position is 0, while page 2 needs a positive
		// one.
		assertEquals(0, ctrl.getVScrollPos());
		assertTrue(ctrl.setCurrentPage(2));
		assertTrue(ctrl.getVScrollPos() > 0);
		// The vertical bar follows, truncated to int as refresh and updateScrollbarValue do it.
		assertEquals((int)ctrl.getVScrollPos(), ctrl.getViewPane().vbar.getValue());
	}

	@Test
	void zoomsAndFits() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		int w = ctrl.getVisibleRect().width, h = ctrl.getVisibleRect().height;
		assertEquals(PDFViewCtrl.e_fit_width, ctrl.getPageViewMode());
		// Fit width gives (visible width − 20) / 300, where 20 is the two 10-pixel margins. Fit
		// height and fit page use the 400-point height the same way, and fit page takes the
		// smaller of the two.
		assertEquals((w - 20) / 300.0, ctrl.getZoom(), 1e-9);
		ctrl.setPageViewMode(PDFViewCtrl.e_fit_height);
		assertEquals((h - 20) / 400.0, ctrl.getZoom(), 1e-9);
		ctrl.setPageViewMode(PDFViewCtrl.e_fit_page);
		assertEquals(Math.min((w - 20) / 300.0, (h - 20) / 400.0), ctrl.getZoom(), 1e-9);
		assertTrue(ctrl.setZoom(2));
		// Setting an explicit zoom switches the view mode to e_zoom.
		assertEquals(PDFViewCtrl.e_zoom, ctrl.getPageViewMode());
		assertEquals(2, ctrl.getZoom(), 1e-9);
		// At zoom 2 a page is 600 by 800. The width is 600 + 20, and the height is three pages,
		// two gaps of 10 and 20 of margins.
		assertEquals(620, ctrl.getCanvasWidth(), 1e-9);
		assertEquals(3 * 800 + 2 * 10 + 20, ctrl.getCanvasHeight(), 1e-9);
		// Zoom 0 is refused, and the previous zoom stays.
		assertFalse(ctrl.setZoom(0));
		assertEquals(2, ctrl.getZoom(), 1e-9);
	}

	@Test
	void laysPagesOutInEachPresentationMode() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		ctrl.setZoom(1);
		// The table is indexed by the mode value itself. At zoom 1 a page is 300 by 400 and a
		// facing pair is 610 wide with its gap; 20 of margins is added each way.
		double[][] canvas = {
			{ 0, 0 },
			{ 320, 420 },                // single page: the current page alone
			{ 320, 3 * 400 + 20 + 20 },  // single continuous
			{ 630, 420 },                // facing: the current pair
			{ 630, 2 * 400 + 10 + 20 },  // facing continuous: pages 1-2, 3
			{ 320, 420 },                // facing cover: page 1 alone
			{ 630, 2 * 400 + 10 + 20 },  // facing continuous cover: page 1, pages 2-3
		};
		for (int mode = PDFViewCtrl.e_single_page; mode <= PDFViewCtrl.e_facing_continuous_cover; mode++) {
			// Going to page 1 first makes each mode lay out the same starting page or pair.
			ctrl.gotoFirstPage();
			ctrl.setPagePresentationMode(mode);
			assertEquals(mode, ctrl.getPagePresentationMode());
			assertEquals(canvas[mode][0], ctrl.getCanvasWidth(), 1e-9, "mode " + mode);
			assertEquals(canvas[mode][1], ctrl.getCanvasHeight(), 1e-9, "mode " + mode);
		}
		// In facing cover mode page 1 stands alone, so the next step shows pages 2 and 3 side by
		// side, 630 wide, and no pair remains after them.
		ctrl.setPagePresentationMode(PDFViewCtrl.e_facing_cover);
		assertTrue(ctrl.gotoNextPage());
		assertEquals(2, ctrl.getCurrentPage());
		assertEquals(630, ctrl.getCanvasWidth(), 1e-9);
		assertFalse(ctrl.gotoNextPage(), "pages 2 and 3 are the last pair");
	}

	@Test
	void scrollsByBarsCallsWheelKeysAndPanning() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		PDFViewScrollPane pane = ctrl.getViewPane();
		// The highest vertical scroll position is the canvas height minus the visible height.
		double max = ctrl.getCanvasHeight() - ctrl.getVisibleRect().height;
		// When the canvas is taller than the view, refresh sets the bar's maximum to the canvas
		// height.
		assertEquals((int)ctrl.getCanvasHeight(), pane.vbar.getMaximum());
		ctrl.onScroll(0, 100);
		assertEquals(100, ctrl.getVScrollPos());
		assertEquals(100, pane.vbar.getValue());
		// Moving the bar scrolls the control through adjustmentValueChanged.
		pane.vbar.setValue(250);
		assertEquals(250, ctrl.getVScrollPos());
		// Out-of-range positions are clamped to max and to 0, and scrolling to the end makes page
		// 3 current.
		ctrl.setVScrollPos(1e6);
		assertEquals(max, ctrl.getVScrollPos());
		assertEquals(3, ctrl.getCurrentPage(), "the current page follows the scroll position");
		ctrl.setVScrollPos(-5);
		assertEquals(0, ctrl.getVScrollPos());
		ctrl.setHScrollPos(50);
		assertEquals(0, ctrl.getHScrollPos(), "fit width leaves nothing to scroll across");

		// One wheel notch with a scroll amount of 3 moves the position from 0 to 30.
		ctrl.dispatchEvent(new MouseWheelEvent(ctrl, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
		assertEquals(30, ctrl.getVScrollPos());
		// Headless there is no focus owner to route key events, so the key listener is called directly.
		KeyListener keys = ctrl.getKeyListeners()[0];
		keys.keyPressed(new KeyEvent(ctrl, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
		// Page Down moves by the visible height less 10, the same step as the bar's block
		// increment.
		assertEquals(30 + ctrl.getVisibleRect().height - 10, ctrl.getVScrollPos());
		keys.keyPressed(new KeyEvent(ctrl, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		// The up arrow is only checked to move back some distance.
		assertTrue(ctrl.getVScrollPos() < 30 + ctrl.getVisibleRect().height - 10);

		ctrl.setVScrollPos(200);
		// In pan mode, a left-button drag from y 150 to y 110 moves the content with the pointer.
		ctrl.setToolMode(PDFViewCtrl.e_pan);
		ctrl.dispatchEvent(new MouseEvent(ctrl, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 150, 1, false, MouseEvent.BUTTON1));
		ctrl.dispatchEvent(new MouseEvent(ctrl, MouseEvent.MOUSE_DRAGGED, 0, 0, 100, 110, 1, false, MouseEvent.BUTTON1));
		assertEquals(240, ctrl.getVScrollPos(), "dragging up by 40 scrolls down by 40");
		ctrl.dispatchEvent(new MouseEvent(ctrl, MouseEvent.MOUSE_RELEASED, 0, 0, 100, 110, 1, false, MouseEvent.BUTTON1));
		// Checked after the release: the bar then shows the position the drag reached.
		assertEquals(240, pane.vbar.getValue());
	}
}
