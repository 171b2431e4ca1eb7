/*
 * Reaches the app through the task's outer dialog and the main activity's current group, then
 * clicks the refresh toggle of its group-links section; a break anywhere in that chain is caught
 * and logged.
 */
package com.torrenia.mobility.levmobility;

/**
 * Posted after a successful subscription to click the links refresh button of the current group
 * header.
 */
public class MemberIconClickRunnable implements Runnable {
    public final LinkGroupJoinDialog.LinkGroupSubscribeTask task;
    public final String methodPath;

    public MemberIconClickRunnable(LinkGroupJoinDialog.LinkGroupSubscribeTask task, String methodPath) {
        this.task = task;
        this.methodPath = methodPath;
    }

    @Override
    public void run() {
        try {
            GroupSectionRenderer.GroupLinksSection item = task.outer.app.mainActivity.currentGroup.tabPage.groupHeader.groupLinksSection;
            // performClick runs the toggle's click listener as if it had been tapped.
            item.refreshLinkToggle.performClick();
        } catch (Exception e) {
            task.outer.app.logException(methodPath.concat("myMemberIconsGrid.post.run: "), e, null);
        }
    }
}
