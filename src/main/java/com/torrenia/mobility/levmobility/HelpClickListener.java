/*
 * Opens the help screen, choosing an image or URL, a title and a subtitle from whichever section
 * of the current group is expanded. The choice is stored in the shared app6 fields launchUrl,
 * lastError and lastDetailText, and any null among them is turned into an empty string. The three
 * values are then passed as intent extras to the help activity.
 */
package com.torrenia.mobility.levmobility;

import android.content.Intent;
import android.view.View;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;

public class HelpClickListener implements View.OnClickListener {
    public final LevActivity_Main activity;
    public final String logTag;

    // Event Listener
    public HelpClickListener(LevActivity_Main parentTabActivity, String p_logTag) {
        // Call the superclass constructor
        super();

        // Save the callback activity reference
        activity = parentTabActivity;

        // Save the strings
        logTag = p_logTag;
    }

    @Override
    public void onClick(View view) {
        // The edit toggle is unchecked on every help tap, whichever help page is chosen.
        activity.editButton.setChecked(false);

        activity.app6.logEvent(logTag, "pressed tbFabHelp", AppLogger.LOG_CLICK,
                R.id.tbFabHelp);

        // Try to filter the help depending on where the user is at the time
        if ((activity.app6.mainActivity.currentGroup != null)
                && activity.app6.mainActivity.currentGroup.tabPage.groupHeader.storySection.expanded) {
            // This section for help at diary level
            activity.app6.launchUrl = "help_story_01.png";
            activity.app6.lastError = String.format(activity.app6.locale,
                    "%s", activity.resources.getString(R.string.help_story_title));
            // isFailed selects the diary subtitle; otherwise the plain story subtitle is used.
            activity.app6.lastDetailText = String.format(activity.app6.locale,
                    "%s", activity.resources.getString(activity.app6.isFailed?
                            R.string.help_story_subtitle_diary:
                            R.string.help_story_subtitle));
        } else if ((activity.app6.mainActivity.currentGroup != null)
                && activity.app6.mainActivity.currentGroup.tabPage.groupHeader.membersSection.expanded) {
            // This section for help at members level
            activity.app6.launchUrl = "help_member_01.png";
            activity.app6.lastError = String.format(activity.app6.locale,
                    "%s", activity.resources.getString(R.string.help_all_members_title));
            // isWaiting selects the all-users subtitle instead of the members one.
            activity.app6.lastDetailText = String.format(activity.app6.locale,
                    "%s", activity.resources.getString(activity.app6.isWaiting?
                            R.string.help_all_users_subtitle: R.string.help_all_members_subtitle));
        } else {
            // default help
            activity.app6.launchUrl = String.format(
                    activity.app6.defaultLocale, "%s/%s", activity.resources.getString(R.string.help_url),
                    activity.resources.getString(R.string.language_code));
            // The default URL above joins the help base string and the language code with a slash,
            // for example "base" and "en" give "base/en"; it is formatted with defaultLocale and
            // has no subtitle.
            activity.app6.lastError =
                    activity.resources.getString(R.string.help_all_members_title);
            activity.app6.lastDetailText = "";
        }

        // Replace null values with empty strings
        if (activity.app6.launchUrl == null) activity.app6.launchUrl = "";
        if (activity.app6.lastError == null) activity.app6.lastError = "";
        if (activity.app6.lastDetailText == null) activity.app6.lastDetailText = "";

        // The values travel under the keys HelpURL, HelpTitle and HelpSubTitle, and the activity
        // is started through app6.mainActivity.
        Intent nextPage = new Intent(activity.context, LevActivityFrag_Help.class);
        nextPage.putExtra("HelpURL", activity.app6.launchUrl);
        nextPage.putExtra("HelpTitle", activity.app6.lastError);
        nextPage.putExtra("HelpSubTitle", activity.app6.lastDetailText);
        activity.app6.mainActivity.startActivity(nextPage);
    }
}
