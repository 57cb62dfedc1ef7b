/*
 * Drives PDFView inside a standard JScrollPane instead of its own scroll pane. It covers paging,
 * presentation and view modes, zoom, rotation, scrolling from both the viewport and the engine,
 * panning, and keeping the rendered picture while the view's bounds pass through another position.
 * view() is also the shared fixture for the other test classes.
 */
package soldebex.PDF;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.junit.jupiter.api.Test;

class PDFViewTest {

	/** A PDFView on the test PDF in a JScrollPane of 400 x 300, painted once. */
	static PDFView view() throws Exception {
		// The layout and paint pair runs a second time, so the scroll pane lays out again after
		// the view's first paint.
		PDFDoc doc = new PDFDoc(TestPdf.make());
		PDFView view = new PDFView();
		view.setDoc(doc);
		JScrollPane pane = new JScrollPane(view);
		pane.setSize(400, 300);
		pane.doLayout();
		pane.getViewport().doLayout();
		TestPdf.paint(view);
		pane.doLayout();
		TestPdf.paint(view);
		return view;
	}

	@Test
	void showsPagesThroughZoomsRotatesAndScrollsInAScrollPane() throws Exception {
		PDFView view = view();
		JViewport port = (JViewport)view.getParent();
		assertTrue(TestPdf.dark(TestPdf.paint(view)) > 200, "the page's text is drawn");
		assertEquals(3, view.getPageCount());
		assertTrue(view.gotoLastPage());
		assertEquals(3, view.getCurrentPage());
		assertFalse(view.gotoNextPage());
		// After the move to the last page, the viewport's y equals the engine's scroll position
		// truncated to int.
		assertEquals((int)view.getVScrollPos(), port.getViewPosition().y, "the viewport follows the engine");
		assertTrue(view.gotoFirstPage());
		assertEquals(0, port.getViewPosition().y);

		view.setPagePresentationMode(PDFView.e_facing);
		assertEquals(PDFView.e_facing, view.getPagePresentationMode());
		view.setPageViewMode(PDFView.e_fit_page);
		assertEquals(PDFView.e_fit_page, view.getPageViewMode());
		view.setPagePresentationMode(PDFView.e_single_continuous);
		assertTrue(view.setZoom(1.5));
		assertEquals(1.5, view.getZoom(), 1e-9);
		// At zoom 1.5 a page is 450 wide, plus 20 gives 470. After a clockwise turn the 400-point
		// height lies across, giving 600 + 20.
		assertEquals(470, view.getCanvasWidth(), 1e-9);
		view.rotateClockwise();
		assertEquals(1, view.getRotation());
		assertEquals(1.5 * 400 + 20, view.getCanvasWidth(), 1e-9);

		// The user scrolls the viewport; painting tells the engine, and the current page follows.
		// Headless, nothing lays the viewport out after revalidate, so the test does.
		port.doLayout();
		// The turned pages are 450 high, so page 3 starts at 10 + 450 + 10 + 450 + 10 = 930, which
		// is above 1000.
		port.setViewPosition(new Point(0, 1000));
		TestPdf.paint(view);
		assertEquals(1000, view.getVScrollPos());
		assertEquals(3, view.getCurrentPage());
		// onScroll by -200 moves both the engine and the viewport from 1000 to 800.
		view.onScroll(0, -200);
		assertEquals(800, port.getViewPosition().y);

		view.setToolMode(PDFView.e_pan);
		// Dragging from y 900 to y 850 moves the viewport from 800 to 850.
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 900, 1, false, MouseEvent.BUTTON1));
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, 0, 100, 850, 1, false, MouseEvent.BUTTON1));
		assertEquals(850, port.getViewPosition().y, "dragging up by 50 scrolls down by 50");
	}

	@Test
	void keepsItsBufferWhileLayoutPassesThroughOtherSizes() throws Exception {
		PDFView view = view();
		BufferedImage before = TestPdf.paint(view);
		java.awt.Rectangle bounds = view.getBounds();
		// Moving the bounds by 14 and 18 and calling ancestorMoved by hand imitates a layout pass
		// through a passing position, and then the original bounds return.
		view.setBounds(bounds.x - 14, bounds.y - 18, bounds.width, bounds.height);
		view.getAncestorListeners()[0].ancestorMoved(null);
		view.setBounds(bounds);
		BufferedImage after = TestPdf.paint(view);
		// Every seventh pixel in each direction must match, which shows the same picture is drawn
		// after the bounds return.
		for (int y = 0; y < before.getHeight(); y += 7)
			for (int x = 0; x < before.getWidth(); x += 7) assertEquals(before.getRGB(x, y), after.getRGB(x, y));
	}
}
