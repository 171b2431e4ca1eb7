package com.torrenia.mobility.levmobility;

public class TrackingTask implements Runnable {

    public final EditTaskDialog owner;

    @Override
    public void run() {
        GroupSectionRenderer.InvitesSection tabHeader = owner.dispatcher.tabHolder.tabHeader;
        // Filters are prepared before the section opens, and nothing happens when the header is
        // collapsed.
        if( tabHeader.expandedFlag ) {
            tabHeader.prepareTaskFilters();
            tabHeader.openSection();
        }
    }

    public TrackingTask(EditTaskDialog owner) {
        this.owner = owner;
    }
}
