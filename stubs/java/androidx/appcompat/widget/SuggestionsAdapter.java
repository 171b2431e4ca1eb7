// Stands in for AppCompat's androidx.appcompat.widget.SuggestionsAdapter: a cursor adapter over
// a search view's suggestions, which come from the searchable's suggestions content provider.
package androidx.appcompat.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

public class SuggestionsAdapter extends ResourceCursorAdapter {

    public final SearchView mSearchView;
    public final SearchableInfo mSearchable;

    public SuggestionsAdapter(Context context, SearchView searchView, SearchableInfo searchable) {
        super(context, android.R.layout.simple_list_item_1, null, true);
        mSearchView = searchView;
        mSearchable = searchable;
    }

    /** Null when the searchable has no suggestions authority. */
    public Cursor getSearchManagerSuggestions(SearchableInfo searchable, String query, int limit) {
        if (searchable == null) return null;
        final String authority = searchable.getSuggestAuthority();
        if (authority == null) return null;

        final Uri.Builder uriBuilder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .query("")
                .fragment("");
        final String contentPath = searchable.getSuggestPath();
        if (contentPath != null) {
            uriBuilder.appendEncodedPath(contentPath);
        }
        uriBuilder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);

        final String selection = searchable.getSuggestSelection();
        String[] selArgs = null;
        if (selection != null) {
            selArgs = new String[] {query};
        } else {
            uriBuilder.appendPath(query);
        }
        if (limit > 0) {
            uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
        }
        return mContext.getContentResolver().query(uriBuilder.build(), null, selection, selArgs, null);
    }

    /** The suggestion's query text, else its first line of text. */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        if (cursor == null) return null;
        String text = columnString(cursor, SearchManager.SUGGEST_COLUMN_QUERY);
        if (text == null) text = columnString(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1);
        return text;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(convertToString(cursor));
    }

    private static String columnString(Cursor cursor, String columnName) {
        final int col = cursor.getColumnIndex(columnName);
        if (col < 0) return null;
        return cursor.getString(col);
    }
}
