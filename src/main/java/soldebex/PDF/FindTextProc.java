package soldebex.PDF;

/**
 * Callback interface for find text results
 */
public interface FindTextProc
{
    /**
     * Callback method
     */
    public void handleFindText(boolean isFoundAll, PDFViewCtrl.Selection result, Object data);
}
