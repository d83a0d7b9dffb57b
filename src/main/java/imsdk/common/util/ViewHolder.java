/*
 * Caches child-view lookups per row view so repeated binds skip findViewById, keeping a
 * SparseArray keyed by view ID in the row's tag.
 */
package imsdk.common.util;

import android.util.SparseArray;
import android.view.View;

public final class ViewHolder {
	/**
	 * The view with this ID inside the given one, looked up once: found views are kept in the
	 * outer view's tag.
	 */
	@SuppressWarnings("unchecked")
	public static View get(View view, int id) {
		// The row's tag belongs to this cache: the cast expects a SparseArray or nothing there.
		SparseArray<View> views = (SparseArray<View>)view.getTag();
		if (views == null) {
			views = new SparseArray<>();
			view.setTag(views);
		}
		View child = views.get(id);
		if (child == null) {
			child = view.findViewById(id);
			views.put(id, child);
		}
		return child;
	}
}
