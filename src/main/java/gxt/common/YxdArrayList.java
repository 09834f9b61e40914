/*
 * An ArrayList that can start with a given number of null slots.
 */
package gxt.common;

import java.util.ArrayList;

public class YxdArrayList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	public YxdArrayList() {
		super();
	}

	/** A list of n empty (null) slots, to be filled with set(index, item). */
	public YxdArrayList(int n) {
		super(n);
		// Filling makes the size n, so set works on any index below n.
		for (int i = 0; i < n; i++)
			add(null);
	}
}
