package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import com.torrenia.mobility.levmobility.AppController;
import appcore.AppServices;
import com.torrenia.mobility.trustedelderlycare.R;
import com.torrenia.mobility.levmobility.MemberGridAdapter;

/**
 * This class holds the views and section helpers of one group page. The inner section classes are
 * non-static, so they use this holder's resources, app, group and cardsSection.
 */
public class GroupPageHolder {

    public static Lev_ThisApplication.AppState sharedAppState;

    public int sectionIndex;

    public RelativeLayout headerLayout;
    public LinearLayout bodyLayout;
    public View rootView;
    public final Context context;
    public final Lev_ThisApplication app;
    public final AppServices services;
    public final Resources resources;

    public CardsSection cardsSection;

    public Lev_ThisApplication.AppState appState;

    public TabPageGroupFragment group;
    public LinearLayout headerLayout2;
    public MemberGridAdapter contentBox;
    public ToggleButton toggleButton;

    /**
     * This is state shared by every section. title and expanded are overwritten by each section as
     * it is built and toggled.
     */
    public static class SectionBase {
        public LevActivity_Main.MobilityGroup host;
        public boolean expanded = false;
        public String title = "";
        public Drawable icon = null;
        public boolean hidden = false;
        public boolean enabled = false;
    }

    /**
     * This is the invites section. Its header and detail start hidden, its items go in one column,
     * and its buttons start hidden.
     */
    public class InvitesSection2 extends SectionBase {
        public int rowCount;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public GridLayout itemsGrid;
        public GridLayout menuGrid;

        public ToggleButton backButton;
        public ToggleButton inviteButton;
        public TextView instructionLine1;
        public TextView instructionLine2;
        public TextView instructionLine3;
        public TextView headerText;

        /**
         * Every id looked up below must exist under sectionRoot. findViewById returns null
         * otherwise, and the first call on that view throws.
         */
        public InvitesSection2(ViewGroup sectionRoot, final LevActivity_Main.MobilityGroup hostGroup) {
            final String logTag = String.format("%s.GroupSectionInvites: ", "MemberIconsGrid");
            title = resources.getString(R.string.section_invites);
            host = hostGroup;
            int columns = app.getScreenWidth();

            headerLayout = sectionRoot.findViewById(R.id.llGroupSectionInvites);
            // Headers start hidden and become visible only through expand() or showHeaderOnly().
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override    // toggles the invites detail
                public void onClick(View v) {
                    try {
                        // The toggle decides from the detail view's current visibility, not from
                        // the expanded field, and reads it before anything changes.
                        final boolean willHide = (detailLayout.getVisibility() == View.VISIBLE);
                        app.log(logTag, "pressed llGroupSectionInvites" + (willHide ? " HIDE" : " SHOW"), AppController.logLevel, R.id.llGroupSectionInvites);

                        if (willHide) {
                            if (app.logger.debugEnabled) {
                                app.log(logTag, "renderSectionsDefault via llGroupSectionInvites HIDE", AppController.logLevel, R.id.llGroupSectionInvites);
                            }
                            renderSectionsDefault();
                        } else {
                            // The order matters here: the other sections are hidden and prepared
                            // first, so that expand() leaves this section as the only one open.
                            hideSections();
                            prepareSections();
                            expand();
                        }
                    } catch (Exception e) {
                        app.logException(logTag, e, null);
                    }
                }
            });

