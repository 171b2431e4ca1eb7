package com.torrenia.mobility.levmobility;

import app.helpers.LevAlertDialog;

/**
 * A popup shown over the group page; the application keeps the open one in popupDialog so that a
 * closing dialog can take it down with it.
 */
public class PopupDialog {
    public LevAlertDialog dialog;

    /**
     * Dismisses the popup if it is still showing.
     */
    public void close() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}
