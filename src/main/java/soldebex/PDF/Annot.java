/*
 * Package-private wrapper of a native annotation handle plus a related object; only code in the
 * same package constructs it.
 */
package soldebex.PDF;

/**
 * An annotation on a page; impl is 0 where there is none.
 */
public class Annot {
	long impl;
	Object ref;

	Annot(long impl, Object ref) {
		this.impl = impl;
		this.ref = ref;
	}
}
