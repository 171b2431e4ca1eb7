package app.suggestions;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.v0_2;

public class SuggestionsFilter extends Filter {	
	public interface FilterOwner{}
	public FilterOwner owner;
	
	public SuggestionsFilter(FilterOwner pOwner){
		this.owner = pOwner;
	}
	  
	@Override
	public CharSequence convertResultToString(Object resultValue) {
	    return ((v0_2)owner).c((Cursor)resultValue);
	}

	@Override
	public FilterResults performFiltering(CharSequence constraint) {
		Cursor cursor = null;

		v0_2 owner0 = ((v0_2) owner);
		if (constraint == null) {
			constraint = "";
		}
		if (owner0.m.getVisibility() == View.VISIBLE
				&& owner0.m.getWindowVisibility() == View.VISIBLE) {
			try {
				cursor = owner0.g(owner0.n, constraint.toString(),
						50);
				if (cursor != null) {
					cursor.getCount();
				}
			} catch (RuntimeException e) {
				Log.w("SuggestionsAdapter",
						"Search suggestions query threw an exception.", e);
				cursor = null;
			}
		}
		FilterResults results = new FilterResults();
		if (cursor != null) {
			results.count = cursor.getCount();
			results.values = cursor;
		} else {
			results.count = 0;
			results.values = null;
		}
		return results;
	}

	@Override
	public void publishResults(CharSequence constraint, FilterResults results) {
		Cursor oldCursor = ((SuggestionsAdapter)owner).cursor;
        if (results.values != null && results.values != oldCursor) {
        	((v0_2)owner).b((Cursor) results.values);
        }
		
	}

}
