/*
 * Checks page rotation, the conversions between page, canvas and screen points, the device
 * transform, region display and zooming in PDFViewCtrl and PDFView. The expected numbers come from
 * the 300 by 400 point test pages and the 10-pixel margins and gaps. The conversions are checked
 * against each other and against painted pixels.
 */
package soldebex.PDF;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import soldebex.Common.Matrix2D;

class GeometryTest {

	/**
	 * Compares a point to within 1e-6. The failure message names the axis and adds the optional
	 * description.
	 */
	static void assertPoint(double x, double y, Point2D.Double p, String... what) {
		assertEquals(x, p.x, 1e-6, "x " + String.join("", what));
		assertEquals(y, p.y, 1e-6, "y " + String.join("", what));
	}

	@Test
	void rotatesThePagesAndTheirDrawing() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		ctrl.setZoom(0.5);
		// At zoom 0.5 the page is 150 wide, plus 20 of margins, giving 170.
		assertEquals(170, ctrl.getCanvasWidth(), 1e-9);
		ctrl.rotateClockwise();
		assertEquals(1, ctrl.getRotation());
		// After a quarter turn the page's 400-point height lies across: 200 + 20 = 220.
		assertEquals(220, ctrl.getCanvasWidth(), 1e-9);
		// Two counter-clockwise turns from rotation 1 go to 0 and then wrap round to 3.
		ctrl.rotateCounterClockwise();
		ctrl.rotateCounterClockwise();
		assertEquals(3, ctrl.getRotation());
		// Turned a quarter counter-clockwise, page 1's top edge is at the left: its text lines
		// run upwards near the left of the page, so the text is taller than it is wide there.
		BufferedImage img = TestPdf.paint(ctrl);
		// Page point 0, 400 is the top left corner, and it lands at the bottom left of the turned
		// page. x is the centring offset plus 10, and y is 10 plus the turned height of 300 × 0.5
		// = 150.
		Point2D.Double corner = ctrl.convPagePtToScreenPt(0, 400, 1);
		assertPoint((ctrl.getVisibleRect().width - 220) / 2.0 + 10, 10 + 150, corner, "the canvas is centred");
		int minX = img.getWidth(), maxX = 0, minY = img.getHeight(), maxY = 0;
		// Pixels whose blue byte is below 100 count as ink. They are boxed within 45 pixels right
		// of that corner and between y 10 and 160.
		for (int y = 10; y < 160; y++)
			for (int x = (int)corner.x; x < corner.x + 45; x++)
				if ((img.getRGB(x, y) & 0xFF) < 100) { minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y); }
		assertTrue(maxY - minY > 2 * (maxX - minX), "text runs up the page");
	}

	@Test
	void conversionsAgreeWithEachOtherAndWithTheDrawing() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		// Facing continuous layout, at zoom 0.7, turned clockwise and scrolled, so the conversions
		// must handle rotation, scrolling and page 2 standing beside page 1.
		ctrl.setPagePresentationMode(PDFViewCtrl.e_facing_continuous);
		ctrl.setZoom(0.7);
		ctrl.rotateClockwise();
		ctrl.setVScrollPos(100);
		ctrl.setHScrollPos(30);
		int page = 2;
		Point2D.Double canvas = ctrl.convPagePtToCanvasPt(50, 60, page);
		Point2D.Double screen = ctrl.convCanvasPtToScreenPt(canvas.x, canvas.y);
		// Converting from page to screen in one step must equal going from page to canvas and then
		// canvas to screen, and each inverse conversion must return the starting point.
		assertPoint(screen.x, screen.y, ctrl.convPagePtToScreenPt(50, 60, page));
		assertPoint(canvas.x, canvas.y, ctrl.convScreenPtToCanvasPt(screen.x, screen.y));
		assertPoint(50, 60, ctrl.convScreenPtToPagePt(screen.x, screen.y, page));
		assertPoint(50, 60, ctrl.convCanvasPtToPagePt(canvas.x, canvas.y, page));
		assertEquals(page, ctrl.getPageNumberFromScreenPt(screen.x, screen.y));
		// Without a page number the conversions use the current page.
		assertPoint(ctrl.convPagePtToCanvasPt(5, 5, ctrl.getCurrentPage()).x, ctrl.convPagePtToCanvasPt(5, 5, ctrl.getCurrentPage()).y, ctrl.convPagePtToCanvasPt(5, 5));

		Matrix2D m = ctrl.getDeviceTransform(page);
		// Applying x' = a*x + c*y + h and y' = b*x + d*y + v to page point 50, 60 gives the canvas
		// point, so the device transform maps page points to canvas points.
		assertPoint(canvas.x, canvas.y, new Point2D.Double(m.a * 50 + m.c * 60 + m.h, m.b * 50 + m.d * 60 + m.v));
		assertEquals(0, m.a, 1e-9, "a quarter turn");
		// a is 0 and b equals the zoom of 0.7, which is a quarter turn scaled by 0.7.
		assertEquals(0.7, m.b, 1e-9);

		// Turned clockwise, the page's lower left corner is drawn at its box's top left.
		ctrl.setVScrollPos(0);
		BufferedImage img = TestPdf.paint(ctrl);
		Point2D.Double corner = ctrl.convPagePtToScreenPt(0, 0, page);
		// Turned, page 1 is 400 × 0.7 = 280 wide. Adding the margin of 10 and the gap of 10, then
		// taking off the horizontal scroll of 30, puts page 2's corner at x 270, y 10.
		assertPoint(10 + 280 + 10 - 30, 10, corner);
		// White just inside the corner, and grey A0A0A0 just to its left and just above it,
		// confirm where the page starts.
		assertEquals(0xFFFFFFFF, img.getRGB((int)corner.x + 2, (int)corner.y + 2));
		assertEquals(0xFFA0A0A0, img.getRGB((int)corner.x - 2, (int)corner.y + 2));
		assertEquals(0xFFA0A0A0, img.getRGB((int)corner.x + 2, (int)corner.y - 2));

		Point2D.Double between = ctrl.convPagePtToScreenPt(100, 0, page);
		// Once turned, page point 100, 0 lies on page 2's left edge, so 5 pixels to its left falls
		// in the 10-pixel gap, where the page number is 0.
		assertEquals(0, ctrl.getPageNumberFromScreenPt(between.x - 5, between.y), "the gap between pages 1 and 2");
	}

	@Test
	void showsARegionAndZoomsAboutAPageOrPoint() throws Exception {
		PDFViewCtrl ctrl = TestPdf.ctrl(400, 300);
		ctrl.setZoom(3);
		// Starting from zoom 3, showRect has to move to page 3 and bring both corners of the 50 by
		// 50 region inside the visible area.
		assertTrue(ctrl.showRect(3, new Rect(200, 10, 250, 60)));
		assertEquals(3, ctrl.getCurrentPage());
		Point2D.Double a = ctrl.convPagePtToScreenPt(200, 60, 3), b = ctrl.convPagePtToScreenPt(250, 10, 3);
		assertTrue(a.x >= 0 && a.y >= 0 && b.x <= ctrl.getVisibleRect().width && b.y <= ctrl.getVisibleRect().height, "in view");
		// There is no page 4, so showRect returns false.
		assertFalse(ctrl.showRect(4, new Rect(0, 0, 1, 1)));

		// The assertions read these arguments as page 2, zoom 1.25 and 100 pixels: page 2's top
		// edge ends up at y -100.
		assertTrue(ctrl.setZoom(2, 100, 1.25));
		assertEquals(1.25, ctrl.getZoom(), 1e-9);
		assertEquals(-100, ctrl.convPagePtToScreenPt(0, 400, 2).y, 1e-6, "100 pixels down page 2 at the top");

		// On page 2, argument 0 gives fit page, 1 gives fit width ((visible width − 20) / 300),
		// and 3 gives four times fit width. There is no page 9, so that call fails.
		assertTrue(ctrl.smartZoom(2, 0));
		assertEquals(PDFViewCtrl.e_fit_page, ctrl.getPageViewMode());
		double fitWidth = (ctrl.getVisibleRect().width - 20) / 300.0;
		assertTrue(ctrl.smartZoom(2, 1));
		assertEquals(fitWidth, ctrl.getZoom(), 1e-9);
		assertTrue(ctrl.smartZoom(2, 3));
		assertEquals(4 * fitWidth, ctrl.getZoom(), 1e-9);
		assertFalse(ctrl.smartZoom(9, 1));

		PDFView view = PDFViewTest.view();
		// Zooming about screen point 120, 80 keeps the same page point under it, so the
		// conversions before and after agree.
		Point2D.Double before = view.convScreenPtToPagePt(120, 80);
		int page = view.getPageNumberFromScreenPt(120, 80);
		assertTrue(view.setZoom(120, 80, 2));
		assertPoint(before.x, before.y, view.convScreenPtToPagePt(120, 80, page));
	}
}
