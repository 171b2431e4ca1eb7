/*
 * When the owner dialog's tasks section is expanded, it rebuilds that section's task filters and
 * reopens it; a collapsed section is left alone.
 */
package com.torrenia.mobility.levmobility;

public class TrackingTask implements Runnable {

    public final EditTaskDialog owner;

    @Override
    public void run() {
        GroupSectionRenderer.InvitesSection tabHeader = owner.dispatcher.groupHeader.tasksSection;
        if( tabHeader.expanded ) {
            tabHeader.prepareTaskFilters();
            tabHeader.openSection();
        }
    }

    public TrackingTask(EditTaskDialog owner) {
        this.owner = owner;
    }
}
