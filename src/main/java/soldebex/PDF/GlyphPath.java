package soldebex.PDF;

public class GlyphPath {

    /**
     * Keeps the given arrays by reference without copying, so later changes through oprs or data
     * are seen by every holder of this object.
     */
    GlyphPath(byte[] oprs, double[] data, boolean identified) {
        this.oprs = oprs;
        this.data = data;
        this.identified = identified;
    }

    /**
     * An array of one-byte unsigned values that identify the operator to invoke.
     * The root glyph path in the hierarchy has one unique operator specific to
     * glyph node: 'g' - to mark that the parent node itself is considered to be a glyph.
     * All other operators include basic path manipulation operators (re, m, l, c, v, y). Please
     * see "PDF Reference" specification for details.
     */
    public byte[] oprs;

    /**
     *  An array of doubles that contains all the data for the operators operation.
     *  For example re operator will have 4 numbers in the data array.
     */
    public double[] data;

    /**
     *  TRUE if the glyph has been identified and FALSE otherwise.
     */
    public boolean identified;
}