            detailLayout = sectionRoot.findViewById(R.id.llGroupSectionInvitesDetail);
            // An empty listener still makes the detail area clickable, so taps inside it are
            // consumed here and never reach this header's toggle or views behind it.
            detailLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) { }
            });
            detailLayout.setVisibility(View.GONE);

            itemsGrid = sectionRoot.findViewById(R.id.gridGroupSectionInvites);
            itemsGrid.setColumnCount(1);
            // This clears items left from an earlier build without requesting a layout pass. The
            // invalidate() at the end of the constructor repaints.
            itemsGrid.removeAllViewsInLayout();
            itemsGrid.setVisibility(View.VISIBLE);

            menuGrid = sectionRoot.findViewById(R.id.gridGroupSectionInvitesMenu);
            // Menu columns come from the screen width by integer division, with the remainder
            // dropped. For example, a width of 1080 gives 1080 / 104 = 10 columns.
            menuGrid.setColumnCount(columns / 104);
            menuGrid.setVisibility(View.VISIBLE);

            backButton = sectionRoot.findViewById(R.id.tbInvitesBack);
            backButton.setVisibility(View.GONE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(logTag, "pressed tbInvitesBack", AppController.logLevel, R.id.tbInvitesBack);

                    // The button is unchecked on every press, so it behaves as a push button
                    // rather than a toggle.
                    backButton.setChecked(false);
                    // When the section is not expanded, a press only unchecks the button.
                    if (expanded) {
                        renderSectionsDefault();
                    }
                }
            });

            inviteButton = sectionRoot.findViewById(R.id.tbInvitesInvite);
            inviteButton.setVisibility(View.GONE);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(logTag, "pressed tbInvitesInvite", AppController.logLevel, R.id.tbInvitesInvite);

                    inviteButton.setChecked(false);
                    // A reload happens only when the group header has content. The hint is cleared
                    // either way.
                    if (!group.groupHeader.isEmpty()) {
                        group.lastEventTime = null;
                        group.reloadGroup();
                    }

                    inviteButton.setHint(null);
                }
            });

            // The label is chosen once from app.isWaiting at construction. A later change to
            // isWaiting is not reflected until the section is built again.
            final String inviteLabel = resources.getString(app.isWaiting ? R.string.menu_adduser : R.string.menu_addmember);
            inviteButton.setTextOff(inviteLabel);
            inviteButton.setTextOn(inviteLabel);
            inviteButton.setText(inviteLabel);

            LinearLayout instructionLayout = sectionRoot.findViewById(R.id.llInviteInstructions);
            instructionLayout.setVisibility(View.VISIBLE);
            instructionLine1 = sectionRoot.findViewById(R.id.txtInviteInstructions0);
            instructionLine2 = sectionRoot.findViewById(R.id.txtInviteInstructions1);
            instructionLine3 = sectionRoot.findViewById(R.id.txtInviteInstructions2);

            instructionLine1.setText(String.format(resources.getString(R.string.member_join_instructions), resources.getString(app.isWaiting ? R.string.member_new_user : R.string.member_new_member)));

            instructionLine2.setText(String.format(resources.getString(R.string.member_join_instructions1), resources.getString(R.string.app_name)));
            instructionLine3.setText(resources.getString(R.string.member_join_instructions2c_code));

            headerText = sectionRoot.findViewById(R.id.txtGroupSectionInvitesHeader);
            headerText.setVisibility(View.VISIBLE);
            // getCompoundDrawables() returns left, top, right and bottom drawables. Index 0 is the
            // left one, and it is null when none is set.
            icon = headerText.getCompoundDrawables()[0];
            // This replaces the resource title set at the start of the constructor with the text
            // the layout actually shows.
            title = headerText.getText().toString();
            itemsGrid.invalidate();
        }

        public void refreshHeaderState() {
            // This local shadows the expanded field and is taken from detail visibility, so it can
            // differ from the field after collapse().
            boolean expanded = (detailLayout.getVisibility() == View.VISIBLE);
            group.applyHeader(headerText, expanded, null);
        }

        /**
         * Only the header is hidden. The detail view keeps whatever visibility it had.
         */
        public void collapse() {
            headerLayout.setVisibility(View.GONE);
            expanded = false;
        }

        /**
         * Visibility and the expanded flag are set before refreshHeaderState(), which reads detail
         * visibility. The links are redrawn last.
         */
        public void expand() {
            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, LinearLayout.LayoutParams.MATCH_PARENT);
            expanded = true;
            // The menu grid stays hidden while the cards section is expanded.
            menuGrid.setVisibility(cardsSection.expanded ? View.GONE : View.VISIBLE);
            host.tabPage.updateMyGroupHeader();
            refreshHeaderState();
            host.tabPage.redrawLinks();
        }

        /**
         * This keeps title in step with the text shown in the header.
         */
        public void setHeaderText(String text) {
            headerText.setText(text);
            title = text;
        }
    }

    /**
     * This is the pending section. Its views are bound the same way as in the invites section, and
     * its back, prompt and refresh buttons all start hidden.
     */
    public class PendingSection extends SectionBase {
        public int rowCount;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public GridLayout itemsGrid;
        public GridLayout menuGrid;
        public TextView headerText;

        public ToggleButton backButton;
        public ToggleButton promptButton;
        public ToggleButton refreshButton;

        public PendingSection(ViewGroup sectionRoot, final LevActivity_Main.MobilityGroup hostGroup) {
            final String logTag = String.format("%s.GroupSectionPending: ", "MemberIconsGrid");
            title = resources.getString(R.string.section_pending);
            host = hostGroup;
            int columns = app.getScreenWidth();

            headerLayout = sectionRoot.findViewById(R.id.llGroupSectionPending);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final boolean willHide = (detailLayout.getVisibility() == View.VISIBLE);
                        app.log(logTag, "pressed llGroupSectionPending" + (willHide ? " HIDE" : " SHOW"), AppController.logLevel, R.id.llGroupSectionPending);

                        if (willHide) {
                            if (app.logger.debugEnabled) {
                                app.log(logTag, "renderSectionsDefault via llGroupSectionPending HIDE", AppController.logLevel, R.id.llGroupSectionPending);
                            }
                            renderSectionsDefault();
                        } else {
                            hideSections();
                            prepareSections();
                            expand();
                        }
                    } catch (Exception e) {
                        app.logException(logTag, e, null);
                    }
                }
            });

            detailLayout = sectionRoot.findViewById(R.id.llGroupSectionPendingDetail);
            detailLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) { }
            });
            detailLayout.setVisibility(View.GONE);

            itemsGrid = sectionRoot.findViewById(R.id.gridGroupSectionPending);
            itemsGrid.setColumnCount(1);
            itemsGrid.removeAllViewsInLayout();
            itemsGrid.setVisibility(View.VISIBLE);

            menuGrid = sectionRoot.findViewById(R.id.gridGroupSectionPendingMenu);
            menuGrid.setColumnCount(columns / 104);
            menuGrid.setVisibility(View.VISIBLE);

            headerText = sectionRoot.findViewById(R.id.txtGroupSectionPendingHeader);
            headerText.setVisibility(View.VISIBLE);

            backButton = sectionRoot.findViewById(R.id.tbPendingBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(logTag, "pressed tbPendingBack", AppController.logLevel, R.id.tbPendingBack);
                    backButton.setChecked(false);
                    if (app.logger.debugEnabled) {
                        app.log(logTag, "renderSectionsDefault via tbPendingBack", AppController.logLevel, R.id.tbPendingBack);
                    }
                    renderSectionsDefault();
                }
            });
            backButton.setVisibility(View.GONE);

            promptButton = sectionRoot.findViewById(R.id.tbPendingPrompt);
            // Prompt and refresh both reload through loadGroup(true, true, false). Only refresh
            // logs the press.
            promptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptButton.setChecked(false);
                    group.loadGroup(true, true, false);
                }
            });
            promptButton.setVisibility(View.GONE);

            refreshButton = sectionRoot.findViewById(R.id.tbPendingRefresh);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(logTag, "pressed tbPendingRefresh", AppController.logLevel, R.id.tbPendingRefresh);
                    refreshButton.setChecked(false);
                    group.loadGroup(true, true, false);
                }
            });
            refreshButton.setVisibility(View.GONE);

            icon = headerText.getCompoundDrawables()[0];
            title = headerText.getText().toString();
            itemsGrid.invalidate();
        }

        public void refreshHeaderState() {
            boolean expanded = (detailLayout.getVisibility() == View.VISIBLE);
            group.applyHeader(headerText, expanded, null);
        }

        /**
         * This shows the header with its detail closed, so refreshHeaderState() sees the section
         * as collapsed.
         */
        public void showHeaderOnly() {
            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            setViewWidth(headerLayout, LinearLayout.LayoutParams.MATCH_PARENT);
            expanded = false;
            refreshHeaderState();
        }

        /**
         * Like collapse(), this hides only the header and leaves the detail visibility as it was.
         */
        public void hide() {
            headerLayout.setVisibility(View.GONE);
            expanded = false;
        }

        public void expand() {
            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, LinearLayout.LayoutParams.MATCH_PARENT);
            expanded = true;
            host.tabPage.updateMyGroupHeader();
            refreshHeaderState();
            host.tabPage.redrawLinks();
        }

        public void setHeaderText(String text) {
            headerText.setText(text);
            title = text;
        }
    }
}
