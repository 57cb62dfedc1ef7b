/*
 * Drives text selection and search on the TestPdf document, through PDFViewCtrl and PDFView, using
 * synthetic mouse events and direct calls. The tests check the selected text, page ranges, quads,
 * HTML and rendered pixels. Mouse points come from convPagePtToScreenPt on page coordinates, so
 * they follow whatever layout the control has chosen. Each test builds its own control, but within
 * a test the order of steps matters, because searches continue from the current selection or page.
 */
package soldebex.PDF;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

class TextTest {
	/**
	 * Page one's two text lines, joined by "\n" as getAsUnicode returns them.
	 */
	static final String PAGE1 = "Hello World from page one\nVisit https://example.org today";

	static void mouse(JComponent c, int id, Point2D.Double p) {
		// Click count 1, button 1, no modifiers; the point is truncated to whole pixels.
		c.dispatchEvent(new MouseEvent(c, id, 0, 0, (int)p.x, (int)p.y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void dragSelectsByRectangleWithADashedOutlineAndByStructure() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		assertEquals(PDFViewCtrl.e_text_rect_select, ctrl.getToolMode());
		// Page y 358 lies above the first line's baseline at 340 and 333 below it, while the
		// second line sits at 310, so this rectangle covers only the first line.
		Point2D.Double from = ctrl.convPagePtToScreenPt(35, 358, 1), to = ctrl.convPagePtToScreenPt(260, 333, 1);
		BufferedImage plain = TestPdf.paint(ctrl);
		mouse(ctrl, MouseEvent.MOUSE_PRESSED, from);
		mouse(ctrl, MouseEvent.MOUSE_DRAGGED, to);
		BufferedImage dragging = TestPdf.paint(ctrl);
		int top = (int)from.y, changed = 0;
		// Counts pixels along the rectangle's top row that differ from the unselected render; a
		// dashed outline changes about half of them, so more than a quarter is required.
		for (int x = (int)from.x; x < to.x; x++) if (dragging.getRGB(x, top) != plain.getRGB(x, top)) changed++;
		assertTrue(changed > (to.x - from.x) / 4, "a dashed line along the rectangle's top");
		mouse(ctrl, MouseEvent.MOUSE_RELEASED, to);
		assertEquals("Hello World from page one", ctrl.getSelection(1).getAsUnicode());
		BufferedImage released = TestPdf.paint(ctrl);
		assertNotEquals(dragging.getRGB((int)from.x + 1, top), released.getRGB((int)from.x + 1, top), "no outline once released");

		ctrl.setToolMode(PDFViewCtrl.e_text_struct_select);
		assertEquals(PDFViewCtrl.e_text_struct_select, ctrl.getToolMode());
		// In structure mode the selection runs in reading order from "World" on line one to the
		// press-release end on line two, giving "World from page one\nVisit".
		mouse(ctrl, MouseEvent.MOUSE_PRESSED, ctrl.convPagePtToScreenPt(100, 345, 1));
		mouse(ctrl, MouseEvent.MOUSE_DRAGGED, ctrl.convPagePtToScreenPt(70, 315, 1));
		mouse(ctrl, MouseEvent.MOUSE_RELEASED, ctrl.convPagePtToScreenPt(70, 315, 1));
		assertEquals("World from page one\nVisit", ctrl.getSelection(1).getAsUnicode());
	}

	@Test
	void selectsByCallsAndTellsWhatIsSelected() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		assertFalse(ctrl.hasSelection());
		// With nothing selected, the begin page reads 0.
		assertEquals(0, ctrl.GetSelectionBeginPage());

		Highlights highlights = new Highlights();
		// As the assertions show, these take page, start char and length: the first six chars of
		// page 2 and the first five of page 3.
		highlights.add(new Highlight(2, 0, 6));
		highlights.add(new Highlight(3, 0, 5));
		assertTrue(ctrl.selectByHighlights(highlights));
		assertEquals(2, ctrl.GetSelectionBeginPage());
		assertEquals(3, ctrl.GetSelectionEndPage());
		assertFalse(ctrl.HasSelectionOnPage(1));
		assertTrue(ctrl.HasSelectionOnPage(3));
		PDFViewCtrl.Selection second = ctrl.getSelection(2);
		assertEquals(2, second.getPageNum());
		assertEquals("Second", second.getAsUnicode());
		assertEquals("<html><body><p>Second</p></body></html>", second.getAsHtml());
		double[] quad = second.getQuads();
		assertEquals(8, quad.length);
		assertEquals(40, quad[0], 0.5, "starts where the text starts");
		// The eight values are four x,y points: quad[1] lies below baseline 340, quad[5] above it,
		// and quad[2] is to the right of x 80.
		assertTrue(quad[1] < 340 && quad[5] > 340 && quad[2] > 80, "around the baseline at 340, up the page");

		ctrl.clearSelection();
		assertFalse(ctrl.hasSelection());
		assertTrue(ctrl.selectBySelection(second));
		assertEquals("Second", ctrl.getSelection(2).getAsUnicode());

		ctrl.clearSelection();
		Point2D.Double a = ctrl.convPagePtToScreenPt(35, 325, 1), b = ctrl.convPagePtToScreenPt(75, 300, 1);
		// The page rectangle from (35,325) to (75,300) straddles baseline 310 and spans only
		// "Visit".
		assertTrue(ctrl.selectByRect(a.x, a.y, b.x, b.y));
		assertEquals("Visit", ctrl.getSelection(1).getAsUnicode());
		assertFalse(ctrl.selectByRect(a.x, a.y, a.x + 1, a.y + 1), "no text there");

		ctrl.clearSelection();
		BufferedImage before = TestPdf.paint(ctrl);
		ctrl.selectAll();
		assertEquals(PAGE1, ctrl.getSelection(1).getAsUnicode());
		assertEquals(3, ctrl.GetSelectionEndPage());
		// getQuads gives eight doubles per quad, so two lines give 16 values.
		assertEquals(2, ctrl.getSelection(1).getQuads().length / 8, "a quad a line");
		assertTrue(ctrl.getSelection(1).getAsHtml().contains("one<br>Visit"));
		Point2D.Double inText = ctrl.convPagePtToScreenPt(76, 313, 1);
		// The point (76,313) lies inside second-line text; the blue channel must exceed the red
		// one and the pixel must differ from the unselected render.
		int lit = TestPdf.paint(ctrl).getRGB((int)inText.x, (int)inText.y), was = before.getRGB((int)inText.x, (int)inText.y);
		assertTrue((lit & 0xFF) > (lit >> 16 & 0xFF) && lit != was, "selected text is tinted blue");
	}

	@Test
	void findsTextAsynchronouslyDownAndUp() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
		// The handler receives the found flag, the selection and the data given here; the queue
		// passes each result to the test thread, which waits up to 5 seconds for it.
		ctrl.setFindTextHandler((found, selection, data) -> results.add(new Object[] { found, selection, data }), "mine");
		int[] pages = { 1, 2, 3 };
		for (int page : pages) {
			// Each search continues after the previous match, so the three calls land on pages 1,
			// 2 and 3 in order.
			ctrl.findTextAsync("hello", false, false, false, false);
			Object[] r = results.poll(5, TimeUnit.SECONDS);
			assertEquals(true, r[0]);
			assertEquals("mine", r[2]);
			PDFViewCtrl.Selection s = (PDFViewCtrl.Selection)r[1];
			assertEquals(page, s.getPageNum());
			assertEquals("hello", s.getAsUnicode().toLowerCase());
			assertEquals(page, ctrl.getCurrentPage(), "the match is shown");
		}
		ctrl.findTextAsync("hello", false, false, false, false);
		// After the page-3 match, a downward search reports false instead of wrapping.
		assertEquals(false, results.poll(5, TimeUnit.SECONDS)[0], "no match after the last");
		ctrl.findTextAsync("hello", false, false, true, false);
		// With the fourth flag set, the search goes back from the page-3 match to page 2.
		assertEquals(2, ((PDFViewCtrl.Selection)results.poll(5, TimeUnit.SECONDS)[1]).getPageNum(), "searching up");

		ctrl.clearSelection();
		ctrl.findTextAsync("Hello", true, false, true, true);
		// Only page one has a capital "Hello", so the case-sensitive upward search from page 2
		// stops there.
		assertEquals(1, ((PDFViewCtrl.Selection)results.poll(5, TimeUnit.SECONDS)[1]).getPageNum(), "case matters; up from page 2");
		ctrl.clearSelection();
		ctrl.findTextAsync("hell", false, true, false, false);
		// "hell" occurs only inside "hello", so a whole-word search fails and leaves nothing
		// selected.
		assertEquals(false, results.poll(5, TimeUnit.SECONDS)[0], "not a whole word");
		assertFalse(ctrl.hasSelection());
	}

