package com.torrenia.mobility.levmobility;

/**
 * This class is used by the GroupDeleteClickListener class.
 *
 * It opens the members section by clicking its header, if
 * that section is not open yet.
 */
public class GroupDeleteCheckRunnable implements Runnable {
    public final GroupDeleteClickListener listener;

    @Override
    public void run() {
        GroupSectionRenderer renderer = listener.section.renderer;
        LevActivity_Main mainActivity = renderer.app.mainActivity;
        // Does nothing once the main activity is gone.
        if (mainActivity == null) return;
        try {
            // The click happens only when the toggle is unchecked, so running this twice never
            // collapses an expanded header.
            if (!renderer.membersSection.expanded) {
                listener.section.renderer.membersSection.headerLayout.performClick();
            }
        }
        catch (Exception ignored) {
            listener.section.renderer.app.logException(listener.tag.concat("vroot.post.run: "), ignored, null);
        }
    }

    public GroupDeleteCheckRunnable(GroupDeleteClickListener groupDeleteClickListener) {
        this.listener = groupDeleteClickListener;
    }
}
