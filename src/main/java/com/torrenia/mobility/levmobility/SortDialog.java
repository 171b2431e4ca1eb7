/*
 * Builds and shows a dialog for one group page that sets its view mode (four layouts), how
 * timestamps are shown (relative or absolute) and its member sort order; in sort mode only the
 * sort section and sort title are shown. The constructor reads group state and calls showDialog,
 * which inflates the layout, wires every button and ends by painting the four sort toggles through
 * changeSortCategory(-1). Sort buttons rewrite the group's comma-separated five-key sort string
 * through changeSortCategory, which draws each key with renderSortToggleButton and stores it in
 * that toggle's tag; the new string is rebuilt from those tags. The changed flag links a sort edit
 * to closeDialog, which refreshes the header only when the flag is set.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.StyleHelper;

import com.torrenia.mobility.trustedelderlycare.R;
import androidx.core.content.res.ResourcesCompat;

/**
 * One instance serves one dialog; the public view fields stay null until showDialog fills them.
 */
public class SortDialog {
    public TabPageGroupFragment group;
    /**
     * Colour value passed to StyleHelper.styleDialog; it is assigned only when the app has a main
     * activity, otherwise it stays null.
     */
    public Long groupId;
    public LevActivity_Main.MobilityGroup mobilityGroup;
    /**
     * When true the dialog uses the sort title and hides the view mode, time mode and sort label
     * rows.
     */
    public boolean sortMode;
    public final LocaleActivity activity;
    /**
     * Set by changeSortCategory each time it writes a new sort order; closeDialog reads it to
     * decide whether to click the header toggle.
     */
    public boolean changed = false;
    /**
     * cat1Toggle to cat4Toggle hold the first four sort keys in their tags, and changeSortCategory
     * reads those tags back to build the saved order.
     */
    public ToggleButton showAgoToggle,showAbsToggle,cat1Toggle,cat2Toggle,cat3Toggle,cat4Toggle,
            shortSuperWideToggle, shortToggle, normalToggle, wideToggle;
    public RelativeLayout shortSuperWideLayout, shortLayout, normalLayout, wideLayout;
    public LevAlertDialog alertDialog;

    public Context context;
    public Resources resources;
    public final Lev_ThisApplication app;
    public final DateUtils dateUtils;



    /**
     * Builds and shows the dialog at once, so the dialog exists as soon as the constructor returns
     * unless building it fails.
     */
    public SortDialog(TabPageGroupFragment grp, Runnable r1, Runnable r2, Runnable r3,
                      LocaleActivity activity, boolean sortMode) {
        // Context and resources come from LocaleHelper.appContext; showDialog reads them again
        // before it loads any strings.
        this.context = LocaleHelper.appContext;
        this.resources = context.getResources();
        this.app = (Lev_ThisApplication) context.getApplicationContext();
        this.dateUtils = app.dateUtils;


        String DEBUG_TAG = "Dialog_Style" + ".NEW: ";
        this.activity = activity;
        this.group = grp;
        // grp is dereferenced here, so callers must pass a non-null group.
        this.mobilityGroup = grp.groupInfo;
        this.sortMode = sortMode;
        LevActivity_Main la = app.mainActivity;
        // The main activity state is refreshed before the theme colour is read; the default hue is
        // used only if group is null.
        if (la != null) {
            la.refreshState();
            groupId = group==null ? Long.valueOf(app.colorHelper.hslDefaultHue) : group.themeColour;
        }
        // A failure while building the dialog is logged, not thrown, so the constructor still
        // returns even when no dialog appears.
        try {
            showDialog();
        } catch (Exception e) {
            app.logException(DEBUG_TAG, e,null);
        }
    }

