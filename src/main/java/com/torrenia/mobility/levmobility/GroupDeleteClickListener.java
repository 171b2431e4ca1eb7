/*
 * Handles a press on the group delete toggle by logging it, collapsing the section and unchecking
 * the toggle, then branching on ownership and the group's colour3 value. A non-owner only gets a
 * snackbar. An owner with colour3 above 1 gets a snackbar, a reset of the renderer's sections and
 * a posted GroupDeleteCheckRunnable that opens the members list. Otherwise a YesNoDialog asks to
 * confirm deletion through section.deleteHandler. On all three paths the toggle's hint is cleared
 * afterwards.
 */
package com.torrenia.mobility.levmobility;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.trustedelderlycare.R;

import java.util.Locale;

import app.database.AppLogger;

public class GroupDeleteClickListener implements View.OnClickListener {
    /**
     * The renderer, group info, activity and delete handler are all reached through this section,
     * so it must already be wired to its renderer before a click arrives.
     */
    public final GroupSectionRenderer.ExpandableGridSection section;
    /**
     * Log prefix for this listener; GroupDeleteCheckRunnable also builds its exception log prefix
     * from it.
     */
    public final String tag;

    @Override
    public void onClick(View v) {
        section.renderer.app.logEvent(tag, "pressed tbGroupDelete",
                AppLogger.PRESS, R.id.tbGroupDelete);
        // The menu section is collapsed and the delete toggle unchecked on every path, so the
        // button never stays checked.
        section.tryCollapse();
        section.groupDeleteButton.setChecked(false);
        // Ownership is checked first, so a non-owner sees this message whatever colour3 holds.
        if (!section.renderer.sectionAdapter.groupInfo.isOwner) {    // if not the group owner
            String msg = section.renderer.context.getString(R.string.toast_only_group_owner_can_delete_group);
            Snackbar mySnackbar = Snackbar.make
                    (section.renderer.app.mainActivity.view, msg, Snackbar.LENGTH_LONG);
            // With a null listener the Snackbar shows no action button, so the message only times
            // out after LENGTH_LONG.
            mySnackbar.setAction("Action", null);
            mySnackbar.show();
        } else {
            // With other members present, an owner is refused and shown the members list.
            if (section.renderer.sectionAdapter.groupInfo.colour3 > 1) {
                // The wording follows isWaiting.
                int msgRsrc = section.renderer.app.isWaiting
                        ? R.string.yesno_delete_other_realusers_first
                        : R.string.yesno_delete_other_realmembers_first;
                String msg = section.renderer.context.getString(msgRsrc);
                Snackbar mySnackbar = Snackbar.make
                        (section.renderer.app.mainActivity.view, msg, Snackbar.LENGTH_LONG);
                mySnackbar.setAction("Action", null);
                mySnackbar.show();
                // The renderer's sections are reset to their defaults, hidden, and the visible
                // views reattached before the posted check reads membersSection.expanded.
                section.renderer.showDefaultSections();
                section.renderer.hideAllSections();
                section.renderer.attachVisibleViews();
                // The members header check is posted so it runs after the refresh above.
                    // open the members list once the view is idle
                    section.renderer.app.mainActivity.view.post(
                            new GroupDeleteCheckRunnable(this));
            } else {
                // show dialog
                String deleteGroupExplanation =
                        section.renderer.context.getString(R.string.yesno_delete_this_group);
                Locale locale = section.renderer.app.locale;
                // Builds the confirm prompt from id and description; for example, groupId 12 with
                // description "Home" gives "12 : Home", with the app locale deciding how the
                // digits are written.
                String prompt = String.format
                        (locale,
                                "%d : %s",
                                section.renderer.sectionAdapter.groupInfo.groupId,
                                section.renderer.sectionAdapter.groupInfo.description);
                final String gagEventText = section.renderer.context.getString(R.string.btn_delete);
                // The dialog gets the explanation, the description, the prompt, the Delete and
                // Cancel labels, section.deleteHandler and the main activity; the created object
                // is not kept here.
                new YesNoDialog(
                        deleteGroupExplanation,
                        null,
                        section.renderer.sectionAdapter.groupInfo.description,
                        prompt,
                        gagEventText,
                        null,
                        section.renderer.context.getString(R.string.btn_cancel),
                        section.deleteHandler,
                        null,
                        null,
                        section.renderer.app.mainActivity,
                        null
                );
            }
        }
        // Runs after every branch, including right after the dialog is created, so the hint is
        // cleared and the activity redraws the toggle's hint drawable whatever the outcome.
        section.groupDeleteButton.setHint(null);
        section.renderer.app.mainActivity.updateHintDrawable(section.groupDeleteButton);
    }

    public GroupDeleteClickListener(GroupSectionRenderer.ExpandableGridSection section, GroupSectionRenderer renderer, String tag) {
        this.section = section;
        this.tag = tag;
    }
}
