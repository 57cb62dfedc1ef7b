/*
 * Opens the PDF whose path is the first command-line argument and shows it in a 700 by 800 Swing
 * window through a PDFViewCtrl. The frame holds the control's view pane, which wraps the control
 * with scroll bars.
 */
import javax.swing.JFrame;

import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFViewCtrl;

/**
 * Shows the PDF named on the command line in a PDFViewCtrl, as its Javadoc does.
 */
public class ViewPdf {
	public static void main(String[] args) throws Exception {
		// The native library has to be loaded before PDFDoc is built, because its constructor
		// calls a native method.
		System.loadLibrary("soldebexengine");
		PDFDoc doc = new PDFDoc(args[0]);
		doc.initSecurityHandler();
		PDFViewCtrl pdfctrl = new PDFViewCtrl();
		pdfctrl.setDoc(doc);
		JFrame frame = new JFrame("PDFViewCtrl Implementation");
		frame.getContentPane().add(pdfctrl.getViewPane());
		frame.setSize(700, 800);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
