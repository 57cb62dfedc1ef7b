/*
 * Exercises the PDFViewCtrl and PDFView callbacks, asynchronous thumbnails, hit testing of links,
 * annotations and fields, and the drawing of annotations and fields on the generated test PDF.
 * Each callback is recorded as a string in a blocking queue, and next skips records of other
 * kinds, waiting up to five seconds for each. Every record also shows whether the callback ran on
 * the Swing event thread: a callback on any other thread leaves a fixed string, which next returns
 * at once and the equality check then rejects.
 */
package soldebex.PDF;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CallbackTest {
	/**
	 * The callbacks fill this queue from the event thread and the test thread drains it, so it
	 * must be thread-safe.
	 */
	final LinkedBlockingQueue<Object> calls = new LinkedBlockingQueue<>();

	/** Records a callback's arguments, or a failure when it is not on the Swing event thread. */
	void call(Object... args) {
		// The arguments are joined with spaces; for example page 2, count 4 and data p give "page
		// 2 4 p".
		calls.add(SwingUtilities.isEventDispatchThread() ? String.join(" ", java.util.Arrays.stream(args).map(String::valueOf).toArray(String[]::new)) : "off the event thread");
	}

	/** The next call of the given kind; Swing timers may deliver others in between. */
	Object next(String kind) throws InterruptedException {
		// Each poll waits at most five seconds, and null comes back when nothing arrives. A record
		// made off the event thread is returned at once, so the test fails instead of skipping
		// over it.
		for (Object call; (call = calls.poll(5, TimeUnit.SECONDS)) != null; )
			if (call.toString().startsWith(kind + " ") || call.toString().startsWith("off")) return call;
		return null;
	}

	@Test
	void reportsPageChangesRedrawRequestsAndErrorsOnTheEventThread() throws Exception {
		// A fourth page that the page tree names but the file lacks.
		Path broken = Files.createTempFile("broken", ".pdf");
		// ISO-8859-1 maps every byte to one char and back, so the binary PDF passes through the
		// string replace unchanged apart from the edited text.
		String pdf = new String(Files.readAllBytes(Paths.get(TestPdf.make())), StandardCharsets.ISO_8859_1);
		// The edited page tree lists one more kid and says the count is 4, which is why the page
		// report below reads "2 4".
		Files.write(broken, pdf.replace("8 0 R] /Count 3", "8 0 R 99 0 R] /Count 4").getBytes(StandardCharsets.ISO_8859_1));
		PDFViewCtrl ctrl = new PDFViewCtrl();
		ctrl.setDoc(new PDFDoc(broken.toString()));
		// The pane is sized and laid out by hand so the control has a visible area before its
		// first paint.
		ctrl.getViewPane().setSize(400, 300);
		ctrl.getViewPane().doLayout();
		// The callbacks are registered only after the first paint, so the reports that are
		// expected come from the steps below.
		TestPdf.paint(ctrl);
		ctrl.setCurrentPageProc((page, count, data) -> call("page", page, count, data), "p");
		ctrl.setRequestRenderInWorkerThreadProc(data -> call("render", data), "r");
		ctrl.setErrorReportProc((message, data) -> call("error", message, data), "e");
		// Moving from page 1 to page 2 reports the new page and asks for a redraw, and rendering
		// stays unfinished until the next paint.
		assertTrue(ctrl.gotoNextPage());
		assertEquals("page 2 4 p", next("page"));
		assertEquals("render r", next("render"));
		assertFalse(ctrl.isFinishedRendering());
		TestPdf.paint(ctrl);
		assertTrue(ctrl.isFinishedRendering());
		// update with no argument asks for a full redraw, which again arrives through the render
		// callback.
		ctrl.update();
		assertEquals("render r", next("render"));
		ctrl.gotoLastPage();
		TestPdf.paint(ctrl);
		// Painting the last page is what makes the engine report that page 4 could not be loaded,
		// with the data "e" appended.
		assertEquals("error Page 4 could not be loaded e", next("error"));

		PDFView view = PDFViewTest.view();
		// The data is null here, and String.valueOf prints it as the word null in the record.
		view.setCurrentPageProc((page, count, data) -> call("view page", page, count, data), null);
		view.setErrorReportProc((message, data) -> call("view error", message, data), null);
		view.setCurrentPage(3);
		// next("view") matches both "view page" and "view error" records. The view's document has
		// three pages, so the count reads 3.
		assertEquals("view page 3 3 null", next("view"));
	}

	@Test
	void rendersThumbnailsAsynchronously() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		// For a 300 by 400 point page, the thumbnail asserted below comes back 75 by 100, which
		// keeps the page's proportions.
		ctrl.setupThumbnails(false, true, true, 100, 10, 1e6);
		LinkedBlockingQueue<Object[]> thumbs = new LinkedBlockingQueue<>();
		// Each result is stored with a flag that says whether it arrived on the event thread; the
		// assertion expects true.
		ThumbAsyncHandler handler = (page, found, buf, w, h, data) -> thumbs.add(new Object[] { page, found, buf, w, h, data, SwingUtilities.isEventDispatchThread() });
		ctrl.getThumbAsync(1, handler, "t");
		// There is no page 7, so this request comes back second with was_thumb_found false.
		ctrl.getThumbAsync(7, handler, "none");
		Object[] t = thumbs.poll(5, TimeUnit.SECONDS);
		// The pixel buffer at index 2 is checked separately, because it is an int array.
		assertArrayEquals(new Object[] { 1, true, 75, 100, "t", true }, new Object[] { t[0], t[1], t[3], t[4], t[5], t[6] });
		int[] argb = (int[])t[2];
		assertEquals(75 * 100, argb.length);
		BufferedImage img = new BufferedImage(75, 100, BufferedImage.TYPE_INT_ARGB);
		// A scan width of 75 equals the thumbnail's width, so each run of 75 ints fills one image
		// row.
		img.setRGB(0, 0, 75, 100, argb, 0, 75);
		assertTrue(TestPdf.dark(img) > 20, "the page's text, small");
		t = thumbs.poll(5, TimeUnit.SECONDS);
		assertEquals(false, t[1], "there is no page 7");

		// Queues 300 requests that cycle over pages 1 to 3, with the loop index as user data, then
		// cancels them all. The test waits one second for any deliveries before it counts.
		for (int i = 0; i < 300; i++) ctrl.getThumbAsync(1 + i % 3, handler, i);
		ctrl.cancelAllThumbRequests();
		Thread.sleep(1000);
		// Fewer than 300 results shows only that some requests were dropped, not that none were
		// served.
		assertTrue(thumbs.size() < 300, "requests not yet delivered are dropped");
	}

	@Test
	void findsLinksAnnotationsAndFields() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		// Scrolling to the top keeps page 1 on screen, so the converted points below land on it.
		ctrl.setVScrollPos(0);
		// Page point 90, 210 lies inside the link box asserted below, which runs from 40, 200 to
		// 140, 220.
		Point2D.Double link = ctrl.convPagePtToScreenPt(90, 210, 1);
		PDFViewCtrl.LinkInfo info = ctrl.getLinkAt((int)link.x, (int)link.y);
		assertEquals("http://link.example/", info.getURL());
		assertArrayEquals(new double[] { 40, 200, 140, 220 }, new double[] { info.getX1(), info.getY1(), info.getX2(), info.getY2() });
		Point2D.Double written = ctrl.convPagePtToScreenPt(150, 315, 1);
		// Without URL extraction, a point on written text gives a LinkInfo with an empty URL, not
		// null.
		assertEquals("", ctrl.getLinkAt((int)written.x, (int)written.y).getURL(), "text is no link without extraction");
		ctrl.setUrlExtraction(true);
		info = ctrl.getLinkAt((int)written.x, (int)written.y);
		assertEquals("https://example.org", info.getURL());
		// The found link's box is checked only to straddle y 315 and to lie between x 75 and 240.
		assertTrue(info.getX1() > 75 && info.getX2() < 240 && info.getY1() < 315 && info.getY2() > 315);

		Point2D.Double square = ctrl.convPagePtToScreenPt(230, 70, 1), blank = ctrl.convPagePtToScreenPt(150, 150, 1);
		// A hit on the square near 230, 70 gives a nonzero impl. A blank point gives an Annot
		// whose impl is 0, not null.
		Annot annot = ctrl.getAnnotationAt((int)square.x, (int)square.y);
		assertNotEquals(0, annot.impl);
		assertEquals(0, ctrl.getAnnotationAt((int)blank.x, (int)blank.y).impl);
		Point2D.Double nearEdge = ctrl.convPagePtToScreenPt(264, 70, 1);
		// The same point near the edge misses when both extra arguments are 0 and hits when they
		// are 1000 and 5.
		assertEquals(0, ctrl.getAnnotationAt((int)nearEdge.x, (int)nearEdge.y, 0, 0).impl);
		assertNotEquals(0, ctrl.getAnnotationAt((int)nearEdge.x, (int)nearEdge.y, 1000, 5).impl, "within the hit distance of a thin one");

		PDFDoc doc = ctrl.getDoc();
		assertNull(doc.getField("nothing"));
		// The test PDF has a field called "name"; for "nothing", getField returned null above.
		Field field = doc.getField("name");
		TestPdf.paint(ctrl);
		// Updating a field, then an annotation on page 1, leaves rendering unfinished. Each check
		// comes right after a paint that finished it.
		ctrl.update(field);
		assertFalse(ctrl.isFinishedRendering());
		TestPdf.paint(ctrl);
		ctrl.update(annot, 1);
		assertFalse(ctrl.isFinishedRendering());

		// Showing the region from 40, 40 to 260, 100 on page 1 brings the square's edge and the
		// field point onto the screen.
		ctrl.showRect(1, new Rect(40, 40, 260, 100));
		Point2D.Double edge = ctrl.convPagePtToScreenPt(200, 70, 1), inField = ctrl.convPagePtToScreenPt(170, 45, 1);
		BufferedImage shown = TestPdf.paint(ctrl);
		// The red channel is bits 16 to 23 of the ARGB value.
		assertEquals(0xFF, shown.getRGB((int)edge.x, (int)edge.y) >> 16 & 0xFF, "the square's red edge");
		// The field is opaque white before highlighting is turned on.
		assertEquals(0xFFFFFFFF, shown.getRGB((int)inField.x, (int)inField.y));
		ctrl.setDrawAnnotations(false);
		ctrl.setHighlightFields(true);
		BufferedImage hidden = TestPdf.paint(ctrl);
		assertEquals(0xFFFFFFFF, hidden.getRGB((int)edge.x, (int)edge.y), "annotations not drawn");
		int tint = hidden.getRGB((int)inField.x, (int)inField.y);
		// The same pixel counts as tinted when its blue byte (the low byte) is larger than its red
		// byte.
		assertTrue((tint & 0xFF) > (tint >> 16 & 0xFF), "the field is tinted");
	}
}
