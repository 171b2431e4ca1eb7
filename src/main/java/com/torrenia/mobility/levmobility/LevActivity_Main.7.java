package com.torrenia.mobility.levmobility;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.gridlayout.widget.GridLayout;

import com.torrenia.mobility.trustedelderlycare.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import app.helpers.LocaleActivity;
import com.torrenia.mobility.levmobility.ClockSource;
import host.ActivityHost;

@SuppressWarnings({"deprecation", "SameParameterValue", "unused", "RedundantSuppression", "MismatchedQueryAndUpdateOfCollection"})
public class LevActivity_Main extends LocaleActivity {

	public DrawerLayout drawerLayout;

	public Lev_ThisApplication app6;
	public static final int TAG_INDEX = 0;
	public ClockSource dataManager;
	public Resources resources;
	public ToggleButton groupSwitchButton;
	public TextView statusText;
	public TextView statusText2;
	public TextView detailText;
	public TextView memberText;
	public ToggleButton eventAlertToggle;

	// getCount and getItem read only fragments, and titles is not consulted here. Indices run from
	// 0 to fragments.size() - 1, and getItem throws outside that range.
	public static class PageAdapter extends androidx.fragment.app.i0_2 {
		public final List<Fragment> fragments = new ArrayList<>();
		public final List<String> titles = new ArrayList<>();

		public PageAdapter( FragmentManager fm ) { super( fm ); }

		@Override public int getCount() { return fragments.size(); }

		@Override public Fragment getItem( int i ) { return fragments.get( i ); }
	} // end class PageAdapter

	// Inner class: its methods read app6 and resources from the enclosing activity, so those must
	// be set before any method here runs.
	public class MobilityGroup {
		public MobilityGroup parentGroup;
		public AppDatabase.JourneyTable.GroupRecord groupRow;
		public AppDatabase.GroupTable.GroupRow memberRow;
		public String label;

		public Long groupId;
		public Long regTime;
		public String memberName;
		public String description;

		public boolean isHidden;
		public boolean isOwner;
		public boolean active;

		public int groupId2 = 0;
		public int memberCount;

		public long lastUpdate;
		public GroupPageMenu cacheEntry;
		public int permissions;
		public int colour2;
		public int colour4;
		public int colour5;

		public DisplaySettings settings;

		public class DisplaySettings {
			public int groupId;
			public int regGroupId;
			public int endHour;
			public int endMinute;
			public int dayMask;
			public int pageWidth;
			public int offsetMinutes;
			public int level;
			public int flags;
			public Long createdMillis;
			public Timestamp createdAt;
			/**
			 * Defaults apply only through the no-argument constructor, or to fields the other
			 * constructor leaves alone.
			 */
			public int alarmHour = 5;
			public int alarmMinute = 5;
			public int alarmSecond = 5;
			public int maxEvents = 4;
			public int maxStories = 4;
			public int gridColumns = 40;
			public int gridRows = 100;
			public float scale = 1.0f;
			public int colorIndex = 0;
			public int flagsB = 0;
			public int flagsC = 0;

			public DisplaySettings() {
			}

			/**
			 * createdAt and all three Longs must be non-null, or unboxing and getTime throw. Each
			 * Long is cut to an int by intValue. createdMillis reflects createdAt only at
			 * construction.
			 */
			public DisplaySettings( Timestamp createdAt, Long alarmMinute, Long alarmSecond, Long alarmHour ) {
				this.createdAt = createdAt;
				this.createdMillis = createdAt.getTime();
				this.alarmMinute = alarmMinute.intValue();
				this.alarmSecond = alarmSecond.intValue();
				this.alarmHour = alarmHour.intValue();
			}

		}

		/**
		 * Copies field by field, so a field added to DisplaySettings must also be added here or
		 * the copy gets its default. createdAt is a mutable Timestamp, and both objects share the
		 * same instance.
		 */
		public DisplaySettings copySettings( DisplaySettings inSettings ) {
			DisplaySettings newSettings = new DisplaySettings();
			newSettings.groupId = inSettings.groupId;
			newSettings.regGroupId = inSettings.regGroupId;
			newSettings.endHour = inSettings.endHour;
			newSettings.endMinute = inSettings.endMinute;
			newSettings.dayMask = inSettings.dayMask;
			newSettings.pageWidth = inSettings.pageWidth;
			newSettings.offsetMinutes = inSettings.offsetMinutes;
			newSettings.level = inSettings.level;
			newSettings.flags = inSettings.flags;
			newSettings.createdMillis = inSettings.createdMillis;
			newSettings.createdAt = inSettings.createdAt;
			newSettings.alarmHour = inSettings.alarmHour;
			newSettings.alarmMinute = inSettings.alarmMinute;
			newSettings.alarmSecond = inSettings.alarmSecond;
			newSettings.maxEvents = inSettings.maxEvents;
			newSettings.maxStories = inSettings.maxStories;
			newSettings.gridColumns = inSettings.gridColumns;
			newSettings.gridRows = inSettings.gridRows;
			newSettings.scale = inSettings.scale;
			newSettings.colorIndex = inSettings.colorIndex;
			newSettings.flagsB = inSettings.flagsB;
			newSettings.flagsC = inSettings.flagsC;
			return newSettings;
		}


