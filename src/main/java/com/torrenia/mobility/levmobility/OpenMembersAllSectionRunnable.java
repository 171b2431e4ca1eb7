/*
 * Runnable that hides every section of the owning group's tab-page header, then opens and
 * refreshes its members section.
 */
package com.torrenia.mobility.levmobility;

public class OpenMembersAllSectionRunnable implements Runnable {
    public final TabPageGroupFragment owner;
    public final String logTag;
    public OpenMembersAllSectionRunnable(TabPageGroupFragment ownerIn, String logTagIn) {
        owner = ownerIn;
        logTag = logTagIn;
    }
    @Override
    public void run() {
        try {
            // Hiding all sections first leaves members as the only section this call opens; any
            // exception is logged under the given tag with a fixed suffix.
            owner.groupInfo.tabPage.groupHeader.hideAllSections();
            owner.groupInfo.tabPage.groupHeader.membersSection.openSection();
            owner.groupInfo.tabPage.groupHeader.membersSection.updateVisibility();
        } catch (Exception e) {
            owner.app.logError(logTag.concat("vroot.post.run requestOpenMembersAllSection: "), e, null);
        }//catch
    }
}