    /**
     * Paints one sort toggle for a key such as "MemberLabel ASC". The right drawable is the
     * ascending arrow when the key ends in "ASC" and the descending arrow otherwise, and the key's
     * prefix picks the label, top icon and tag. A null or empty key leaves the button untouched,
     * and a key with none of the four prefixes gets only the arrow and keeps its old tag. Errors
     * are logged, not thrown.
     */
    public void renderSortToggleButton(ToggleButton tb, String sortKey) {
        String DEBUG_TAG = String.format("%s.renderSortToggleButton(): ", "Dialog_Style");
        if ((sortKey == null) || (sortKey.length() == 0)) return;

        try {
            // "DESC" ends in "ESC", so only ascending keys match; "Sys01HBTimeStamp_ms DESC" gives
            // isASC false.
            boolean isASC = sortKey.endsWith("ASC");
            Drawable up24 = ResourcesCompat.getDrawable(resources, (isASC ? R.drawable.sort_asc_24 : R.drawable.sort_desc_24) , null);
            group.setRightDrawable(tb, up24);
            if (sortKey.startsWith("Sys01HBTimeStamp_ms")) {
                // The whole key, direction included, goes into the tag; changeSortCategory joins
                // these tags into the new sort string.
                tb.setTag(sortKey);
                tb.setTextOff(resources.getString(R.string.help_data_age));
                tb.setTextOn(resources.getString(R.string.help_data_age));
                tb.setText(resources.getString(R.string.help_data_age));

                group.setTopDrawable(tb, ResourcesCompat.getDrawable(resources, R.drawable.member_refresh_24, null));

            } else if (sortKey.startsWith("MemberLabel")) {
                tb.setTag(sortKey);
                tb.setTextOff(resources.getString(R.string.editmember_label_name));
                tb.setTextOn(resources.getString(R.string.editmember_label_name));
                tb.setText(resources.getString(R.string.editmember_label_name));
                group.setTopDrawable(tb, ResourcesCompat.getDrawable(resources, R.drawable.members_24, null));
            } else if (sortKey.startsWith("Distance_km")) {
                tb.setTag(sortKey);
                tb.setTextOff(resources.getString(R.string.member_detail_location_distance));
                tb.setTextOn(resources.getString(R.string.member_detail_location_distance));
                tb.setText(resources.getString(R.string.member_detail_location_distance));
                group.setTopDrawable(tb, ResourcesCompat.getDrawable(resources, R.drawable.ruler_24, null));
            } else if (sortKey.startsWith("PlaceLabel")) {
                tb.setTag(sortKey);
                tb.setTextOff(resources.getString(R.string.place));
                tb.setTextOn(resources.getString(R.string.place));
                tb.setText(resources.getString(R.string.place));
                group.setTopDrawable(tb, ResourcesCompat.getDrawable(resources, R.drawable.map_geofence_24, null));
            }
        } catch (Exception e) {
            app.logException(DEBUG_TAG, e,null);
        }
    }

