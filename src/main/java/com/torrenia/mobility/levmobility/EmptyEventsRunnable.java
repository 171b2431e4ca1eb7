/*
 * Replaces the owner's story event list with one row showing the no-events-for-this-filter message
 * and hides all three filter layouts; any exception is logged through the owner's app with the
 * given tag plus a fixed suffix.
 */
package com.torrenia.mobility.levmobility;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenia.mobility.trustedelderlycare.R;

public class EmptyEventsRunnable implements Runnable {

    public final TabPageGroupFragment owner;
    public final String tag;

    public EmptyEventsRunnable(TabPageGroupFragment owner, String tag) {
        this.owner=owner;
        this.tag=tag;

    }

    @Override
    public void run(){
        try{
            final GroupSectionRenderer.StorySection filterState = owner.groupHeader.storySection;
            // removeAllViewsInLayout does not request a layout by itself; the addView below does.
            filterState.eventsLayout.removeAllViewsInLayout();
            // Inflated with no parent, so the row's own layout_ attributes are dropped and addView
            // gives it default LinearLayout parameters.
            LinearLayout newEvent = (LinearLayout) LayoutInflater.from(owner.context).inflate(R.layout.story_event_group,null);
            ((TextView) newEvent.findViewById(R.id.txtStoryEventGroupText)).setText(owner.resources.getString(R.string.story_no_events_for_this_filter));
            filterState.eventsLayout.addView(newEvent);
            filterState.eventsLayout.invalidate();
            filterState.filterByTypeLayout.setVisibility(View.GONE);
            filterState.filterLayout.setVisibility(View.GONE);
            filterState.filterByLayout.setVisibility(View.GONE);
        } catch (Exception ex2){
            owner.app.logError(tag.concat("vroot.post.run: "),ex2,null);

        }
    }

}
