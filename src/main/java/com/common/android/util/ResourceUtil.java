/*
 * Looks up resource ids by name in the app's own package, for drawables and for strings;
 * getIdentifier gives 0 when no such resource exists.
 */
package com.common.android.util;

import android.content.Context;

public class ResourceUtil {

	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

}
