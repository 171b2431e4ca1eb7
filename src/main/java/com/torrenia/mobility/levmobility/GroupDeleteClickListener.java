package com.torrenia.mobility.levmobility;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.trustedelderlycare.R;

import java.util.Locale;

import app.database.AppLogger;

public class GroupDeleteClickListener implements View.OnClickListener {
    public final GroupSectionRenderer.ExpandableGridSection section;
    public final String tag;

    @Override
    public void onClick(View v) {
        section.renderer.app.logEvent(tag, "pressed tbGroupDelete",
                AppLogger.PRESS, R.id.tbGroupDelete);
        // The panel is collapsed and the delete toggle unchecked on every path, so the button
        // never stays checked.
        section.renderer.app.mainActivity.groupPanel.setExpanded(false);
        section.groupDeleteButton.setChecked(false);
        // Non-owners only get a message; nothing is removed.
        if (!section.renderer.sectionAdapter.currentGroup.isOwner) {    // if not the group owner
            String msg = section.renderer.context.getString(R.string.toast_only_group_owner_can_delete_group);
            Snackbar mySnackbar = Snackbar.make
                    (section.renderer.app.mainActivity.rootView, msg, Snackbar.LENGTH_LONG);
            mySnackbar.setAction("Action", null);
            mySnackbar.show();
        } else {
            // With other members present, an owner is refused unless the account's access level is
            // below the required level.
            if (section.renderer.sectionAdapter.currentGroup.memberCount > 1
                    && !(section.renderer.sectionAdapter.currentGroup.account.accessLevel <
                    section.renderer.appPreferences.getRequiredLevel())) {
                // The wording follows useUserTerms.
                int msgRsrc = section.renderer.app.useUserTerms
                        ? R.string.yesno_delete_other_realusers_first
                        : R.string.yesno_delete_other_realmembers_first;
                String msg = section.renderer.context.getString(msgRsrc);
                Snackbar mySnackbar = Snackbar.make
                        (section.renderer.app.mainActivity.rootView, msg, Snackbar.LENGTH_LONG);
                mySnackbar.setAction("Action", null);
                mySnackbar.show();
                section.renderer.clearSelection();
                section.renderer.collapseSections();
                section.renderer.sectionList.refresh();
                // The header re-check is posted so it runs after the refresh above, and is skipped
                // when suppressAutoClick is set.
                if (!section.renderer.app.suppressAutoClick) {
                    // re-check the group header toggle once the view is idle
                    section.renderer.app.mainActivity.rootView.post(
                            new GroupDeleteCheckRunnable(this));
                }
            } else {
                // show dialog
                String deleteGroupExplanation =
                        section.renderer.context.getString(R.string.yesno_delete_this_group);
                Locale locale = section.renderer.app.locale;
                // E.g. group id 42 titled "Family" gives "42 : Family".
                String prompt = String.format
                        (locale,
                                "%d : %s",
                                section.renderer.sectionAdapter.currentGroup.groupId,
                                section.renderer.sectionAdapter.currentGroup.groupTitle);
                final String gagEventText = section.renderer.context.getString(R.string.btn_delete);
                // Deletion happens only through section.deleteHandler; this listener itself
                // deletes nothing.
                new YesNoDialog(
                        deleteGroupExplanation,
                        null,
                        section.renderer.sectionAdapter.currentGroup.groupName,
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
        // Runs after every branch, including the refusals.
        section.groupDeleteButton.setHint(null);
        section.renderer.app.mainActivity.refreshToggle(section.groupDeleteButton);
    }

    public GroupDeleteClickListener(GroupSectionRenderer.ExpandableGridSection section, GroupSectionRenderer renderer, String tag) {
        this.section = section;
        this.tag = tag;
    }
}