		@Override
		public String toString() {
			return label;
		}

		/**
		 * Stores inValue in isHidden on every call, but touches the row only when the value
		 * changes. True clears bit 0 and sets selectedFlag to 1; false sets bit 0 and selectedFlag
		 * to 0. groupRow and its flagBits must be non-null whenever the value changes.
		 */
		public void setSelected( boolean inValue ) {
			if ( isHidden != inValue ) {
				Long oldValue = groupRow.flagBits;
				long oldBits = oldValue;
				// bit 0 of the flags is set while the group is not selected
				groupRow.flagBits = inValue ? oldBits & ~1L : oldBits | 1L;
				groupRow.selectedFlag = inValue ? 1L : 0L;
				// Only bit 0 can differ here, and it lies within the int range, so comparing int
				// values is enough. When bit 0 already matched, selectedFlag changes in memory
				// only and nothing is written.
				if ( oldValue.intValue() != groupRow.flagBits.intValue() ) {
					groupRow.owner.updateRecord( groupRow );
				}
			}
			isHidden = inValue;
		}

		/**
		 * Reloads both rows for parentGroup by its RegGroupID, taking at most one row from each
		 * table. parentGroup and its groupRow must be non-null. If a query finds nothing, the
		 * field it would fill keeps its previous value.
		 */
		public void loadRegistrations() {
			final String strMethodName = String.format("%s.MobilityGroup.get_rc_rcl: ", "LevActivity_Main" );
			AppDatabase.JourneyTable journeyTable = app6.database.journeyTable;
			AppDatabase.GroupTable groupTable = app6.database.groupTable;
			String strWhere = String.format(app6.plainFormat, "RegGroupID = %d", parentGroup.groupRow.regGroupId );
			Cursor cursor = journeyTable.query( strWhere, "RegGroupID ASC", "1" );
			cursor.moveToFirst();
			if ( cursor.getCount() > 0 ) {
				AppDatabase.JourneyTable.GroupRecord rMatch = journeyTable.toGroupRecord( cursor );
				// The replacement row was matched on the same RegGroupID, so strWhere still fits
				// the group-table queries below.
				parentGroup.groupRow = rMatch;
			}
			Cursor cursor2 = groupTable.query( strWhere, "RegGroupID ASC", "1" );
			cursor2.moveToFirst();
			if ( cursor2.getCount() > 0 ) {
				AppDatabase.GroupTable.GroupRow rgMatch = groupTable.toGroupRow( cursor2 );
				parentGroup.memberRow = rgMatch;
			} else {
				// fake a record if we have to
				app6.database.groupTable.writeGroupRecord( parentGroup.groupRow.regGroupId, parentGroup.groupRow.groupId );
				Cursor cursor3 = groupTable.query( strWhere, "RegGroupID ASC", "1" );
				cursor3.moveToFirst();
				if ( cursor3.getCount() > 0 ) {
					AppDatabase.GroupTable.GroupRow rgMatch = groupTable.toGroupRow( cursor3 );
					parentGroup.memberRow = rgMatch;
				}
			}
		}

