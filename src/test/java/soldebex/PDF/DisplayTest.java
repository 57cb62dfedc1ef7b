/*
 * Checks display settings, redraw requests, optional-content contexts, document locking and native
 * cleanup in PDFViewCtrl and PDFView, mostly by reading pixels from TestPdf.paint. The test pages
 * are 300 by 400 points, so sizes at a given zoom can be worked out by hand, as the assertions do.
 */
package soldebex.PDF;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DisplayTest {

	/**
	 * Collects the distinct ARGB values in the half-open box from x0, y0 to x1, y1, to count how
	 * many shades a stretch of text uses.
	 */
	static Set<Integer> colors(BufferedImage img, int x0, int y0, int x1, int y1) {
		Set<Integer> colors = new HashSet<>();
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) colors.add(img.getRGB(x, y));
		return colors;
	}

	@Test
	void displayOptionsShowInThePixels() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		ctrl.setZoom(0.5);
		ctrl.setPageSpacing(10, 10, 30, 20);
		// At zoom 0.5 a page is 150 wide, and 30 on each side adds 60, giving 210.
		assertEquals(150 + 60, ctrl.getCanvasWidth(), 1e-9);
		// Three pages of 200, two gaps of 10, and 20 above and 20 below give 660.
		assertEquals(3 * 200 + 2 * 10 + 40, ctrl.getCanvasHeight(), 1e-9);
		ctrl.setHorizontalAlign(-1);
		ctrl.setBackground(Color.BLUE);
		ctrl.setDefaultPageColor(new Color(255, 255, 200));
		ctrl.setPageBorderVisibility(true);
		BufferedImage img = TestPdf.paint(ctrl);
		// With the page aligned left, the point 5, 5 lies in the 30-pixel margin, so it shows the
		// blue background.
		assertEquals(0xFF0000FF, img.getRGB(5, 5));
		assertEquals(0xFFFFFFC8, img.getRGB(40, 100), "page color, the page at the left after the border");
		assertEquals(0xFF333333, img.getRGB(29, 100), "the page's border");
		Point2D.Double text = ctrl.convPagePtToScreenPt(40, 353, 1);
		// A strip 100 by 9 pixels, starting at page point 40, 353 on page 1, covers a line of
		// text.
		Set<Integer> smooth = colors(img, (int)text.x, (int)text.y, (int)text.x + 100, (int)text.y + 9);

		ctrl.setAntiAliasing(false);
		img = TestPdf.paint(ctrl);
		Set<Integer> sharp = colors(img, (int)text.x, (int)text.y, (int)text.x + 100, (int)text.y + 9);
		// Smoothed glyph edges add in-between shades, so more than five shades are expected with
		// antialiasing on.
		assertTrue(sharp.size() <= 3 && smooth.size() > 5, "antialiasing off leaves page, ink and border");

		ctrl.setPageTransparencyGrid(true);
		// The grid only needs to show somewhere in the 20 by 20 block from 40, 200 to 60, 220.
		assertTrue(colors(TestPdf.paint(ctrl), 40, 200, 60, 220).contains(0xFFCCCCCC), "the grid under the page");
		ctrl.setPageTransparencyGrid(false);
		ctrl.setColorPostProcessMode(PDFViewCtrl.e_postprocess_invert);
		assertEquals(PDFViewCtrl.e_postprocess_invert, ctrl.getColorPostProcessMode());
		img = TestPdf.paint(ctrl);
		// Inversion turns each colour channel into 255 minus itself and leaves alpha alone.
		// FF0000FF becomes FFFFFF00, and the page colour FFFFFFC8 becomes FF000037.
		assertEquals(0xFFFFFF00, img.getRGB(5, 5));
		assertEquals(0xFF000037, img.getRGB(40, 100));
		// Post-processing is switched off first, so only gamma changes the grey 64 page colour.
		ctrl.setColorPostProcessMode(PDFViewCtrl.e_postprocess_none);
		ctrl.setDefaultPageColor(new Color(64, 64, 64));
		ctrl.setGamma(2);
		assertEquals(0xFF808080, TestPdf.paint(ctrl).getRGB(40, 100), "gamma 2 lifts 64 to 128");

		PDFView view = PDFViewTest.view();
		view.setBackground(Color.RED);
		view.setPageSpacing(0, 0, 0, 0);
		view.setZoom(0.5);
		// At zoom 0.5 and with no spacing, the page is narrower than the viewport, so 5, 5 is off
		// the page and shows the red background.
		assertEquals(0xFFFF0000, TestPdf.paint(view).getRGB(5, 5));
		// With zero spacing the canvas is one page wide: 300 × 0.5 = 150.
		assertEquals(150, view.getCanvasWidth(), 1e-9);
	}

	@Test
	void redrawsOnRequestAndKeepsItsOptionalContentState() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		// The render buffer has the size of the visible area.
		assertEquals(ctrl.getVisibleRect().width, ctrl.getBufferWidth());
		assertEquals(ctrl.getVisibleRect().height, ctrl.getBufferHeight());
		// A stride of four bytes per pixel times the width means the rows carry no padding.
		assertEquals(4 * ctrl.getBufferWidth(), ctrl.getBufferStride());
		// Each kind of redraw request (whole view, region, invalidation, relayout) is checked the
		// same way: paint until rendering finishes, make the request, then expect rendering to be
		// unfinished.
		Runnable[] updates = { ctrl::update, () -> ctrl.update(new Rect(0, 0, 10, 10)), ctrl::invalidateRect,
			() -> ctrl.invalidateRect(new Rect(0, 0, 10, 10)), ctrl::updatePageLayout };
		for (Runnable update : updates) {
			TestPdf.paint(ctrl);
			assertTrue(ctrl.isFinishedRendering());
			update.run();
			assertFalse(ctrl.isFinishedRendering());
		}
		PDFView view = PDFViewTest.view();
		// view() has already painted, so rendering is finished before update.
		assertTrue(view.isFinishedRendering());
		view.update();
		assertFalse(view.isFinishedRendering());

		assertNotEquals(0, ctrl.getOCGContext().__GetHandle());
		// The view keeps a nonzero context handle both after taking the control's context and
		// after being given null.
		view.setOCGContext(ctrl.getOCGContext());
		view.setOCGContext(null);
		assertNotEquals(0, view.getOCGContext().__GetHandle());
	}

	@Test
	void locksTheDocumentForReadersAndAWriter() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		// Holds the other thread's results: index 0 for the write lock and index 1 for the read
		// lock, each tried with a wait of 50.
		boolean[] other = new boolean[2];
		Runnable tryBoth = () -> { other[0] = ctrl.docTryLock(50); other[1] = ctrl.docTryLockRead(50); };
		// This thread holds the write lock from here and takes it a second time on the next line.
		ctrl.docLock(false);
		assertTrue(ctrl.docTryLock(0), "the writer may lock again");
		Thread t = new Thread(tryBoth);
		t.start();
		t.join();
		assertArrayEquals(new boolean[] { false, false }, other);
		ctrl.docUnlock();
		// One unlock for each of the two locks taken.
		ctrl.docUnlock();
		ctrl.docLockRead();
		t = new Thread(tryBoth);
		t.start();
		t.join();
		assertArrayEquals(new boolean[] { false, true }, other, "readers share; a writer waits");
		// This thread gives up its read lock, but the read lock that tryBoth took is still held,
		// so a writer still fails.
		ctrl.docUnlockRead();
		assertFalse(ctrl.docTryLock(10), "the other thread still reads");
		// The remaining read hold is released from a third thread, and after that the write lock
		// is expected to succeed.
		t = new Thread(ctrl::docUnlockRead);
		t.start();
		t.join();
		assertTrue(ctrl.docTryLock(10));
		ctrl.docUnlock();
	}

	@Test
	void releasesOnceAndDefersDestructionToTheClearingThread() throws Throwable {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		// destroy sets impl to 0, and the second call must not throw.
		ctrl.destroy();
		assertEquals(0, ctrl.impl);
		ctrl.destroy();

		PDFViewCtrl dropped = TestPdf.ctrl(400, 300);
		PDFView view = PDFViewTest.view();
		// clearList makes this thread the one whose queue receives the finalized objects, and the
		// two finalize calls put two entries in it.
		dropped.clearList();
		view.clearList();
		// finalize is called by hand so the test does not depend on garbage collection.
		dropped.finalize();
		view.finalize();
		LinkedList queue = __DelayDelete.destroy_map.get(Thread.currentThread());
		assertEquals(2, queue.size());
		// The render data is freed at once, while impl waits in the queue.
		assertEquals(0, dropped.render_data, "render data goes at once");
		assertNotEquals(0, dropped.impl);
		// A clearList on this thread, even on a new view, empties the queue and sets both handles
		// to 0.
		new PDFView().clearList();
		assertTrue(queue.isEmpty());
		assertEquals(0, dropped.impl);
		assertEquals(0, view.impl);
	}
}
