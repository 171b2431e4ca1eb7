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

import com.torrenia.mobility.trustedelderlycare.R;

import com.torrenia.mobility.levmobility.MemberGridAdapter;

public class GroupSectionRenderer {

    public static Lev_ThisApplication.AppState sharedAppState;

    public final Lev_ThisApplication app;

    public final Context context;
    public final Resources resources;

    public TabPageGroupFragment sectionAdapter;

    public final ServiceHub.ClockSource clock;

    public Lev_ThisApplication.AppState appState;
    public int columnIndex;
    public int sectionIndex;
    public int rowCount;
    public int blueCount;
    public MemberGridAdapter contentBox;
    public LinearLayout bodyLayout;
    public LinearLayout detailLayout;
    public RelativeLayout headerLayout;
    public LinearLayout headerLayout2;
    public ToggleButton toggleButton;
    public View headerView;
    public View footerView;

    public GridLayout gridLayout;

    public GroupPlacesSection alertSection;

    public PatientsSection bannersSection;

    public ContactsSection actionSection;

    public GuardiansSection allGroupsSection;
    public MapSection activityItem;
    public FavouritesSection headersSection;

    public PendingSection emojiHolder;

    public InvitesSection deviceTab;
    public MessagingSection badgesSection;


    /**
     * State shared by every section. Each starts collapsed, not hidden, not enabled, with an empty
     * title and no icon.
     */
    public static class SectionBase {

        public LevActivity_Main.TabSectionGroup host;

        public boolean expanded = false;

        public String title = "";
        public Drawable icon = null;

        public boolean hidden = false;
        public boolean enabled = false;

    }


    /**
     * This is an inner class, not static, because it reads the outer resources, app and clock. It
     * must be created through an outer instance that has these set.
     */
    public class EmailSection extends SectionBase {
        public GridLayout memberGrid;
        public RelativeLayout headerRoot;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;

