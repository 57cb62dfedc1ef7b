/*
 * Builds a native highlight set. The constructor creates the native object, and add copies each
 * Highlight's page number, position and length into it.
 */
package soldebex.PDF;

/**
 * A set of Highlights, which the views can select.
 */
public class Highlights {
	long impl;

	public Highlights() {
		impl = HighlightsCreate();
	}

	public void add(Highlight highlight) {
		HighlightsAdd(impl, highlight.getPageNum(), highlight.getPosition(), highlight.getLength());
	}

	private static native long HighlightsCreate();
	private static native void HighlightsAdd(long impl, int page_num, int position, int length);
}