	@Test
	void pdfViewSelectsAndFindsByExpression() throws Exception {
		PDFView view = PDFViewTest.view();
		Point2D.Double from = view.convPagePtToScreenPt(35, 358, 1), to = view.convPagePtToScreenPt(260, 333, 1);
		mouse(view, MouseEvent.MOUSE_PRESSED, from);
		// A press and release with no drag still selects the rectangle between the two points.
		mouse(view, MouseEvent.MOUSE_RELEASED, to);
		assertEquals("Hello World from page one", view.getSelection(1).getAsUnicode());
		view.selectAll();
		assertEquals(PAGE1, view.getSelection(1).getAsUnicode());
		view.clearSelection();
		Highlights highlights = new Highlights();
		// Start 6 and length 5 on page one cover "World".
		highlights.add(new Highlight(1, 6, 5));
		assertTrue(view.selectByHighlights(highlights));
		assertEquals("World", view.getSelection(1).getAsUnicode());

		// With the fourth flag the text is a pattern: it matches "page one" first, then "page
		// says" on page 2, and page 1's selection is dropped.
		assertTrue(view.findText("p[a-z]ge \\w+", false, false, true, false));
		assertEquals("page one", view.getSelection(1).getAsUnicode());
		assertTrue(view.findText("p[a-z]ge \\w+", false, false, true, false));
		assertEquals("page says", view.getSelection(2).getAsUnicode());
		assertFalse(view.HasSelectionOnPage(1));
		// Without that flag the brackets are literal, and no page contains them.
		assertFalse(view.findText("p[a-z]ge", false, false, false, false), "taken literally");
		// The last flag restarts the search from the current page, page 2, ignoring the selection,
		// so it finds page 2's "page".
		assertTrue(view.findText("page", false, false, false, true), "from the current page, the selection set aside");
		assertEquals("page", view.getSelection(2).getAsUnicode());
		// "THIRD" fails with the first flag set, but with those flags cleared and the second and
		// fifth set it matches "Third" on page 3.
		assertFalse(view.findText("THIRD", true, false, false, false));
		assertTrue(view.findText("THIRD", false, true, false, true));
		assertEquals(3, view.GetSelectionBeginPage());
	}
}
