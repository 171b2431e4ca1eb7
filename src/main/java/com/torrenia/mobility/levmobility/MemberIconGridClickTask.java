package com.torrenia.mobility.levmobility;

/**
 * Task that simulates a tap on the group links refresh button. Failures are logged with a
 * grid suffix added to the tag.
 */
public class MemberIconGridClickTask implements Runnable {
    // Parameters passed by constructor
    public final TabPageGroupFragment.DB_TMM_GroupLinkDelete_Task gridHolder;
    public final String logTag;

    /**
     * Constructor
     */
    public MemberIconGridClickTask(TabPageGroupFragment.DB_TMM_GroupLinkDelete_Task theHolder, String p_logTag) {
        // Call the base constructor
        super();

        // Save the fragment instance variables
        gridHolder = theHolder;

        // Save the strings
        logTag = p_logTag;
    }

    @Override
    public void run() {
        try {
            gridHolder.owner.groupHeader.groupLinksSection.refreshLinkToggle.performClick();
        } catch (Exception e) {
            gridHolder.owner.app.logError(logTag + "myMemberIconsGrid.post.run: ", e, null);
        }
    }
}
