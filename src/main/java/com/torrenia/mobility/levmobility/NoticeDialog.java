package com.torrenia.mobility.levmobility;

import app.helpers.LevAlertDialog;

/**
 * A notice whose buttons all close it, through CloseClickListener.
 */
public class NoticeDialog {
    public LevAlertDialog dialog;
}
