/*
 * Supplies search suggestions to its owner, which every method casts to the androidx
 * SuggestionsAdapter, so the owner must be one. performFiltering queries up to 50 suggestions for
 * the typed text on the filter's worker thread, and publishResults hands a new cursor to the
 * adapter.
 */
package app.suggestions;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.SuggestionsAdapter;

public class SuggestionsFilter extends Filter {	
	public interface FilterOwner{}
	public FilterOwner owner;
	
	public SuggestionsFilter(FilterOwner pOwner){
		this.owner = pOwner;
	}
	  
	@Override
	public CharSequence convertResultToString(Object resultValue) {
	    return ((SuggestionsAdapter)owner).convertToString((Cursor)resultValue);
	}

	@Override
	public FilterResults performFiltering(CharSequence constraint) {
		Cursor cursor = null;

		SuggestionsAdapter owner0 = ((SuggestionsAdapter) owner);
		if (constraint == null) {
			constraint = "";
		}
		// Queries only while the search view and its window are both visible; otherwise the result
		// is empty with a count of 0.
		if (owner0.mSearchView.getVisibility() == View.VISIBLE
				&& owner0.mSearchView.getWindowVisibility() == View.VISIBLE) {
			try {
				cursor = owner0.getSearchManagerSuggestions(owner0.mSearchable, constraint.toString(),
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
		// A null result, or the same cursor again, leaves the adapter's cursor as it is.
		Cursor oldCursor = ((SuggestionsAdapter)owner).getCursor();
        if (results.values != null && results.values != oldCursor) {
        	((SuggestionsAdapter)owner).changeCursor((Cursor) results.values);
        }
		
	}

}
