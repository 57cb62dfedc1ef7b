package soldebex.PDF;

/**
 * Handed to the engine when a view is created.
 */
public class ViewCallback {
}
