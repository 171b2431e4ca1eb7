package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import app.database.DateUtils;
import app.helpers.LogoVersionView;

/**
 * Holds the views and section objects of one group page as public mutable fields that callers fill
 * and read directly.
 */
public class GroupPageHolder
{
	/**
	 * Static, so one value is shared by every holder; it starts null, unlike currentLocation,
	 * which each holder keeps for itself.
	 */
	public static Lev_ThisApplication.LocatedDevice cachedLocation = null;

	public final Context context;
	public final Resources resources;
	public LinearLayout
		headerLayout2,
		bodyLayout,
		scanLayout,
		detailLayout;
	public GridLayout gridLayout, deviceGrid;
	public View headerView, rootView, footerView;
	public RelativeLayout headerLayout;
	public LogoVersionView contentBox;
	public ToggleButton toggleButton;
	public GroupInfo sectionAdapter;

	public int blueCount, sectionIndex, columnCount, rowCount, columnIndex;
	public MainSection cardsSection;
	public PlaceMenuDialog labelsSection;
	public MapSection alertSection;
	public GotoPlaceTask activityItem;
	public DialogCloser allGroupsSection;
	public CountRow headersSection;
	public InviteSection groupSection;
	public SensorReportDialog deviceTab;
	public CheckboxRow emojiHolder;
	public ContactsSection actionSection;
	public FooterRow alarmRow;
	public ContactPicker batteryRow;
	public ExpandRow clearGotoPlaceButton;
	public EventRow bannersSection;
	public AuxSection filtersSection;
	public ExtraSection deviceItem;
	public ActorPickerDialog badgesSection;
	public MembersSection carouselSection;
	public InfoMessageDialog invitesSection;
	public FooterSection buyFreeSection;

	public final Lev_ThisApplication app;
	public final DateUtils clock;
	public Lev_ThisApplication.LocatedDevice
			currentLocation;

	//True when every section's container is gone
	public boolean allHidden()
	{
		// A container that is INVISIBLE still counts as shown, since only GONE passes. Any section
		// left null throws here, and the check stops at the first container that is not GONE. All
		// twenty section fields are listed, so a new section field needs its own clause here.
		return
				labelsSection.container.getVisibility() == View.GONE
						&& deviceTab.container.getVisibility() == View.GONE
						&& emojiHolder.container.getVisibility() == View.GONE
						&& groupSection.container.getVisibility() == View.GONE
						&& alarmRow.container.getVisibility() == View.GONE
						&& batteryRow.container.getVisibility() == View.GONE
						&& allGroupsSection.container.getVisibility() == View.GONE
						&& alertSection.container.getVisibility() == View.GONE
						&& activityItem.container.getVisibility() == View.GONE
						&& buyFreeSection.container.getVisibility() == View.GONE
						&& badgesSection.container.getVisibility() == View.GONE
						&& headersSection.container.getVisibility() == View.GONE
						&& bannersSection.container.getVisibility() == View.GONE
						&& actionSection.container.getVisibility() == View.GONE
						&& clearGotoPlaceButton.container.getVisibility() == View.GONE
						&& cardsSection.container.getVisibility() == View.GONE
						&& carouselSection.container.getVisibility() == View.GONE
						&& filtersSection.container.getVisibility() == View.GONE
						&& deviceItem.container.getVisibility() == View.GONE
						&& invitesSection.container.getVisibility() == View.GONE
				;
	}
}
