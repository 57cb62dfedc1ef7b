/*
 * Builds a three-page PDF by hand, writes it to a temporary file and provides helpers that open it
 * in a PDFViewCtrl, render a component to an image and count dark pixels. make assembles twelve
 * object strings and numbers them 1 to 12 in array order. It records each object's byte offset in
 * a cross-reference table so a reader can locate every object. ctrl loads that file, sizes the
 * view pane and paints once, and tests use paint and dark to compare renders.
 */
package soldebex.PDF;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComponent;

/**
 * Writes a small PDF for the tests: three 300x400 pages of Helvetica text; page 1 also has a link,
 * a square annotation and a text form field named "name".
 */
public class TestPdf {
	static {
		// Runs once, when TestPdf is first used, so the native library is loaded before any PDFDoc
		// or PDFViewCtrl that the helpers create.
		System.loadLibrary("soldebexengine");
	}

	static final String[] LINES = {
		"(Hello World from page one) Tj 0 -30 Td (Visit https://example.org today) Tj",
		"(Second page says hello) Tj", "(Third page: hello again) Tj" };

	public static String make() throws IOException {
		// objs[k] becomes object k+1, so a reference such as "4 0 R" points at objs[3].
		String[] objs = new String[12];
		objs[0] = "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [12 0 R] /DA (/F1 12 Tf 0 g) /DR << /Font << /F1 3 0 R >> >> >> >>";
		objs[1] = "<< /Type /Pages /Kids [4 0 R 6 0 R 8 0 R] /Count 3 >>";
		objs[2] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";
		for (int i = 0; i < 3; i++) {
			String content = "BT /F1 18 Tf 40 340 Td " + LINES[i] + " ET";
			// Page i is object 4+2i and its contents are object 5+2i; for i=1 the page is object 6
			// in objs[5], and its "7 0 R" points at objs[6].
			objs[3 + 2 * i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Resources << /Font << /F1 3 0 R >> >> /Contents "
				+ (5 + 2 * i) + " 0 R" + (i == 0 ? " /Annots [10 0 R 11 0 R 12 0 R]" : "") + " >>";
			// Length counts chars, which equals bytes because the file is encoded in ISO-8859-1
			// with one byte per char.
			objs[4 + 2 * i] = "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream";
		}
		objs[9] = "<< /Type /Annot /Subtype /Link /Rect [40 200 140 220] /Border [0 0 0] /A << /S /URI /URI (http://link.example/) >> >>";
		objs[10] = "<< /Type /Annot /Subtype /Square /Rect [200 40 260 100] /C [1 0 0] >>";
		objs[11] = "<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /V (Ann) /DA (/F1 12 Tf 0 g) /Rect [40 40 180 70] /P 4 0 R >>";
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// "0 13" declares entries 0 to 12: the free entry 0 plus the twelve objects.
		StringBuilder xref = new StringBuilder("xref\n0 13\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			// The offset is taken before the object is appended, so it marks the object's first
			// byte; %010d pads it to ten digits, which keeps every entry 20 bytes long with its "
			// \n" ending.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		// start is the offset of the "xref" keyword, which the startxref value must name.
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 13 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		File file = File.createTempFile("test", ".pdf");
		file.deleteOnExit();
		// A one-byte-per-char charset keeps the offsets computed from StringBuilder lengths equal
		// to the file's byte offsets.
		Files.write(file.toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		return file.getPath();
	}

	/** A PDFViewCtrl on the test PDF, its view pane w x h, painted once so that it has its size. */
	static PDFViewCtrl ctrl(int w, int h) throws Exception {
		PDFDoc doc = new PDFDoc(make());
		doc.initSecurityHandler();
		PDFViewCtrl ctrl = new PDFViewCtrl();
		ctrl.setDoc(doc);
		PDFViewScrollPane pane = ctrl.getViewPane();
		// The pane is never placed in a window, so it is sized and laid out by hand before the
		// first paint.
		pane.setSize(w, h);
		pane.doLayout();
		paint(ctrl);
		return ctrl;
	}

	/** What the component paints over its visible area. */
	static BufferedImage paint(JComponent c) {
		// Math.max(1, ...) guards against a zero-sized visible rect, since BufferedImage rejects a
		// width or height of 0.
		BufferedImage img = new BufferedImage(Math.max(1, c.getVisibleRect().width), Math.max(1, c.getVisibleRect().height), BufferedImage.TYPE_INT_ARGB);
		c.paint(img.getGraphics());
		return img;
	}

	/** Counts the pixels of the image that are dark (text). */
	static int dark(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xFF) < 100) n++;
		return n;
	}
}
