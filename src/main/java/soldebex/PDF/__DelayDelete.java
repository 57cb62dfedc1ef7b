/*
 * A static map from each thread to its queue of objects that wait for native destruction; every
 * view shares this one map.
 */
package soldebex.PDF;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Maps a thread to the queue of objects that its next clearList destroys.
 */
public class __DelayDelete {
	static final HashMap<Thread, LinkedList> destroy_map = new HashMap<Thread, LinkedList>();
}