    /**
     * Needs group and mobilityGroup already set, since it reads group state throughout; its last
     * step paints the sort toggles from the group's current sort string.
     */
    public final void showDialog() {
        String DEBUG_TAG = "Dialog_Style" + ".showDialog: ";

        context = LocaleHelper.appContext;
        resources = context.getResources();
        String title = resources.getString(sortMode?R.string.dialog_style_sort:R.string.dialog_style_title);


        alertDialog = new LevAlertDialog(activity, R.layout.dialog_style);
        View v = alertDialog.contentView;
        // The builder title is cleared because the layout has its own title row, tvTitleText.
        alertDialog.builder.P.mTitle = null;
        alertDialog.builder.P.mView = v;
        // None of the three buttons has text, and all of them go through closeDialog, so any of
        // them applies the pending header refresh.
        alertDialog.builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeDialog();
            }
        });
        alertDialog.builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeDialog();
            }
        });
        alertDialog.builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeDialog();
            }
        });
        // Styling and the neutral button icon are applied only after the dialog has been created
        // and shown here.
        alertDialog.dialog = alertDialog.builder.create();
        alertDialog.show();
        LinearLayout llStyle = v.findViewById(R.id.llStyle);

        StyleHelper.styleDialog(groupId, alertDialog);
        group.setTopDrawable(alertDialog.neutralButton, app.colorHelper.menuThinDrawable);

        //---title row that can be tapped to close the dialog
        TextView llTitle = v.findViewById(R.id.tvTitleText);
        llTitle.setText(title);

        // Tapping the title row dismisses the dialog directly and skips closeDialog, so no header
        // refresh runs even after a sort change.
        v.findViewById(R.id.llTitleRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        //---if this is the "sort by" menu, hide the view and time mode items
        v.findViewById(R.id.llViewMode).setVisibility(sortMode ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.llTimeMode).setVisibility(sortMode ? View.GONE : View.VISIBLE);

        // The sort section shows only when numSorts is at least 5; for a group that is not dirty
        // with colour2 = 2 and colour3 = 2 the sum is 4 and it is hidden, while a dirty group uses
        // colour4 alone.
        int numSorts = (group.isDirty ? mobilityGroup.colour4 : (mobilityGroup.colour2 + mobilityGroup.colour3));
        v.findViewById(R.id.llSortMode).setVisibility((numSorts < 5 ? View.GONE : View.VISIBLE));

        // The show-all section is always hidden in this dialog.
        v.findViewById(R.id.llShowAllMode).setVisibility(View.GONE);

        TextView txtSortLabel = v.findViewById(R.id.txtSortLabel);
        txtSortLabel.setVisibility(sortMode ? View.GONE : View.VISIBLE);


        shortSuperWideLayout = v.findViewById(R.id.rlIcoSelectShortSuperWide);
        shortLayout = v.findViewById(R.id.rlIcoSelectShort);
        normalLayout = v.findViewById(R.id.rlIcoSelectNormal);
        wideLayout = v.findViewById(R.id.rlIcoSelectWide);
        shortSuperWideToggle = v.findViewById(R.id.tbIcoSelectShortSuperWide);
        shortToggle = v.findViewById(R.id.tbIcoSelectShort);
        normalToggle = v.findViewById(R.id.tbIcoSelectNormal);
        wideToggle = v.findViewById(R.id.tbIcoSelectWide);
        // The view-mode toggles show only icons, so all three text states are blanked.
        shortSuperWideToggle.setTextOff("");
        shortToggle.setTextOff("");
        normalToggle.setTextOff("");
        wideToggle.setTextOff("");
        shortSuperWideToggle.setTextOn("");
        shortToggle.setTextOn("");
        normalToggle.setTextOn("");
        wideToggle.setTextOn("");
        shortSuperWideToggle.setText("");
        shortToggle.setText("");
        normalToggle.setText("");
        wideToggle.setText("");


        // Each view-mode toggle passes its mode code (short super wide 0, short 1, normal 3, wide
        // 2) to applyGroupViewMode. The page is redrawn only when that call returns true, and the
        // dialog is dismissed either way.
        shortSuperWideToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LevActivity_Main la = app.mainActivity;
                if (la.applyGroupViewMode(group, 0)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                alertDialog.dismiss();
            }
        });
        shortToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LevActivity_Main la = app.mainActivity;
                if (la.applyGroupViewMode(group, 1)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                alertDialog.dismiss();
            }
        });
        normalToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LevActivity_Main la = app.mainActivity;
                if (la.applyGroupViewMode(group, 3)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                alertDialog.dismiss();
            }
        });
        wideToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LevActivity_Main la = app.mainActivity;
                if (la.applyGroupViewMode(group, 2)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                alertDialog.dismiss();
            }
        });
        // The surrounding layouts repeat the toggle handlers with the same codes, so a tap
        // anywhere in a cell acts the same.
        shortSuperWideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LevActivity_Main la = app.mainActivity;
                if (la.applyGroupViewMode(group, 0)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                alertDialog.dismiss();
            }
        });
        shortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LevActivity_Main la = app.mainActivity;
                if (la.applyGroupViewMode(group, 1)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                alertDialog.dismiss();
            }
        });
        normalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LevActivity_Main la = app.mainActivity;
                if (la.applyGroupViewMode(group, 3)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                alertDialog.dismiss();
            }
        });
        wideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LevActivity_Main la = app.mainActivity;
                if (la.applyGroupViewMode(group, 2)) {
                    group.syncAndRedrawThisGroupPage(true, false, false);
                }
                alertDialog.dismiss();
            }
        });
        // All four are cleared, then exactly one is checked: normal when active2 is false, wide
        // when active2 is true and showPlaces false, otherwise short super wide if headerEnabled
        // is set, else short.
        shortSuperWideToggle.setChecked(false);
        shortToggle.setChecked(false);
        normalToggle.setChecked(false);
        wideToggle.setChecked(false);
        (group.active2 ? (group.showPlaces ? (group.headerEnabled ? shortSuperWideToggle : shortToggle) : wideToggle) : normalToggle).setChecked(true);

        showAgoToggle = v.findViewById(R.id.tbShowAgoTimestamps);
        // Relative timestamps: after toggleAbsTimestamps(FALSE), group.isCancelled is read as the
        // absolute-timestamp state and copied into both dialog toggles and the two other
        // absolute-timestamp buttons. The header toggle is then clicked to refresh the page before
        // the dialog closes.
        showAgoToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logEvent(DEBUG_TAG, "pressed tbShowAgoTimestamps", AppLogger.UI_ACTION, R.id.tbShowAgoTimestamps);

                LevActivity_Main la = app.mainActivity;
                la.drawerLayout.closeDrawers();
                group.toggleAbsTimestamps(Boolean.FALSE);
                showAgoToggle.setChecked(!group.isCancelled);
                showAbsToggle.setChecked(group.isCancelled);
                group.groupInfo.cacheEntry.absTimestampsButton.setChecked(group.isCancelled);
                group.groupHeader.filtersSection.absTimestampsButton.setChecked(group.isCancelled);
                group.headerStoryToggle.performClick();
                showAgoToggle.setHint(null);
                alertDialog.dismiss();
            }
        });
        // The starting state mirrors group.isCancelled, the same value the handlers copy after a
        // change.
        showAgoToggle.setChecked(!group.isCancelled);
        showAbsToggle = v.findViewById(R.id.tbShowAbsTimestamps);
        // Same steps as the relative toggle, but requests absolute timestamps with TRUE.
        showAbsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logEvent(DEBUG_TAG, "pressed tbShowAbsTimestamps", AppLogger.UI_ACTION, R.id.tbShowAbsTimestamps);

                LevActivity_Main la = app.mainActivity;
                la.drawerLayout.closeDrawers();
                group.toggleAbsTimestamps(Boolean.TRUE);
                showAgoToggle.setChecked(!group.isCancelled);
                showAbsToggle.setChecked(group.isCancelled);
                group.groupInfo.cacheEntry.absTimestampsButton.setChecked(group.isCancelled);
                group.groupHeader.filtersSection.absTimestampsButton.setChecked(group.isCancelled);
                group.headerStoryToggle.performClick();
                showAbsToggle.setHint(null);
                alertDialog.dismiss();
            }
        });
        showAbsToggle.setChecked(group.isCancelled);

        cat1Toggle = v.findViewById(R.id.tbSortCategory1);
        // Each sort toggle is unchecked at once, so it acts as a push button and only the arrow
        // shows direction; a click flips the direction of that position's key.
        cat1Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                changeSortCategory(0);
            }
        });
        cat2Toggle = v.findViewById(R.id.tbSortCategory2);
        cat2Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                changeSortCategory(1);
            }
        });
        cat3Toggle = v.findViewById(R.id.tbSortCategory3);
        cat3Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                changeSortCategory(2);
            }
        });
        cat4Toggle = v.findViewById(R.id.tbSortCategory4);
        cat4Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                changeSortCategory(3);
            }
        });

        // These buttons have no stored field and are unchecked on click like the category toggles;
        // tbSortUp2 to tbSortUp4 send categories 11 to 13 to move keys 2 to 4 up one place.
        v.findViewById(R.id.tbSortUp2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                changeSortCategory(11);
            }
        });
        v.findViewById(R.id.tbSortUp3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                changeSortCategory(12);
            }
        });
        v.findViewById(R.id.tbSortUp4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ToggleButton) v).setChecked(false);
                changeSortCategory(13);
            }
        });

        //---Initial paint
        changeSortCategory(-1);
    }

    /**
     * Used by all three dialog buttons; the header click runs only after a sort change, so closing
     * without edits does no refresh.
     */
    public void closeDialog() {
        if (changed) group.headerStoryToggle.performClick();
        alertDialog.dismiss();
    }

    // Categories 0-3 flip ASC/DESC of that sort key; 11-13 show a key swapped with the one above it.
    public void changeSortCategory (int category)
    {
        // Splitting on commas leaves a leading space on keys 2 to 5, which is why each key is
        // trimmed before use.
        String[] tmpList = group.currentTag.split(",");
        // With fewer than five keys the group is reset to the default order and the string is
        // split again; if there are still fewer than five, nothing is painted or saved.
        if (tmpList.length < 5) {
            group.checkMemberSort ("Sys01HBTimeStamp_ms DESC, MemberLabel ASC, Distance_km ASC, PlaceLabel ASC, TMM_ID DESC");
            tmpList = group.currentTag.split(",");
            if (tmpList.length < 5) return;
        }

        //---the fifth sort key is kept unchanged
        String swap = tmpList[4].trim();

        if (category >= 0 && category <= 3) {
            // The flip replaces the word inside the key: "MemberLabel ASC" becomes "MemberLabel
            // DESC", and "Sys01HBTimeStamp_ms DESC" becomes "Sys01HBTimeStamp_ms ASC".
            if (tmpList[category].trim().endsWith("ASC")) {
                tmpList[category] = tmpList[category].replace("ASC","DESC");
            } else {
                tmpList[category] = tmpList[category].replace("DESC","ASC");
            }
        }

        // Categories -1 and 0 to 3 paint the keys in stored order; 11, 12 and 13 paint them with
        // positions 1 and 2, 2 and 3, or 3 and 4 exchanged. Painting also sets each toggle's tag
        // to the key it now shows.
        switch (category) {
            case   0:
            case   1:
            case   2:
            case   3:
            default: {
                renderSortToggleButton(cat1Toggle, tmpList[0].trim());
                renderSortToggleButton(cat2Toggle, tmpList[1].trim());
                renderSortToggleButton(cat3Toggle, tmpList[2].trim());
                renderSortToggleButton(cat4Toggle, tmpList[3].trim());
                break;
            }
            case  11: {
                renderSortToggleButton(cat1Toggle,tmpList[1].trim());
                renderSortToggleButton(cat2Toggle,tmpList[0].trim());
                renderSortToggleButton(cat3Toggle,tmpList[2].trim());
                renderSortToggleButton(cat4Toggle,tmpList[3].trim());
                break;
            }
            // With the default order, 12 paints timestamp, distance, member label, then place.
            case  12: {
                renderSortToggleButton(cat1Toggle,tmpList[0].trim());
                renderSortToggleButton(cat2Toggle,tmpList[2].trim());
                renderSortToggleButton(cat3Toggle,tmpList[1].trim());
                renderSortToggleButton(cat4Toggle,tmpList[3].trim());
                break;
            }
            case  13: {
                renderSortToggleButton(cat1Toggle,tmpList[0].trim());
                renderSortToggleButton(cat2Toggle,tmpList[1].trim());
                renderSortToggleButton(cat3Toggle,tmpList[3].trim());
                renderSortToggleButton(cat4Toggle,tmpList[2].trim());
                break;
            }
        }

        // Category -1 only paints. Any other value saves the four tags plus the unchanged fifth
        // key, so 12 on the default order saves "Sys01HBTimeStamp_ms DESC, Distance_km ASC,
        // MemberLabel ASC, PlaceLabel ASC, TMM_ID DESC".
        if (category >= 0) {
            String newSortOrder = String.format("%s, %s, %s, %s, %s",
                    cat1Toggle.getTag(), cat2Toggle.getTag(), cat3Toggle.getTag(), cat4Toggle.getTag(), swap);
            group.checkMemberSort (newSortOrder);
            // Makes closeDialog click the header toggle when the dialog is closed through its
            // buttons.
            changed = true;
        }
    }
}
