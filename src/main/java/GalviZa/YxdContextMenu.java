/*
 * Collects labels and click listeners in two parallel lists and shows them as an item list in a
 * YxdAlertDialog, calling the listener stored at the tapped position.
 */
package GalviZa;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;

import java.util.ArrayList;

public class YxdContextMenu
{
	/**
	 * Kept index-aligned with values by add; null listeners are allowed.
	 */
	public ArrayList<MenuItem.OnMenuItemClickListener> events = new ArrayList<MenuItem.OnMenuItemClickListener>();
	public ArrayList<String> values = new ArrayList<String>();
	
	public void add(String item, MenuItem.OnMenuItemClickListener listener)
	{
		values.add(item);
		events.add(listener);
	}
	
	public YxdAlertDialog show(Context context, CharSequence title)
	{
		String[] _values = new String[values.size()];
		// toArray fills the pre-sized array in the order the items were added.
		_values = values.toArray(_values);
		YxdAlertDialog.Builder builder = new YxdAlertDialog.Builder(context).setTitle(title).setItems(_values, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// which is the tapped row, the same position in both lists.
					MenuItem.OnMenuItemClickListener listener = events.get(which);
					if (listener != null)
					{
						// No MenuItem exists here, so listeners receive null.
						listener.onMenuItemClick(null);
					}
				}
				
			});
		// Returns the dialog already shown.
		return builder.show();
	}

	public int size()
	{
		return values.size();
	}
}
