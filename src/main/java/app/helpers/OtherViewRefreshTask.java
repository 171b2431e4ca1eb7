/*
 * Removes every row from the member filter dialog's memberListLayout and requests a redraw, so the
 * list stays empty until it is filled again.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.StoryFilterMemberDialog;

public class OtherViewRefreshTask implements Runnable  {
    public final StoryFilterMemberDialog screen;

    public void run()
    {
        screen.memberListLayout.removeAllViewsInLayout();
        screen.memberListLayout.invalidate();
    }

    public OtherViewRefreshTask(StoryFilterMemberDialog screen)
    {
        this.screen = screen;
    }
}
