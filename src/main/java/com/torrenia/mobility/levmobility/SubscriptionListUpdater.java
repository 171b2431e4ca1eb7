/*
 * Rebuilds the three group-link lists of a tab page's group header from a cursor of link records.
 * Each run clears the lists and the page's member-status and place-drawable caches, then reads up
 * to rowCount records. When the links section is expanded, it renders each record into one of
 * three lists by its subscriber group, sets each list's heading with its count, and shows only the
 * non-empty lists. The page's tasks header is redrawn at the end.
 */
package com.torrenia.mobility.levmobility;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import com.torrenia.mobility.trustedelderlycare.R;

public class SubscriptionListUpdater implements Runnable
{
    public final Cursor cursor;
    public final int rowCount;
    public final String methodPath;
    public final TabPageGroupFragment owner;

    public SubscriptionListUpdater(TabPageGroupFragment tabPageGroupFragment, String methodPath, int subscriptionCount, Cursor subscriptionList)
    {
        owner  = tabPageGroupFragment;
        this.methodPath = methodPath;
        rowCount = subscriptionCount;
        cursor = subscriptionList;
    }

    @Override
    public void run()
    {
        TabPageGroupFragment tabPage = owner;
        // Nothing is done once the main activity is gone.
        if (owner.app.mainActivity == null) { return; }
        try {
            GroupSectionRenderer.GroupLinksSection item = tabPage.groupHeader.groupLinksSection;
            item.host = tabPage.groupInfo;
            //////////////////////////////////////////////
            // Subscription Links Grid
            //////////////////////////////////////////////
            long maxSubscriberChange = 0;
            try {
                item.subscriptionsLayout.setBackgroundColor(owner.themeColour.intValue());
                item.subscribersLayout.setBackgroundColor(owner.themeColour.intValue());
                item.subscriptionKeysLayout.setBackgroundColor(owner.themeColour.intValue());

                // All three lists are emptied and hidden first, so a collapsed section ends with
                // nothing shown and an expanded one shows only the lists that get rows.
                item.subscriptionsLayout.removeAllViewsInLayout();
                item.subscribersLayout.removeAllViewsInLayout();
                item.subscriptionKeysLayout.removeAllViewsInLayout();

                item.subscriptionsLayout.setVisibility(View.GONE);
                item.subscribersLayout.setVisibility(View.GONE);
                item.subscriptionKeysLayout.setVisibility(View.GONE);

                item.subscriptionsLayout.invalidate();
                item.subscribersLayout.invalidate();
                item.subscriptionKeysLayout.invalidate();
                item.detailSmall.invalidate();

                // Both caches are cleared before any record is rendered.
                tabPage.memberStatusCache.clear();
                tabPage.drawablesByPlace.clear();
                // An empty cursor leaves the lists empty and hidden and skips the headings.
                if (cursor.moveToFirst()) {
                    for (int index = 0; index < rowCount; index++) {
                        DatabaseHelper.GroupLinkTable.GroupLinkInfo record = tabPage.app.database.groupLinks.readRow(cursor);
                        if (record != null && maxSubscriberChange < record.lastChanged) {
                            maxSubscriberChange = record.lastChanged;
                        }

                        // Records are still read when the section is collapsed, but none is
                        // rendered.
                        if (item.expanded && record != null) {
                            LinearLayout layout;
                            // A record with no subscriber group goes to the subscription keys, one
                            // whose subscriber is the page's own group goes to the subscriptions,
                            // and any other group makes it a subscriber.
                            if (record.subscriberGroupId == null) { layout = item.subscriptionKeysLayout; }
                            else if (record.subscriberGroupId.longValue() == tabPage.groupInfo.groupId.longValue()) { layout = item.subscriptionsLayout; }
                            else { layout = item.subscribersLayout; }
                            if (layout != null) { tabPage.renderGroupLink(layout, record, true); }
                        }
                        // The loop stops early when the cursor runs out before rowCount records.
                        if (!cursor.moveToNext()) { break; }
                    }
                    if (item.expanded) {
                        item.subscriptionsLayout.setTag(null);
                        // Counts come from the rendered children, not from rowCount, so unreadable
                        // records are not counted.
                        int subscriptionCount = item.subscriptionsLayout.getChildCount();
                        // With description "Family" and two subscriptions, this reads "Family", a
                        // line break, then the subscriptions label and "(2)".
                        item.subscriptionsText.setText(String.format(tabPage.app.locale, "%s\n%s (%d)", tabPage.groupInfo.description, tabPage.resources.getString(R.string.linkgroup_subscriptions), subscriptionCount));
                        if (subscriptionCount > 0) {
                            item.subscriptionsLayout.setVisibility(View.VISIBLE);
                        }
                        for (int index = 0; index < subscriptionCount; index++) {
                            View child = item.subscriptionsLayout.getChildAt(index);
                            child.invalidate();
                        }
                        item.subscriptionsLayout.invalidate();

                        item.subscriptionKeysLayout.setTag(null);
                        int keyCount = item.subscriptionKeysLayout.getChildCount();
                        item.subscriptionKeysText.setText(String.format(tabPage.app.locale, "%s\n%s (%d)", tabPage.groupInfo.description, tabPage.resources.getString(R.string.linkgroup_subscription_keys), keyCount));
                        if (keyCount > 0) {
                            item.subscriptionKeysLayout.setVisibility(View.VISIBLE);
                        }
                        for (int index = 0; index < keyCount; index++) {
                            View child = item.subscriptionKeysLayout.getChildAt(index);
                            child.invalidate();
                        }
                        item.subscriptionKeysLayout.invalidate();

                        item.subscribersLayout.setTag(null);
                        int observerCount = item.subscribersLayout.getChildCount();
                        // Unlike the other two headings, this one puts the description and label
                        // on one line, separated by a space.
                        item.subscribersText.setText(String.format(tabPage.app.locale, "%s %s (%d)", tabPage.groupInfo.description, tabPage.resources.getString(R.string.linkgroup_subscribers), observerCount));
                        if (observerCount > 0) { item.subscribersLayout.setVisibility(View.VISIBLE); }
                        for (int index = 0; index < observerCount; index++) {
                            View child = item.subscribersLayout.getChildAt(index);
                            child.invalidate();
                        }
                        item.subscribersLayout.invalidate();
                        item.detailSmall.invalidate();
                    }
                }
            } catch (Exception ex) {
                // A failure here is logged, and the tasks header is still redrawn.
                tabPage.app.logException(methodPath.concat("vroot.post.run inner: "), ex, null);
            }
            tabPage.redrawTasksHeader();
        } catch (Exception e) {
            tabPage.app.logException(methodPath.concat("vroot.post.run: "), e, null);
        }
    }
}