        public TextView closedTitle;
        public TextView openTitle;
        public GridLayout menuGrid;
        public int sectionIndex;
        public ViewGroup parentView;
        public EmailSection(ViewGroup parentView, LevActivity_Main.TabSectionGroup host) {
            String logTag = String.format("%s.GroupSectionEmail: ", "MemberIconsGrid");

            title = resources.getString(R.string.section_email);

            this.host = host;
            this.parentView = parentView;

            int maxChildCount = app.getSmallestScreenWidthDp();

            headerLayout = parentView.findViewById(R.id.llGroupSectionEmail);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // Open or closed is read from detailLayout's visibility, not from
                        // expanded. When open, it falls back to the default sections. When closed,
                        // the sections are reset first and this one is expanded last.
                        boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
                        app.logDebug(logTag, "pressed llGroupSectionEmail".concat(isVisible ? " HIDE" : " SHOW"),
                                ServiceHub.AppController.UI_EVENT, R.id.llGroupSectionEmail);
                        if (isVisible) {
                            if(app.settings.verboseLogging) {
                                app.logDebug(logTag, "renderSectionsDefault via llGroupSectionEmail HIDE",
                                        ServiceHub.AppController.UI_EVENT, R.id.llGroupSectionEmail);
                            }
                            refreshSections();
                        } else {
                            showDefaultSections();
                            hideAllSections();
                            expandEmail();
                        }
                    } catch (Exception e) {
                        app.logError(logTag, e, null);
                    }
                }
            });
            detailLayout = parentView.findViewById(R.id.llGroupSectionEmailDetail);
            // Setting a listener makes the detail layout clickable, so taps on it are consumed
            // here and do nothing.
            detailLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            detailLayout.setVisibility(View.GONE);

            memberGrid = parentView.findViewById(R.id.gridGroupSectionEmail);
            // Members are listed in one column. removeAllViewsInLayout clears old children without
            // requesting a layout, and the invalidate at the end of the constructor redraws the
            // grid.
            memberGrid.setColumnCount(1);
            memberGrid.removeAllViewsInLayout();
            memberGrid.setVisibility(View.VISIBLE);

            menuGrid = parentView.findViewById(R.id.gridGroupSectionEmailMenu);
            // The column count is the smallest screen width in dp divided by 104, rounded down.
            // For example, 360 dp gives 3 columns and 600 dp gives 5.
            menuGrid.setColumnCount(maxChildCount/104);
            menuGrid.setVisibility(View.GONE);

            headerRoot = parentView.findViewById(R.id.rlGroupSectionEmailHeaderClosed);
            headerRoot.setVisibility(View.VISIBLE);

            closedTitle = parentView.findViewById(R.id.txtGroupSectionEmailHeaderClosed);
            closedTitle.setVisibility(View.VISIBLE);

            openTitle = parentView.findViewById(R.id.txtGroupSectionEmailHeaderOpen);
            openTitle.setVisibility(View.GONE);

            // Index 0 is the left compound drawable, so icon is null if the view sets none. title
            // is overwritten here with the view's text, replacing the string resource set above.
            icon = openTitle.getCompoundDrawables()[0];
            title = openTitle.getText().toString();
            memberGrid.invalidate();
        }

        public void expandEmail() {
            // expired group data falls back to the default sections
            if (host.groupRow.validUntil < clock.now()){
                refreshSections();
                return;
            }
            // Reached only when validUntil is not before now, so equal times count as valid. The
            // early return leaves expanded unchanged.
            prepareExpansion();

            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT);
            setViewHeight(headerLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
            // expanded is set only after the views are visible. The tab page is then told and laid
            // out again.
            expanded = true;

            host.tabPage.setSectionExpanded(true);
            host.tabPage.refreshLayout();

            // detailLayout was just made visible, so this always takes the hide branch and removes
            // every header view.
            toggleEmailHeader();
        }

        /**
         * This only matches the header to detailLayout's visibility. openTitle stays hidden in
         * both branches.
         */
        public void toggleEmailHeader() {
            boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
            if (isVisible) {
                closedTitle.setVisibility(View.GONE);
                headerRoot.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);

            } else {
                openTitle.setVisibility(View.GONE);

                closedTitle.setVisibility(View.VISIBLE);
                headerRoot.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Keeps both title views and title in step.
         */
        public void setEmailTitle(String titleText) {
            openTitle.setText(titleText);
            closedTitle.setText(titleText);
            title = titleText;
        }

    }

    /**
     * Same structure and behaviour as EmailSection, bound to the Phones views and strings.
     */
    public class PhonesSection extends SectionBase {
        public GridLayout memberGrid;
        public RelativeLayout headerRoot;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;

        public TextView closedTitle;
        public TextView openTitle;
        public GridLayout menuGrid;
        public int sectionIndex;
        public ViewGroup parentView;
        public PhonesSection(ViewGroup parentView, LevActivity_Main.TabSectionGroup host) {
            String logTag = String.format("%s.GroupSectionPhones: ", "MemberIconsGrid");

            title = resources.getString(R.string.section_phones);

            this.host = host;
            this.parentView = parentView;

            int maxChildCount = app.getSmallestScreenWidthDp();

            headerLayout = parentView.findViewById(R.id.llGroupSectionPhones);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
                        app.logDebug(logTag, "pressed llGroupSectionPhones".concat(isVisible ? " HIDE" : " SHOW"),
                                ServiceHub.AppController.UI_EVENT, R.id.llGroupSectionPhones);
                        if (isVisible) {
                            if(app.settings.verboseLogging) {
                                app.logDebug(logTag, "renderSectionsDefault via llGroupSectionPhones HIDE",
                                        ServiceHub.AppController.UI_EVENT, R.id.llGroupSectionPhones);
                            }
                            refreshSections();
                        } else {
                            showDefaultSections();
                            hideAllSections();
                            expandPhones();
                        }
                    } catch (Exception e) {
                        app.logError(logTag, e, null);
                    }
                }
            });
            detailLayout = parentView.findViewById(R.id.llGroupSectionPhonesDetail);
            detailLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            detailLayout.setVisibility(View.GONE);

            memberGrid = parentView.findViewById(R.id.gridGroupSectionPhones);
            memberGrid.setColumnCount(1);
            memberGrid.removeAllViewsInLayout();
            memberGrid.setVisibility(View.VISIBLE);

            menuGrid = parentView.findViewById(R.id.gridGroupSectionPhonesMenu);
            menuGrid.setColumnCount(maxChildCount/104);
            menuGrid.setVisibility(View.GONE);

            headerRoot = parentView.findViewById(R.id.rlGroupSectionPhonesHeaderClosed);
            headerRoot.setVisibility(View.VISIBLE);

            closedTitle = parentView.findViewById(R.id.txtGroupSectionPhonesHeaderClosed);
            closedTitle.setVisibility(View.VISIBLE);

            openTitle = parentView.findViewById(R.id.txtGroupSectionPhonesHeaderOpen);
            openTitle.setVisibility(View.GONE);

            icon = openTitle.getCompoundDrawables()[0];
            title = openTitle.getText().toString();
            memberGrid.invalidate();
        }

        public void expandPhones() {
            // expired group data falls back to the default sections
            if (host.groupRow.validUntil < clock.now()){
                refreshSections();
                return;
            }
            prepareExpansion();

            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT);
            setViewHeight(headerLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
            expanded = true;

            host.tabPage.setSectionExpanded(true);
            host.tabPage.refreshLayout();

            togglePhonesHeader();
        }

        public void togglePhonesHeader() {
            boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
            if (isVisible) {
                closedTitle.setVisibility(View.GONE);
                headerRoot.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            } else {
                openTitle.setVisibility(View.GONE);

                closedTitle.setVisibility(View.VISIBLE);
                headerRoot.setVisibility(View.VISIBLE);

            }
        }
        public void setPhonesTitle(String titleText) {
            openTitle.setText(titleText);
            closedTitle.setText(titleText);
            title = titleText;
        }
    }

    /**
     * Built like EmailSection but on the Web views. Its menu grid is shown from the start, and
     * back, add-member and sort buttons are added to it.
     */
    public class GuardiansSection extends SectionBase {

        public GridLayout memberGrid;
        public GridLayout menuGrid;
        public RelativeLayout headerRoot;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public ToggleButton sortToggle;
        public ToggleButton addMemberToggle;
        public ToggleButton backToggle;
        public TextView closedTitle;
        public TextView openTitle;
        public int sectionIndex;
        public ViewGroup parentView;

        public GuardiansSection(ViewGroup parentView, LevActivity_Main.TabSectionGroup host) {
            String logTag = String.format("%s.GroupSectionWeb: ", "MemberIconsGrid");

            title = resources.getString(R.string.section_web);

            this.host = host;
            this.parentView = parentView;

            int maxChildCount = app.getSmallestScreenWidthDp();

            headerLayout = parentView.findViewById(R.id.llGroupSectionWeb);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
                        app.logDebug(logTag, "pressed llGroupSectionWeb".concat(isVisible ? " HIDE" : " SHOW"),
                                ServiceHub.AppController.UI_EVENT, R.id.llGroupSectionWeb);
                        if (isVisible) {
                            if(app.settings.verboseLogging) {
                                app.logDebug(logTag, "renderSectionsDefault via llGroupSectionWeb HIDE",
                                        ServiceHub.AppController.UI_EVENT, R.id.llGroupSectionWeb);
                            }
                            refreshSections();
                        } else {
                            showDefaultSections();
                            hideAllSections();
                            expandWeb();
                        }
                    } catch (Exception e) {
                        app.logError(logTag, e, null);
                    }
                }
            });
            detailLayout = parentView.findViewById(R.id.llGroupSectionWebDetail);
            detailLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            detailLayout.setVisibility(View.GONE);

            memberGrid = parentView.findViewById(R.id.gridGroupSectionWeb);
            memberGrid.setColumnCount(1);
            memberGrid.removeAllViewsInLayout();
            memberGrid.setVisibility(View.VISIBLE);

            menuGrid = parentView.findViewById(R.id.gridGroupSectionWebMenu);
            menuGrid.setColumnCount(maxChildCount/104);
            menuGrid.setVisibility(View.VISIBLE);

            headerRoot = parentView.findViewById(R.id.rlGroupSectionWebHeaderClosed);
            headerRoot.setVisibility(View.VISIBLE);

            closedTitle = parentView.findViewById(R.id.txtGroupSectionWebHeaderClosed);
            closedTitle.setVisibility(View.VISIBLE);

            openTitle = parentView.findViewById(R.id.txtGroupSectionWebHeaderOpen);
            openTitle.setVisibility(View.GONE);

            icon = openTitle.getCompoundDrawables()[0];
            title = openTitle.getText().toString();
            memberGrid.invalidate();

            backToggle = parentView.findViewById(R.id.tbWebBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    app.logDebug(logTag, "pressed tbWebBack" , ServiceHub.AppController.UI_EVENT, R.id.tbWebBack);
                    backToggle.setChecked(false);
                    if (expanded) {
                        refreshSections();
                    }
                }
            });


            addMemberToggle = parentView.findViewById(R.id.tbWebAddMember);
            // The add-member button is shown only to the group owner outside restricted mode. Only
            // then is it added to the menu grid below.
            addMemberToggle.setVisibility((host.isOwner && !app.restrictedMode) ? View.VISIBLE : View.GONE);
            addMemberToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logDebug(logTag, "pressed tbWebAddMember" , ServiceHub.AppController.UI_EVENT, R.id.tbWebAddMember);
                    // A ToggleButton flips its checked state on every click. Resetting it keeps
                    // the button unchecked, so it acts as a plain button.
                    addMemberToggle.setChecked(false);
                    DataStore.Inventory inv = app.database.inventory;
                    Lev_ThisApplication.AppState dstState = appState;
                    DataStore.Inventory.MemberRecord memberRow = inv.findMember(sectionAdapter.groupInfo.id);
                    Lev_ThisApplication.AppState srcState = toSensorState(memberRow);

                    new EditMemberDialog(sectionAdapter, srcState, 3);
                }
            });

            // sortToggle's visibility is not set here, so the layout's value decides whether it
            // joins the menu.
            sortToggle = parentView.findViewById(R.id.tbWebSort);
            sortToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logDebug(logTag, "pressed tbWebSort" , ServiceHub.AppController.UI_EVENT, R.id.tbWebSort);
                    sortToggle.setChecked(false);
                    new SortDialog(sectionAdapter, null, null, null, app.mainActivity, true);
                }
            });

            // addView throws if a view already has a parent. Each toggle must therefore sit inside
            // menuGrid in the layout and be detached by this call before it is re-added. Buttons
            // appear in the grid in the order below: back, add member, sort. Visibility is read
            // only once, here, so later visibility changes do not add or remove buttons.
            menuGrid.removeAllViews();

            if (backToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(backToggle);
            }


            if (addMemberToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(addMemberToggle);
            }

            if (sortToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(sortToggle);
            }

        }
        public void expandWeb() {
            // expired group data falls back to the default sections
            if (host.groupRow.validUntil < clock.now()){
                refreshSections();
                return;
            }
            prepareExpansion();

            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT);
            setViewHeight(headerLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
            expanded = true;

            host.tabPage.setSectionExpanded(true);
            host.tabPage.refreshLayout();

            toggleWebHeader();
        }

        public void toggleWebHeader() {
            boolean isVisible = (detailLayout.getVisibility() == View.VISIBLE);
            if (isVisible) {
                closedTitle.setVisibility(View.GONE);
                headerRoot.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            } else {
                openTitle.setVisibility(View.GONE);

                closedTitle.setVisibility(View.VISIBLE);
                headerRoot.setVisibility(View.VISIBLE);

            }
        }
        public void setWebTitle(String titleText) {
            openTitle.setText(titleText);
            closedTitle.setText(titleText);
            title = titleText;
        }
    }

    public class GroupPlacesSection extends SectionBase {
        public ToggleButton toggleSilent;
        public GridLayout gridFirst;
        public LinearLayout detailLayout;
        public RelativeLayout closedHeader;

        public TextView closedTitle;
        public TextView openTitle;
        public LinearLayout headerLayout;
        public LinearLayout emptyLayout;
        /**
         * The selected place, or null when none. renderMenuButtons shows the edit and timed
         * buttons only when it is set.
         */
        public DataStore.PlaceTable.PlaceRow selectedItem;
        public GridLayout actionGrid;
        public GridLayout gridSecond;
        public ToggleButton primaryToggle;
        public ToggleButton gotoText;
        public ToggleButton gotoButton;
        public ToggleButton gotoEmptyButton;
        public ToggleButton toggleTimed;
        public TextView gotoLabel;
        public TextView mapMembersToggle;
        public ToggleButton editPlaceButton;
        public ToggleButton addToggle;
        /**
         * Id of the place to select, kept so refreshSelection can reapply it. It is null until
         * selectPlace is called.
         */
        public Long endTime;
        public boolean canGotoPlace;

        public void renderMenuButtons() {
            String logTAG = String.format("%s.GroupSectionPlaces(%s).renderMenuButtons: ", "MemberIconsGrid", sectionAdapter.groupInfo.name);
            DataStore.GroupTable.GroupRow patient = host.memberRow;
            // Without a member row nothing is rendered, and the views keep their previous state.
            if (patient == null) {
                return;
            }
            // A null gotoId is written back as 0 on the shared row, so the comparison below never
            // unboxes null. Any value of 0 or below is treated as no goto.
            if (patient.gotoId == null) {
                patient.gotoId = 0L;
            }

            String eta_text = "";
            DataStore.PlaceTable.PlaceRow selectedRow = null;

            if (host.memberRow.gotoId > 0) {
                StringBuilder eta_text_sb = new StringBuilder();
                // eta_text first holds a log tag, used only if formatting fails. On success it is
                // replaced by the name and ETA text; on failure, by the bad-goto message.
                eta_text = String.format("%s.toStringGoto: ", "MemberIconsGrid");
                try {
                    eta_text_sb.append(String.format("%s", patient.gotoName));
                    if (patient.gotoEta != null) {
                        eta_text_sb.append("\n").append(resources.getString(R.string.goto_eta)).append(" ").append(app.formatEtaText(resources,  patient.gotoEta, "\n"));
                    }
                    eta_text = eta_text_sb.toString();
                } catch (Exception e) {
                    app.logError(eta_text, e, null);
                    eta_text = resources.getString(R.string.goto_bad_goto);
                }

                // The toggle shows the goto label, then the place name, then the ETA label and
                // formatted ETA on further lines when gotoEta is set.
                String toggleText = String.format("%s\n%s", resources.getString(R.string.places_menu_goto), eta_text);

                app.setToggleText(gotoText, toggleText);
                gotoText.setVisibility(View.VISIBLE);
                gotoEmptyButton.setVisibility(View.GONE);
                // gotoButton is hidden only in this branch. When no goto is set, its visibility is
                // left as it was.
                gotoButton.setVisibility(View.GONE);

            } else {
                gotoText.setVisibility(View.GONE);
                gotoEmptyButton.setVisibility(View.GONE);

            }

            if (selectedItem != null) {
                selectedRow = selectedItem;
                editPlaceButton.setVisibility(View.VISIBLE);
                toggleTimed.setVisibility(View.VISIBLE);
                addToggle.setVisibility(View.VISIBLE);
                gotoLabel.setVisibility(View.VISIBLE);

                actionGrid.setVisibility(View.VISIBLE);
                gridFirst.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                gridSecond.setVisibility(View.GONE);

                primaryToggle.setTextOn(selectedRow.name);
                primaryToggle.setText(selectedRow.name);
                app.formatHeaderContent(primaryToggle, selectedRow.icon);
                primaryToggle.setChecked(true);
                host.tabPage.applyToggleColor(primaryToggle, app.colorHelper.highlightColor);
            } else {
                editPlaceButton.setVisibility(View.GONE);
                toggleTimed.setVisibility(View.GONE);
                addToggle.setVisibility(View.VISIBLE);
                gotoLabel.setVisibility(View.VISIBLE);
                gridFirst.setVisibility(View.VISIBLE);
                // With no places in the grid, the label asks the user to add some. Otherwise it
                // asks them to select one, worded for going to it when canGotoPlace is set.
                if (gridFirst.getChildCount() <= 0) {
                    gotoLabel.setText(resources.getString(R.string.places_add_some_places));
                } else if (canGotoPlace){
                    gotoLabel.setText(resources.getString(R.string.places_select_place_goto));
                } else {
                    gotoLabel.setText(resources.getString(R.string.places_select_place));
                }
                mapMembersToggle.setVisibility(View.GONE);

                actionGrid.setVisibility(View.VISIBLE);

                emptyLayout.setVisibility(View.GONE);

                gridSecond.setVisibility(View.GONE);

                primaryToggle.setChecked(false);

            }
            // The tag is the selected place, or null when nothing is selected, so it always
            // reflects the current selection.
            primaryToggle.setTag(selectedRow);

        }
        /**
         * Reapplies the last selected id without clicking any toggle.
         */
        public void refreshSelection() {
            selectPlace(endTime, false);
        }

        public void selectPlace(Long timeUUID, boolean clickIt) {
            int childCount = gridFirst.getChildCount();
            endTime = timeUUID;
            selectedItem = null;
            for(int ii=0; ii < childCount; ii++) {
                // Each child of gridFirst must be a LinearLayout tagged with its ToggleButton, and
                // that toggle must be tagged with its PlaceRow. Any other child shape throws
                // ClassCastException.
                ToggleButton toggle = (ToggleButton) ((LinearLayout)gridFirst.getChildAt(ii)).getTag();
                DataStore.PlaceTable.PlaceRow theRow = (DataStore.PlaceTable.PlaceRow)toggle.getTag();
                // endTime must be non-null whenever the grid has children, or longValue() throws.
                // refreshSelection passes the stored value back in, so it has the same rule. The
                // loop does not stop at a match, so with duplicate ids the last match is the one
                // kept.
                if (endTime.longValue() == theRow.id.longValue()) {
                    // With clickIt, the matching toggle is clicked instead, and selectedItem is
                    // not set in this method.
                    if (clickIt) {
                        toggle.performClick();
                    } else {
                        selectedItem = theRow;
                    }
                }
                toggle.invalidate();
            }

            // The menu is rebuilt from the new selection, including when no id matched and
            // selectedItem is null.
            renderMenuButtons();

        }
        /**
         * Returns true when the back press collapsed this section, and false so the caller can
         * handle it.
         */
        public boolean handleBack() {
            if (expanded) {
                refreshSections();
                return true;
            }
            return false;
        }

        public void toggleHeader() {
            boolean isVisible =  (detailLayout.getVisibility() == View.VISIBLE);
            if (isVisible) {
                closedTitle.setVisibility(View.GONE);
                closedHeader.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            } else {
                openTitle.setVisibility(View.GONE);
                closedTitle.setVisibility(View.VISIBLE);
                closedHeader.setVisibility(View.VISIBLE);
            }

        }

        public void setHeaderTitle(String titleText) {
            openTitle.setText(titleText);
            closedTitle.setText(titleText);
            title = titleText;
        }

    }

}
