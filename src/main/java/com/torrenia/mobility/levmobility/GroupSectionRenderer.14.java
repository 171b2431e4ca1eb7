package com.torrenia.mobility.levmobility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import app.database.DateUtils;
import app.helpers.LogoVersionView;
import com.torrenia.mobility.trustedelderlycare.R;

// Renders the group sections; the nested section classes expand, collapse and show the
// blank group section.
public class GroupSectionRenderer {

    public final Lev_ThisApplication app;

    public final DateUtils clock;
    public final Resources resources;
    public GroupInfo sectionAdapter;

    public LinearLayout bodyLayout;
    public LogoVersionView contentBox;
    public static Lev_ThisApplication.AppState sharedState;
    public Lev_ThisApplication.AppState appState;

    public int blueCount, rowCount, sectionIndex, columnIndex;

    // ============================================================
    // Base section class
    // ============================================================
    public static class SectionBase {
        public boolean expanded = false;
        public LevActivity_Main.MobilityGroup host;
        public String title;
        public Drawable icon;
        public boolean hidden;
        public boolean enabled;

        public SectionBase() {
            this.title = "";
            this.icon = null;
            this.hidden = false;
            this.enabled = false;
        }
    }

    // ============================================================
    // Blank section
    // ============================================================
    public class BlankGroupSection extends SectionBase {
        public ViewGroup group;
        public LinearLayout headerView;
        public LinearLayout detailView;
        public TextView closedTitleView;
        public TextView openTitleView;
        public RelativeLayout closedHeaderView;

        public BlankGroupSection(ViewGroup parent, LevActivity_Main.MobilityGroup mobilityGroup) {
            super();
            final String TAG = String.format("%s.GroupSectionBlank: ", "MemberIconsGrid");
            this.title = "";
            this.host = mobilityGroup;
            this.group = parent;

            headerView = parent.findViewById(R.id.llGroupSectionBlank);
            headerView.setVisibility(View.GONE);
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // detailView is assigned later in the constructor, but it is read only at
                        // click time, after construction has finished. While the detail is hidden,
                        // a tap does nothing.
                        if (detailView.getVisibility() == View.VISIBLE) {
                            refreshSections();
                        }
                    } catch (Exception ex) {
                        app.logError(TAG, ex, null);
                    }
                }
            });
            headerView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // A long press runs the same path as a tap. Returning true consumes the press
                    // so it is handled once.
                    headerView.performClick();
                    return true;
                }
            });

            detailView = parent.findViewById(R.id.llGroupSectionBlankDetail);
            // Swallows clicks so they do not reach the header
            detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                }
            });
            detailView.setVisibility(View.GONE);

            closedHeaderView = parent.findViewById(R.id.rlGroupSectionBlankHeaderClosed);
            closedHeaderView.setVisibility(View.VISIBLE);
            closedTitleView = parent.findViewById(R.id.txtGroupSectionBlankHeaderClosed);
            closedTitleView.setVisibility(View.VISIBLE);
            openTitleView = parent.findViewById(R.id.txtGroupSectionBlankHeaderOpen);
            openTitleView.setVisibility(View.GONE);
            // Index 0 of getCompoundDrawables() is the left drawable, which is null if none is
            // set. Icon and title are read from the open title even though that view starts
            // hidden.
            this.icon = openTitleView.getCompoundDrawables()[0];
            this.title = openTitleView.getText().toString();

        }

        public void toggleVisibility() {
            // This only syncs the header views to the detail's current visibility; it never shows
            // or hides detailView itself. The open title stays GONE in both branches.
            boolean visible = (detailView.getVisibility() == View.VISIBLE);
            if (visible) {
                closedTitleView.setVisibility(View.GONE);
                closedHeaderView.setVisibility(View.GONE);
                openTitleView.setVisibility(View.GONE);
            } else {
                openTitleView.setVisibility(View.GONE);
                closedTitleView.setVisibility(View.VISIBLE);
                closedHeaderView.setVisibility(View.VISIBLE);
            }
        }
    }

    // ============================================================
    // ExpandableGridSection
    // ============================================================
    public class ExpandableGridSection extends SectionBase {
        public LinearLayout headerLayout;
        public GridLayout gridLayout;
        public LinearLayout bodyLayout;

        public ToggleButton addMemberButton;
        public ToggleButton selectToggle;
        public ToggleButton checkToggle;

        public TextView headerClosedText;
        public TextView headerOpenText;
        public RelativeLayout closedHeader;

        public void expand() {
            // updateVisibility() reads bodyLayout, so it must run after the body is made VISIBLE,
            // or the closed header would stay shown.
            prepareExpansion();
            headerLayout.setVisibility(View.VISIBLE);
            bodyLayout.setVisibility(View.VISIBLE);
            // MATCH_PARENT and WRAP_CONTENT are ViewGroup.LayoutParams constants, so it does not
            // matter which subclass names them.
            setViewWidth(headerLayout, LinearLayout.LayoutParams.MATCH_PARENT);
            setViewHeight(headerLayout, GridLayout.LayoutParams.WRAP_CONTENT);
            // expanded is set before the tab header update, so that update sees the section as
            // open.
            expanded = true;

            host.tabPage.updateMyGroupHeader();
            updateVisibility();
        }

        /**
         * Returns true only when an expanded section was handed to refreshSections(). False means
         * nothing was done.
         */
        public boolean tryCollapse() {
            if (this.expanded) {
                refreshSections();
                return true;
            } else {
                return false;
            }
        }

        public void updateVisibility() {
            // When the body is open, every header view is hidden. When it is closed, the closed
            // title and its header are shown.
            boolean isOpen = (bodyLayout.getVisibility() == View.VISIBLE);
            if (isOpen) {
                headerClosedText.setVisibility(View.GONE);
                closedHeader.setVisibility(View.GONE);
                headerOpenText.setVisibility(View.GONE);
            } else {
                headerOpenText.setVisibility(View.GONE);
                headerClosedText.setVisibility(View.VISIBLE);
                closedHeader.setVisibility(View.VISIBLE);
            }
        }


    }

}
