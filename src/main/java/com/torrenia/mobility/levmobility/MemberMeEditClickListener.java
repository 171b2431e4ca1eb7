/*
 * A click listener that moves the user from the control panel menu to the member editor for the
 * active tab's device.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

/**
 * Handles the tbMemberMeEdit press from a ControlPanel: logs it, resets percentButton2, closes
 * the menu, then opens the member editor.
 */
public class MemberMeEditClickListener implements View.OnClickListener {

    public final ControlPanel menu;
    public final String tag;

    public MemberMeEditClickListener(ControlPanel arg_menu, String arg_tag) {
        menu = arg_menu;
        tag = arg_tag;

    }

    @Override
    public void onClick(View v) {

        menu.app.logEvent(tag, "pressed tbMemberMeEdit", AppLogger.CLICK_LOG_TYPE, R.id.tbMemberMeEdit);
        // The edit toggle is unchecked so that it does not stay pressed once the menu is gone.
        menu.memberMeEditButton.setChecked(false);
        menu.dialog.dismiss();
        TabPageGroupFragment showEditMemberFragmentReason1 = menu.mainState.tabPage;

        // The device comes from the current tab's group header. When it is null, the menu has
        // already closed and no editor appears.
        Lev_ThisApplication.LocatedDevice device = showEditMemberFragmentReason1.groupHeader.appState;
        if (device != null) {
            // The editor is only constructed, receiving the fragment, the device and 0; nothing
            // else is done with the instance here.
            final EditMemberDialog editMemberDialog = new EditMemberDialog(
                    showEditMemberFragmentReason1, device, 0);
        }
        return;
    }
}
