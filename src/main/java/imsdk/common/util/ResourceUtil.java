/*
 * Resolves a resource ID from its type and name at run time, always within the running app's
 * package.
 */
package imsdk.common.util;

import android.content.Context;

public final class ResourceUtil {
	/**
	 * The ID of the app's resource of this type ("id", "layout", "drawable"...) and name, 0 when
	 * there is none.
	 */
	public static int getIdentifier(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
