/*
 * Click listener that ignores every click; the dialog passed to its constructor is not kept.
 */
package app.helpers;

import android.view.View;

import com.torrenia.mobility.levmobility.GroupLinkDetailDialog;

public class EmptyClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
    }

    public EmptyClickListener(GroupLinkDetailDialog groupLinkDialog) {

    }
}