		/**
		 * Opens an email app with a help request to the support address. It returns quietly,
		 * without starting anything, at the first missing value. Any exception, including a
		 * missing email app, is logged and not rethrown, so the caller never sees a failure.
		 */
		public void sendGetHelpEmail( ActivityHost sourceActivity ) {
			final String strMethodName = String.format("%s.MobilityGroup.SendGetHelpEmail: ", "LevActivity_Main" );
			try {
				if ( app6.memberData == null ) return;
				if ( app6.memberData.code == null ) return;
				if ( parentGroup == null ) return;
				if ( parentGroup.groupId == null ) return;
				// A lookup result is cached on parentGroup, so later calls skip it. The lookup
				// uses this object's groupId, not parentGroup.groupId.
				if ( parentGroup.regTime == null ) parentGroup.regTime = app6.database.memberLookup.findRegTime( groupId, app6.sessionState.session );
				if ( parentGroup.regTime == null ) return;
				if ( parentGroup.memberName == null ) parentGroup.memberName = app6.database.memberLookup.findMemberName( groupId, app6.sessionState.session );
				if ( parentGroup.memberName == null ) return;

				Intent emailIntent = new Intent( Intent.ACTION_SENDTO );
				emailIntent.setData( Uri.parse( "mailto:" ) ); // only email apps should handle this

				// Despite its name, strAddress holds the subject line, which ends up in
				// EXTRA_SUBJECT.
				String strAddress = String.format( app6.formatPattern, "%s", resources.getString( R.string.gethelp_email_subject ) );
				// EXTRA_EMAIL takes an array of recipients, even for a single address.
				String[] addresses = new String[]{ app6.ccSupportEmail };
				emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, addresses );
				StringBuilder sbMessage = new StringBuilder();
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s", resources.getString( R.string.subject ), resources.getString( R.string.gethelp_email_subject ) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: [%s] %s", resources.getString( R.string.app ), resources.getString( R.string.app_id ), resources.getString( R.string.app_name ) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.plainFormat, "ADUID: %s", app6.memberData.aduid ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				// The code is split into its last three digits, zero-padded, then the rest. For
				// example, code 5007 with regTime 12 and groupId 3 gives "007-5-12-3". intValue
				// keeps only the low 32 bits of regTime and groupId.
				sbMessage.append( String.format( app6.plainFormat, "ID: %03d-%d-%d-%d", (app6.memberData.code % 1000 ), app6.memberData.code / 1000, parentGroup.regTime.intValue(), parentGroup.groupId.intValue() ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s", resources.getString( R.string.group ), parentGroup.description ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s (%s:%s)", (app6.isWaiting ? resources.getString( R.string.user ) : resources.getString( R.string.member )), parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s (%s:%s)", resources.getString( R.string.member ), parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( resources.getString( R.string.gethelp_email_extra_text ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( parentGroup.memberName );
				sbMessage.append( System.getProperty( "line.separator" ) );
				// Any tag starting with "en", such as "en-GB", counts as English and gets no
				// second copy. Otherwise the English subject is appended after " : ", and an
				// English copy of the body follows the localized one.
				if ( !app6.languageTag.startsWith( "en" ) ) { // second message in English
					strAddress = String.format( "%s : %s", strAddress, resources.getString( R.string.gethelp_email_subject_en ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );

					sbMessage.append( String.format( "Subject: %s", resources.getString( R.string.gethelp_email_subject_en ) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "App: [%s] %s", resources.getString( R.string.app_id ), resources.getString( R.string.app_name_en ) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "ADUID: %s", app6.memberData.aduid ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "ID: %03d-%d-%d-%d", (app6.memberData.code % 1000 ), app6.memberData.code / 1000, parentGroup.regTime.intValue(), parentGroup.groupId.intValue() ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "Group: %s", parentGroup.description ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "Member: %s (%s:%s)", parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( resources.getString( R.string.gethelp_email_extra_text_en ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( parentGroup.memberName );
					sbMessage.append( System.getProperty( "line.separator" ) );
				}
				sbMessage.append( System.getProperty( "line.separator" ) );
				emailIntent.putExtra( Intent.EXTRA_SUBJECT, strAddress );
				emailIntent.putExtra( Intent.EXTRA_TEXT, sbMessage.toString() );

				sourceActivity.startActivity( emailIntent );
			} catch ( Exception ex ) {
					app6.logError( strMethodName, ex, null );
				}
		} // sendGetHelpEmail()

		/**
		 * Same flow as sendGetHelpEmail, but with the iab subject and text strings. Guards,
		 * caching, the ID format and the English copy behave the same, so a change to one method
		 * likely needs the same change here.
		 */
		public void sendFreeTesterEmail( ActivityHost sourceActivity ) {
			final String strMethodName = String.format("%s.MobilityGroup.SendFreeTesterEmail: ", "LevActivity_Main" );
			try {
				if ( app6.memberData == null ) return;
				if ( app6.memberData.code == null ) return;
				if ( parentGroup == null ) return;
				if ( parentGroup.groupId == null ) return;
				// The lookup is cached on parentGroup and uses this object's groupId, as in
				// sendGetHelpEmail.
				if ( parentGroup.regTime == null ) parentGroup.regTime = app6.database.memberLookup.findRegTime( groupId, app6.sessionState.session );
				if ( parentGroup.regTime == null ) return;
				if ( parentGroup.memberName == null ) parentGroup.memberName = app6.database.memberLookup.findMemberName( groupId, app6.sessionState.session );
				if ( parentGroup.memberName == null ) return;

				Intent emailIntent = new Intent( Intent.ACTION_SENDTO );
				emailIntent.setData( Uri.parse( "mailto:" ) ); // only email apps should handle this

				String strAddress = String.format( app6.formatPattern, "%s", resources.getString( R.string.iab_email_subject ) );
				String[] addresses = new String[]{ app6.ccSupportEmail };
				emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, addresses );
				StringBuilder sbMessage = new StringBuilder();
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s", resources.getString( R.string.subject ), resources.getString( R.string.iab_email_subject ) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: [%s] %s", resources.getString( R.string.app ), resources.getString( R.string.app_id ), resources.getString( R.string.app_name ) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.plainFormat, "ADUID: %s", app6.memberData.aduid ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				// Same ID layout as the help email. For example, code 123456 gives the prefix
				// "456-123".
				sbMessage.append( String.format( app6.plainFormat, "ID: %03d-%d-%d-%d", (app6.memberData.code % 1000 ), app6.memberData.code / 1000, parentGroup.regTime.intValue(), parentGroup.groupId.intValue() ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s", resources.getString( R.string.group ), parentGroup.description ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s (%s:%s)", (app6.isWaiting ? resources.getString( R.string.user ) : resources.getString( R.string.member )), parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( String.format( app6.formatPattern, "%s: %s (%s:%s)", resources.getString( R.string.member ), parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( resources.getString( R.string.iab_email_extra_text ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( System.getProperty( "line.separator" ) );
				sbMessage.append( parentGroup.memberName );
				sbMessage.append( System.getProperty( "line.separator" ) );
				// A non-"en" language tag adds the English subject and an English copy of the
				// body.
				if ( !app6.languageTag.startsWith( "en" ) ) { // second message in English
					strAddress = String.format( "%s : %s", strAddress, resources.getString( R.string.iab_email_subject_en ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );

					sbMessage.append( String.format( "Subject: %s", resources.getString( R.string.iab_email_subject_en ) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "App: [%s] %s", resources.getString( R.string.app_id ), resources.getString( R.string.app_name_en ) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "ADUID: %s", app6.memberData.aduid ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "ID: %03d-%d-%d-%d", (app6.memberData.code % 1000 ), app6.memberData.code / 1000, parentGroup.regTime.intValue(), parentGroup.groupId.intValue() ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "Group: %s", parentGroup.description ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( String.format( app6.plainFormat, "Member: %s (%s:%s)", parentGroup.memberName, resources.getString( R.string.member_owner ), (parentGroup.isOwner ? resources.getString( R.string.btn_yes ) : resources.getString( R.string.btn_no )) ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( resources.getString( R.string.iab_email_extra_text_en ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( System.getProperty( "line.separator" ) );
					sbMessage.append( parentGroup.memberName );
					sbMessage.append( System.getProperty( "line.separator" ) );
				}
				sbMessage.append( System.getProperty( "line.separator" ) );
				emailIntent.putExtra( Intent.EXTRA_SUBJECT, strAddress );
				emailIntent.putExtra( Intent.EXTRA_TEXT, sbMessage.toString() );

				sourceActivity.startActivity( emailIntent );
			} catch ( Exception ex ) {
				app6.logError( strMethodName, ex, null );
			}
		} // sendFreeTesterEmail()

	} // end MobilityGroup class

	// Holds the views and state for one group's page. group links the page back to its
	// MobilityGroup.
	public class GroupPageMenu {

		public ViewGroup  container;
		public int        index;
		public MobilityGroup group;

		public LinearLayout groupLayout;
		public GridLayout   buttonGrid;
		public LinearLayout footerPanel;

		public TextView groupNameView;
		public ToggleButton menuButton;
		public ToggleButton displayButton;
		public ToggleButton sosButton;

		public ToggleButton addMemberButton;
		public ToggleButton addPlaceButton;
		public ToggleButton gotoPlaceButton;
		public ToggleButton groupEditButton;
		public ToggleButton groupCreditButton;
		public ToggleButton groupDeleteButton;
		public ToggleButton siteMapButton;
		public ToggleButton groupMapButton;
		public ToggleButton absTimestampsButton;
		public ToggleButton primaryToggle;
		public ToggleButton journeyButton;
		public ToggleButton otherGroupButton;
		public ToggleButton myGroupButton;
		public ToggleButton appAccessButton;
		public ToggleButton toggleK;

		public boolean expanded;

	}

}
