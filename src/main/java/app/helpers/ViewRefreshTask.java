/*
 * Removes every child of the dialog's placesGrid and requests a redraw, so the grid stays empty
 * until it is filled again.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.StoryFilterMemberDialog;

public class ViewRefreshTask implements Runnable  {
    public final StoryFilterMemberDialog screen;
    public void run()
    {
        screen.placesGrid.removeAllViewsInLayout();
        screen.placesGrid.invalidate();
    }

    public ViewRefreshTask(StoryFilterMemberDialog screen)
    {
        this.screen = screen;
    }
}
