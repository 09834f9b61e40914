/*
 * Looks up a resource id at run time from its type and name, in the app's own package.
 */
package GalviZa;

import android.content.Context;

public class MResource {
	/** The id of the resource of that type and name, 0 when there is none. */
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
