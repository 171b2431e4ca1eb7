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
import app.database.AppLogger;
import app.database.DateUtils;
import com.torrenia.mobility.levmobility.MemberGridAdapter;

public class GroupPageHolder
{
	public final Lev_ThisApplication app;
	public final Context context;
	public final DateUtils clock;
	public final Resources res;
	
	public static Lev_ThisApplication.LocatedDevice lastDevice;
	public GuardiansSection allGroupsSection;
	public ContactsSection actionSection;
	public LinearLayout bodyLayout;
	public LinearLayout headerLayout2;
	public LinearLayout detailLayout;
	public MemberGridAdapter contentBox;
	public GroupInfo sectionAdapter;
	public int rowCount;
	public int sectionIndex;
	public GridLayout gridLayout;
	public Lev_ThisApplication.LocatedDevice appState;
	public View headerView;



	/**
	 * Collapsible "favourites" section: a header that toggles a detail area with a one-column
	 * members grid. Unlike the other two sections, its menu grid stays hidden and gets no buttons.
	 */
	public class FavouritesSection extends SectionBase
	{
		public GridLayout membersGrid;
		public ViewGroup parentView;
		public LinearLayout headerLayout;
		public LinearLayout detailLayout;
		public GridLayout menuGrid;
		public RelativeLayout closedHeader;
		public TextView closedTitle;
		public TextView openTitle;
		public int itemCount;
		public FavouritesSection(ViewGroup parent,LevActivity_Main.MobilityGroup group)
		{
			// Resolves to "MemberIconsGrid.GroupSectionFavourites: ", used as the log tag.
			final String tag = String.format("%s.GroupSectionFavourites: ","MemberIconsGrid");
			title = res.getString(R.string.section_favourites);
			host = group;
			parentView = parent;
			final int screenWidth = app.getSmallestScreenWidthDp();
			headerLayout = parent.findViewById(R.id.llGroupSectionFavourites);
			// The header starts hidden; expand() makes it visible.
			headerLayout.setVisibility(View.GONE);
			headerLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The detail area's visibility is the open/closed state; the expanded flag
						// is not consulted here.
						final boolean isOpen = detailLayout.getVisibility() ==  View.VISIBLE;
						app.logEvent(tag,"pressed llGroupSectionFavourites" + (isOpen ? " HIDE" : " SHOW"), AppLogger.CATEGORY_UI, R.id.llGroupSectionFavourites);

						if(isOpen)
						{
							if(app.flags.verbose) app.logEvent(tag, "renderSectionsDefault via llGroupSectionFavourites HIDE",AppLogger.CATEGORY_UI,R.id.llGroupSectionFavourites);
							refreshSections();
						}
						else
						{
							// expand() runs after hideAllSections() so that the visibility it sets
							// on this section is not overwritten by that call.
							showDefaultSections();
							hideAllSections();
							expand();
						}

					}
					catch(Exception ex)
					{
						app.logError(tag,ex,null);
					}
				}
			});
			detailLayout = parent.findViewById(R.id.llGroupSectionFavouritesDetail);
			// A click listener makes the detail area clickable, so taps inside it are consumed
			// instead of reaching the header's listener.
			detailLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
			detailLayout.setVisibility(View.GONE);

			membersGrid = parent.findViewById(R.id.gridGroupSectionFavourites);
			membersGrid.setColumnCount(1);
			membersGrid.removeAllViewsInLayout();
			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parent.findViewById(R.id.gridGroupSectionFavouritesMenu);
			// One menu column per 104dp of the smallest screen width, e.g. 360dp gives 3 columns;
			// below 104dp this is 0.
			menuGrid.setColumnCount(screenWidth / 104);
			menuGrid.setVisibility(View.GONE);

			closedHeader = parent.findViewById(R.id.rlGroupSectionFavouritesHeaderClosed);
			closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionFavouritesHeaderClosed);
			closedTitle.setVisibility(View.VISIBLE);

			openTitle = parent.findViewById(R.id.txtGroupSectionFavouritesHeaderOpen);
			openTitle.setVisibility(View.VISIBLE);
			// Index 0 is the left compound drawable; it is null when the layout sets none.
			icon = openTitle.getCompoundDrawables()[0];
			// Replaces the resource title set above, so the layout's header text is what the
			// section reports.
			title = openTitle.getText().toString();

			membersGrid.invalidate();
		}

		/**
		 * Keeps both header labels and the title field in sync.
		 */
		public void setTitle(String newTitle)
		{
			openTitle.setText(newTitle);
			closedTitle.setText(newTitle);
			title = newTitle;
		}

		/**
		 * The open title is hidden in both states; the closed header only shows while the detail
		 * area is hidden.
		 */
		public void updateHeaderVisibility()
		{
			final boolean isOpen = (detailLayout.getVisibility() ==  View.VISIBLE);
			if(isOpen)
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
			}
			else
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Expands only when the group row's lastVisit is not earlier than the clock's current
		 * time; otherwise all sections are refreshed instead.
		 */
		public void expand()
		{
			if(host.groupRow.lastVisit < clock.nowMillis())
			{
				refreshSections();
				return;
			}

			prepareExpansion();
			headerLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(headerLayout,ViewGroup.LayoutParams.MATCH_PARENT);
			setViewHeight(headerLayout,ViewGroup.LayoutParams.WRAP_CONTENT);
			expanded = true;
			host.tabPage.setGroupOpen(true);
			host.tabPage.refresh();
			// Must follow the detail visibility change above, since it reads that visibility to
			// decide which header to show.
			updateHeaderVisibility();
			host.tabPage.refreshState();
		}
	}

	/**
	 * State shared by the three section kinds. expanded is set to true by expand(); nothing shown
	 * here sets it back to false.
	 */
	public static class SectionBase
	{
		public LevActivity_Main.MobilityGroup host;
		public boolean expanded = false;
		public String title = "";
		public Drawable icon = null;
		public boolean hidden = false;
		public boolean enabled = false;
	}

	/**
	 * Collapsible contacts section with a back/add/sort menu. Its back button starts hidden.
	 */
	public class ContactsSection extends SectionBase
	{
		public GridLayout membersGrid;
		public ViewGroup parentView;
		public LinearLayout headerLayout;
		public LinearLayout detailLayout;
		public GridLayout menuGrid;
		public RelativeLayout closedHeader;
		public TextView closedTitle;
		public TextView openTitle;
		public ToggleButton backToggle;
		public ToggleButton addToggle;
		public ToggleButton sortToggle;
		public int itemCount;

		public ContactsSection(ViewGroup parent,LevActivity_Main.MobilityGroup group)
		{
			final String tag = String.format("%s.GroupSectionContacts: ","MemberIconsGrid");
			title = res.getString(R.string.section_contacts);
			host = group;
			parentView = parent;
			final int screenWidth = app.getSmallestScreenWidthDp();
			headerLayout = parent.findViewById(R.id.llGroupSectionContacts);
			headerLayout.setVisibility(View.GONE);
			headerLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// the very first tap opens the section dialog via the long-click handler
						if(app.hasClickedContacts)
						{
							// The flag is cleared before performLongClick(), because the
							// long-click handler calls performClick(), which re-enters this
							// listener. With the flag still set, the two calls would loop forever.
							app.hasClickedContacts = false;
							// commit() writes the preference synchronously, so the first-tap
							// behaviour is not repeated even if the app stops right after.
							app.preferences.edit().putBoolean("FirstClickContacts",app.hasClickedContacts).commit();
							headerLayout.performLongClick();
							return;
						}
						final boolean isOpen = detailLayout.getVisibility() ==  View.VISIBLE;
						app.logEvent(tag,"pressed llGroupSectionContacts" + (isOpen ? " HIDE" : " SHOW"), AppLogger.CATEGORY_UI, R.id.llGroupSectionContacts);

						if(isOpen)
						{
							if(app.flags.verbose) app.logEvent(tag, "renderSectionsDefault via llGroupSectionContacts HIDE",AppLogger.CATEGORY_UI,R.id.llGroupSectionContacts);
							refreshSections();
						}
						else
						{
							showDefaultSections();
							hideAllSections();
							expand();
						}

					}
					catch(Exception ex)
					{
						app.logError(tag,ex,null);
					}
				}
			});

			headerLayout.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					app.logEvent(tag,"pressed(long) llGroupSectionContacts", AppLogger.CATEGORY_UI, R.id.llGroupSectionContacts);
					showSectionDialog(res.getString(R.string.section_contacts),"contacts");
					// After the dialog is shown, it toggles the section open or closed as a normal
					// tap would. Returning true consumes the long press.
					headerLayout.performClick();
					return true;
				}
			});

			detailLayout = parent.findViewById(R.id.llGroupSectionContactsDetail);
			detailLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
			detailLayout.setVisibility(View.GONE);

			membersGrid = parent.findViewById(R.id.gridGroupSectionContacts);
			membersGrid.setColumnCount(1);
			membersGrid.removeAllViewsInLayout();
			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parent.findViewById(R.id.gridGroupSectionContactsMenu);
			menuGrid.setColumnCount(screenWidth / 104);
			menuGrid.setVisibility(View.VISIBLE);

			closedHeader = parent.findViewById(R.id.rlGroupSectionContactsHeaderClosed);
			closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionContactsHeaderClosed);
			closedTitle.setVisibility(View.VISIBLE);

			openTitle = parent.findViewById(R.id.txtGroupSectionContactsHeaderOpen);
			openTitle.setVisibility(View.VISIBLE);
			icon = openTitle.getCompoundDrawables()[0];
			title = openTitle.getText().toString();

			membersGrid.invalidate();

			backToggle = parent.findViewById(R.id.tbContactsBack);
			backToggle.setVisibility(View.GONE);
			backToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbContactsBack",AppLogger.CATEGORY_UI,R.id.tbContactsBack);
					// Unchecked at once so the toggle acts as a momentary button.
					backToggle.setChecked(false);
					if(expanded) refreshSections();
				}
			});

			addToggle = parent.findViewById(R.id.tbContactsAddMember);
			addToggle.setVisibility(app.isDriverAccount ? View.GONE : View.VISIBLE);
			addToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbContactsAddMember",AppLogger.CATEGORY_UI,R.id.tbContactsAddMember);
					addToggle.setChecked(false);
					// sectionAdapter must be assigned before this button can be tapped; it is
					// dereferenced here.
					final AppDatabase.MemberCursorReader.MemberRecord member = app.database.memberReader.readMember(sectionAdapter.groupInfo.memberKey);
					final Lev_ThisApplication.LocatedDevice memberState = toSensorState(member);
					new MemberEditTask(sectionAdapter,memberState,2);
				}
			});

			// This overrides the visibility set above: the button shows only for group owners on
			// non-driver accounts. The menu grid below uses this final value.
			addToggle.setVisibility(host.isOwner && !app.isDriverAccount ? View.VISIBLE : View.GONE);

			sortToggle = parent.findViewById(R.id.tbContactsSort);
			sortToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbContactsSort",AppLogger.CATEGORY_UI,R.id.tbContactsSort);
					sortToggle.setChecked(false);
					new SortDialog(sectionAdapter,null,null,null, app.mainActivity,true);
				}
			});

			final TextView instructions = parent.findViewById(R.id.txtGroupSectionContactsInstructions);
			// The instructions text depends on app.isWaiting.
			instructions.setText(String.format("%s",res.getString(app.isWaiting ? R.string.contacts_instructions1_user:R.string.contacts_instructions1)));

			//add the visible menu buttons to the menu grid
			menuGrid.removeAllViews();
			// addView() throws if a toggle still has a parent. These toggles must therefore be
			// children of menuGrid, detached by removeAllViews() above, or have no parent. Order
			// in the grid: back, add, sort. The sort button's visibility comes from the layout,
			// since it is never set here.
			if(backToggle.getVisibility() == View.VISIBLE) menuGrid.addView(backToggle);
			if(addToggle.getVisibility() == View.VISIBLE) menuGrid.addView(addToggle);
			if(sortToggle.getVisibility() == View.VISIBLE) menuGrid.addView(sortToggle);
		}

		public void setTitle(String newTitle)
		{
			openTitle.setText(newTitle);
			closedTitle.setText(newTitle);
			title = newTitle;
		}

		public void updateHeaderVisibility()
		{
			final boolean isOpen = (detailLayout.getVisibility() ==  View.VISIBLE);
			if(isOpen)
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
			}
			else
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Same rule as in FavouritesSection: it refreshes all sections instead when lastVisit is
		 * earlier than now. It ends with an invalidate rather than refreshState().
		 */
		public void expand()
		{
			if(host.groupRow.lastVisit < clock.nowMillis())
			{
				refreshSections();
				return;
			}

			prepareExpansion();
			headerLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(headerLayout,ViewGroup.LayoutParams.MATCH_PARENT);
			setViewHeight(headerLayout,ViewGroup.LayoutParams.WRAP_CONTENT);
			expanded = true;
			host.tabPage.setGroupOpen(true);
			host.tabPage.refresh();
			updateHeaderVisibility();
			headerLayout.invalidate();
		}
	}

	/**
	 * Collapsible patients section. Its back button starts visible, and its instructions text is
	 * fixed.
	 */
	public class PatientsSection  extends SectionBase
	{
		public GridLayout membersGrid;
		public ViewGroup parentView;
		public LinearLayout headerLayout;
		public LinearLayout detailLayout;
		public GridLayout menuGrid;
		public RelativeLayout closedHeader;
		public TextView closedTitle;
		public TextView openTitle;
		public ToggleButton backToggle;
		public ToggleButton addToggle;
		public ToggleButton sortToggle;
		public int itemCount;

		public PatientsSection(ViewGroup parent,LevActivity_Main.MobilityGroup group)
		{
			final String tag = String.format("%s.GroupSectionPatients: ","MemberIconsGrid");
			title = res.getString(R.string.section_patients);
			host = group;
			parentView = parent;
			final int screenWidth = app.getSmallestScreenWidthDp();
			headerLayout = parent.findViewById(R.id.llGroupSectionPatients);
			headerLayout.setVisibility(View.GONE);
			headerLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						final boolean isOpen = detailLayout.getVisibility() ==  View.VISIBLE;
						app.logEvent(tag,"pressed llGroupSectionPatients" + (isOpen ? " HIDE" : " SHOW"), AppLogger.CATEGORY_UI, R.id.llGroupSectionPatients);

						if(isOpen)
						{
							if(app.flags.verbose) app.logEvent(tag, "renderSectionsDefault via llGroupSectionPatients HIDE",AppLogger.CATEGORY_UI,R.id.llGroupSectionPatients);
							refreshSections();
						}
						else
						{
							showDefaultSections();
							hideAllSections();
							expand();
						}
					}
					catch(Exception ex)
					{
						app.logError(tag,ex,null);
					}
				}
			});

			detailLayout = parent.findViewById(R.id.llGroupSectionPatientsDetail);
			detailLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
			detailLayout.setVisibility(View.GONE);

			membersGrid = parent.findViewById(R.id.gridGroupSectionPatients);
			membersGrid.setColumnCount(1);
			membersGrid.removeAllViewsInLayout();
			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parent.findViewById(R.id.gridGroupSectionPatientsMenu);
			menuGrid.setColumnCount(screenWidth / 104);
			menuGrid.setVisibility(View.VISIBLE);

			closedHeader = parent.findViewById(R.id.rlGroupSectionPatientsHeaderClosed);
			closedHeader.setVisibility(View.VISIBLE);
			closedTitle = parent.findViewById(R.id.txtGroupSectionPatientsHeaderClosed);
			closedTitle.setVisibility(View.VISIBLE);

			openTitle = parent.findViewById(R.id.txtGroupSectionPatientsHeaderOpen);
			openTitle.setVisibility(View.VISIBLE);
			icon = openTitle.getCompoundDrawables()[0];
			title = openTitle.getText().toString();

			membersGrid.invalidate();

			backToggle = parent.findViewById(R.id.tbPatientsBack);
			// This button is visible, so it is added to the menu grid below, unlike in the
			// contacts section.
			backToggle.setVisibility(View.VISIBLE);
			backToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbPatientsBack",AppLogger.CATEGORY_UI,R.id.tbPatientsBack);
					backToggle.setChecked(false);
					// Back only refreshes while this section is expanded.
					if(expanded) refreshSections();
				}
			});

			addToggle = parent.findViewById(R.id.tbPatientsAddMember);
			addToggle.setVisibility(app.isDriverAccount ? View.GONE : View.VISIBLE);
			addToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbPatientsAddMember",AppLogger.CATEGORY_UI,R.id.tbPatientsAddMember);
					addToggle.setChecked(false);
					final AppDatabase.MemberCursorReader.MemberRecord member = app.database.memberReader.readMember(sectionAdapter.groupInfo.memberKey);
					final Lev_ThisApplication.LocatedDevice memberState = toSensorState(member);
					new MemberEditTask(sectionAdapter,memberState,4);
				}
			});

			// Final visibility of the add button: group owners on non-driver accounts only.
			addToggle.setVisibility(host.isOwner && !app.isDriverAccount ? View.VISIBLE : View.GONE);

			sortToggle = parent.findViewById(R.id.tbPatientsSort);
			sortToggle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					app.logEvent(tag,"pressed tbPatientsSort",AppLogger.CATEGORY_UI,R.id.tbPatientsSort);
					sortToggle.setChecked(false);
					new SortDialog(sectionAdapter,null,null,null, app.mainActivity,true);
				}
			});

			final TextView instructions = parent.findViewById(R.id.txtGroupSectionPatientsInstructions);
			instructions.setText(String.format("%s",res.getString(R.string.patients_instructions1)));

			//add the visible menu buttons to the menu grid
			menuGrid.removeAllViews();
			// Same precondition as in ContactsSection: the toggles must not have another parent
			// when they are added.
			if(backToggle.getVisibility() == View.VISIBLE) menuGrid.addView(backToggle);
			if(addToggle.getVisibility() == View.VISIBLE) menuGrid.addView(addToggle);
			if(sortToggle.getVisibility() == View.VISIBLE) menuGrid.addView(sortToggle);
		}

		public void setTitle(String newTitle)
		{
			openTitle.setText(newTitle);
			closedTitle.setText(newTitle);
			title = newTitle;
		}

		public void updateHeaderVisibility()
		{
			final boolean isOpen = (detailLayout.getVisibility() ==  View.VISIBLE);
			if(isOpen)
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.GONE);
				closedHeader.setVisibility(View.GONE);
			}
			else
			{
				openTitle.setVisibility(View.GONE);
				closedTitle.setVisibility(View.VISIBLE);
				closedHeader.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Expansion is skipped in favour of a full refresh when lastVisit is earlier than the
		 * current time.
		 */
		public void expand()
		{
			final boolean isObsolete = host.groupRow.lastVisit < clock.nowMillis();
			if(isObsolete)
			{
				refreshSections();
				return;
			}

			prepareExpansion();
			headerLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(headerLayout,ViewGroup.LayoutParams.MATCH_PARENT);
			setViewHeight(headerLayout,ViewGroup.LayoutParams.WRAP_CONTENT);
			expanded = true;
			host.tabPage.setGroupOpen(true);
			host.tabPage.refresh();
			updateHeaderVisibility();
			headerLayout.invalidate();
		}
	}
}
