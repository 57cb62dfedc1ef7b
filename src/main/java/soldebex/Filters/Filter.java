/*
 * Base for filters that wrap a native handle, with a second object kept in ref beside it.
 */
package soldebex.Filters;

/**
 * Base of the I/O filters; impl is the native handle.
 */
public class Filter {
	protected long impl;
	protected Object ref;

	protected Filter(long impl, Object ref) {
		this.impl = impl;
		this.ref = ref;
	}
}
