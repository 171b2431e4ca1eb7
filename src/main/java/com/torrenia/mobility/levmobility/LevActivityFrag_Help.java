/*
 * Shows one help page chosen by the launching intent's "HelpURL" extra: a web page in a WebView, a
 * drawable picked by name, or one of two built-in sample panels (story event types or example
 * member cards) when the address ends with ".png" and contains "story" or "member". onCreate finds
 * and wires the views, registers a local close receiver and sizes the layouts for the screen.
 * onResume publishes this activity into the shared app state, calls setUpHelp and starts a refresh
 * timer; onPause and onStop stop that timer and clear the shared references only if they still
 * point here. The dirty flag, set from setRequiredOrientation, makes onCreate, onStart and
 * onResume return early. Both the back button and the BACK key step back through web history
 * before closing help.
 */
package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.DateUtils;
import app.database.RepeatingTimer;
import app.helpers.HelpPdfWebViewClient;
import app.helpers.HelpWebViewClient;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;

public class LevActivityFrag_Help extends LocaleActivity {
	
	/**
	 * Only used as the starting value of the local selector variables; its value is 0.
	 */
	public static final int defaultFlag = 0;

	/**
	 * Prefix for every log tag built in this class.
	 */
	private static final String className = "LevActivityFrag_Help";
	public Resources resources;
	
	// Reference to the global application class
	public LocalBroadcastManager broadcastManager;
	public DateUtils clock;
	   	
	/**
	 * Filled by setUpHelp from the intent extras; url also drives the menu and view-in-browser
	 * listeners, and with its empty default neither the ".png" nor the "file:" test matches before
	 * setUpHelp has run.
	 */
	public String title = "", subtitle = "";
    public String url = "";
	
    public Context context;
	public View activityRoot;
	public NestedScrollView helpScrollView;
	public RelativeLayout helpLayout;
	public WebView helpWebView;
	public ImageView helpImage;
	public TextView headerText, urlText, viewInBrowserButton, menuButton;

	public LinearLayout eventTypesLayout, membersLayout, memberIconsLayout;

	// Activity lifecycle refresh timer
	public RepeatingTimer refreshTimer = null;

	/**
	 * Finishes this activity when a local broadcast with app.closeActionName arrives; the null
	 * check on the action avoids calling equals on null, and any exception is logged rather than
	 * thrown out of onReceive.
	 */
	public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int selector = defaultFlag;
			String tag = className + ".onReceive: " + "ActivityClose: " + "tmrRefresh watchdog: ";
			try {
				if (intent.getAction() != null) 
					if (intent.getAction().equals(app.closeActionName)) {
						app.logMessage(tag, "BroadcastReceiver action = broadcast_action_close",
								AppLogger.logLevel, tag.hashCode());
						finish();
					}
		    } catch (Exception e) {
				app.logException(tag, e, null);
			}
		}
	};
	
	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		String tag = String.format("%s.onCreate: ", className);
		
		// Layout inflation and string lookups in this class use LocaleHelper.appContext rather
		// than the activity itself.
		context = LocaleHelper.appContext;
		resources = context.getResources();
		
		clock = app.dateUtils;
		dirty = false;
		// Cleared again in onDestroy, both before and inside the finally block.
		app.helpFragment = this;

		broadcastManager = LocalBroadcastManager.getInstance(this);		
	    final IntentFilter filter = new IntentFilter();
	    filter.addAction(app.closeActionName);
	    // Registered before the orientation check, so an activity that returns early can still be
	    // closed by broadcast and onDestroy always has a receiver to unregister.
	    broadcastManager.registerReceiver(closeReceiver, filter);
		
	    // When this returns true, onCreate stops before setContentView, so every view field stays
	    // null; onStart and onResume then also return early on dirty, which keeps them from
	    // touching those null views.
	    dirty = app.setRequiredOrientation(tag, self);
	    if (dirty) return;
	    
        dirty = false;

        setContentView(LayoutInflater.from(context).inflate(R.layout.activity_help, null));
    
		activityRoot = findViewById(R.id.llActivityHelp);
		activityRoot.setBackgroundColor(app.colorHelper.backgroundColor);

		viewInBrowserButton = findViewById(R.id.tvViewInBrowser);
		viewInBrowserButton.setVisibility(View.GONE);
		viewInBrowserButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				// For image pages the button only hides itself; for any other address it opens url
				// in an outside viewer through an ACTION_VIEW intent started from app.activity.
				if (url.endsWith(".png")) viewInBrowserButton.setVisibility(View.GONE);
				else {
					final Intent openBrowserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					app.activity.startActivity(openBrowserIntent);
				}
			}
		});

		menuButton = findViewById(R.id.tvMenu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int visible;
				urlText.setText(helpWebView.getUrl());
				// Toggles the address line; the browser button follows the same toggle, but is
				// forced hidden for "file:" addresses and for ".png" pages. Example: url
				// "file:page.html" with the address line hidden gives an address line that is now
				// shown and a button that stays GONE.
				urlText.setVisibility(visible = urlText.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				if (url.startsWith("file:")) visible = View.GONE;
				viewInBrowserButton.setVisibility(url.endsWith(".png") ? View.GONE : visible);
			}
		});
		
		headerText = findViewById(R.id.txtHelpHeader);
		headerText.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// Tapping the header acts exactly as tapping the menu button.
        		menuButton.performClick();
			}
		});
    	
		urlText = findViewById(R.id.txtURL);
		// Placeholder text; setUpHelp and the menu button replace it with the real address.
		urlText.setText("url");
		urlText.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		urlText.setVisibility(View.GONE);
			}
		});
        // The address line starts hidden and appears only through the menu or header toggle;
        // tapping it hides it again.
        urlText.setVisibility(View.GONE);
		
		helpScrollView = (NestedScrollView) findViewById(R.id.svHelp);
		helpLayout = (RelativeLayout) findViewById(R.id.rlHelp);
		helpImage = (ImageView) findViewById(R.id.imgView);
		helpWebView = (WebView) findViewById(R.id.webView);

		eventTypesLayout = (LinearLayout) findViewById(R.id.llExampleEventTypes);
		eventTypesLayout.setBackgroundColor(app.colorHelper.backgroundColor);
		membersLayout = (LinearLayout) findViewById(R.id.llExampleMembers);
		membersLayout.setBackgroundColor(app.colorHelper.backgroundColor);
		memberIconsLayout = (LinearLayout) findViewById(R.id.llMemberIcons);
		memberIconsLayout.setVisibility(View.VISIBLE);

		TextView exampleText = findViewById(R.id.txtSearchPhone);
		exampleText.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
			}
		});		

		TextView backButton = findViewById(R.id.txtBack);
		backButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		int selector = defaultFlag;
        		String tag = className + ".txtBack.onClick: ";
        		// Steps back through the WebView's own history first and closes help only when
        		// there is nothing left to go back to.
        		if (helpWebView.canGoBack()) helpWebView.goBack();
        		else closeActivity();
			}
		});		

		TextView exitButton = findViewById(R.id.txtExit);
		exitButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		int selector = defaultFlag;
        		String tag = className + ".txtExit.onClick: ";
        		closeActivity();
			}
		});		
		
		int minWidthDp = app.getSmallestScreenWidthDp();
		int screenWidthDp = app.getScreenDp();
		// Converts the screen width from dp to pixels; for example 360 dp at density 2.0 gives 720
		// px. It is applied only when the smallest screen width exceeds the current width.
		int overlayWidth = (int)(app.displayMetrics.density * screenWidthDp);
		if (minWidthDp > screenWidthDp) {
			// Use explicit width for WebView and image
			ViewGroup.LayoutParams webViewParams = helpWebView.getLayoutParams();
			webViewParams.width = overlayWidth;
			helpWebView.setLayoutParams(webViewParams);
			ViewGroup.LayoutParams imageParams = helpImage.getLayoutParams();
			imageParams.width = overlayWidth;
			helpImage.setLayoutParams(imageParams);
		}

		// Rows run side by side only when the smallest width is at least the current width and at
		// least 640 dp; for example 800 dp on an 800 dp screen is horizontal, while 600 dp is
		// always vertical.
		if ((minWidthDp >= screenWidthDp) && (minWidthDp >= 640)) {
			// LinearLayout horizontal
			eventTypesLayout.setOrientation(LinearLayout.HORIZONTAL);
			membersLayout.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			// LinearLayout vertical
			eventTypesLayout.setOrientation(LinearLayout.VERTICAL);
			membersLayout.setOrientation(LinearLayout.VERTICAL);
		}
		
	}

	@Override
	public void onDestroy () {
		super.onDestroy();

		String tag = className + ".onDestroy: ";
		
		// onCreate always registers the receiver before any early return, so this unregister has a
		// matching registration.
		broadcastManager.unregisterReceiver(closeReceiver);
		app.helpFragment = null;
		try {
			LevActivity_Start sa = app.startActivity;
		} catch (Exception e) {
			app.logException(tag, e, null);
		} finally {
			activityRoot = null;
			app.helpFragment = null;
		}
	}
   	
	@Override
	public void onResume() {
		super.onResume();
		String tag = className + ".onResume: ";

		// Published on each resume so shared code acts on this activity; onPause and onStop clear
		// these only if they still point here, so a newer activity's values are kept.
		app.activity = this;
		app.activityView = activityRoot;

		// Defensive - ensure that startActivity (created from launcher) is still active
		// If StartActivity.onDestroy has been called or activity killed, finish()
		if ((app.startActivity == null) && (app.mainActivity == null)) {
			finish();
			return;
		}
		
		// Skips loading and the timer while an orientation change is pending, because the views
		// were never created.
		if (dirty) return;

		// Content is loaded before the timer starts, and is reloaded from the intent on every
		// resume.
		setUpHelp();		
		startRefreshTimer();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		String tag = className + ".onStart: ";
		if (dirty) return;
		// onStart always builds a fresh timer; the onResume that follows finds it non-null and
		// calls start on it through startRefreshTimer.
		restartRefreshTimer(); 
	}

	/**
	 * Does nothing when the HelpURL extra is absent, so the views keep whatever they showed
	 * before. Any exception while loading is logged and the current views stay as they are.
	 */
	private void setUpHelp() {
		String tag = String.format("%s.setUpHelp: ", className);
		if ((app.startActivity == null) && (app.mainActivity == null)) {
			finish();
			return;
		}
		
    	// Refresh new help file
    	String helpUrl = getIntent().getStringExtra("HelpURL");
    	if (helpUrl != null) {
    		url = helpUrl;
    		try {    			
    			// An empty address is replaced with a fixed default web page.
    			if (url.length() == 0) url = "http://www.vendor.example/10Ways/";
    			urlText.setText(String.format("%s", url));
    			
    			title = getIntent().getStringExtra("HelpTitle");
    			// A missing or empty title falls back to the help_title string.
    			if (title == null) title =
    					resources.getString(R.string.help_title);
    			else if (title.length() == 0)
    				title = resources.getString(R.string.help_title);
    			
    			subtitle = getIntent().getStringExtra("HelpSubTitle");
    			if (subtitle == null) subtitle = "";
    			// The header always has two lines, title and then subtitle; an empty subtitle
    			// leaves the second line blank.
    			headerText.setText(String.format("%s\n%s", title, subtitle));
    			app.logAction(tag, "action setUpHelp - " + headerText.getText().toString(), AppLogger.logLevel);    				

    			if (url.endsWith(".png")) {   				
    				// "story" is tested before "member", so an address containing both shows the
    				// event type panel.
    				if (url.contains("story")) {
    					// showEventTypes
    					helpLayout.setVisibility(View.GONE);
						helpWebView.setVisibility(View.GONE);
						helpScrollView.setVisibility(View.VISIBLE);
						helpImage.setVisibility(View.GONE);    			
						
						eventTypesLayout.setVisibility(View.VISIBLE);
						membersLayout.setVisibility(View.GONE);
						renderEventTypes();
    				} else if (url.contains("member")) {
    					// showExampleMembers
    					helpLayout.setVisibility(View.GONE);
						helpWebView.setVisibility(View.GONE);
						helpScrollView.setVisibility(View.VISIBLE);
						helpImage.setVisibility(View.GONE);    			
						
						eventTypesLayout.setVisibility(View.GONE);
						membersLayout.setVisibility(View.VISIBLE);
						renderExampleMembers();
    				} else {
    					// showImage
    					helpLayout.setVisibility(View.GONE);
						helpWebView.setVisibility(View.GONE);
						helpScrollView.setVisibility(View.VISIBLE);
						
						eventTypesLayout.setVisibility(View.GONE);
						membersLayout.setVisibility(View.GONE);
						
						helpImage.setVisibility(View.VISIBLE);

						// The drawable is found by name: "help_x.png" becomes "help_x", looked up
						// as a drawable in app.packageName.
						helpImage.setImageResource(resources.getIdentifier(
								url.replace(".png", ""),
								"drawable", app.packageName));
    					
    				}
    				
    			} else {
    				// show web page
    				helpWebView.getSettings().setJavaScriptEnabled(true);
					helpWebView.setBackgroundColor(app.colorHelper.whiteColor);
    				// On API 29 and above force dark is turned off, so pages keep the white
    				// background set just above.
    				if (Build.VERSION.SDK_INT >= 29) helpWebView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
    				
    				// API 21 and above uses HelpWebViewClient, older versions
    				// HelpPdfWebViewClient; both receive this activity and the log tag.
    				if (Build.VERSION.SDK_INT >= 21)
						helpWebView.setWebViewClient(new HelpWebViewClient(this, tag));
					else
						helpWebView.setWebViewClient(new HelpPdfWebViewClient(this, tag));
					
					helpScrollView.setVisibility(View.GONE);
					helpImage.setVisibility(View.GONE);    			
					
					helpLayout.setVisibility(View.VISIBLE);
					helpWebView.setVisibility(View.VISIBLE);
					// The address is formatted through app.webUrlTemplate, with "%s" as the first
					// argument and url as the second.
					helpWebView.loadUrl(String.format(app.webUrlTemplate, "%s", url));
    			}
    			
    			return;
    		} catch (Exception e) {
    			app.logException(tag, e, null);
    		}
    	}
	}

    /**
     * Rebuilds the event type panel: each type in the list becomes a sample story event with fixed
     * help strings, and its text and icon come from the same app helpers that format real story
     * events.
     */
    private void renderEventTypes() {
		String selector = "renderEventTypes: ";
		String tag = String.format("%s.%s", className, selector);
		try {
	    	LayoutInflater inflater = LayoutInflater.from(context);
			// One row per event type of the story's type filter, shown with the icon and the text
			// that the story gives an example member's event of that type.
			eventTypesLayout.removeAllViews();
			// Rows appear in the order of this array.
			long[] storyTypes = {116, 118, 115, 120, 121, 123, 125, 129, 130, 131, 151, 152, 154, 155};
			String exampleName = resources.getString(R.string.help_wife);
			for (long type : storyTypes) {
				DatabaseHelper.StoryEventTable.StoryEvent example = app.database.storyEvents.new StoryEvent();
				example.eventType = type;
				example.heading = exampleName;
				example.altHeading = exampleName;
				example.placeName = resources.getString(R.string.help_story_example_place);
				example.message = resources.getString(R.string.help_story_example_message);
				// a low battery of 15% and a screen on for 15 minutes
				if (type == 118 || type == 152) example.value = example.batteryPercent = 15L;
				TextView row = (TextView) inflater.inflate(R.layout.example_event_type, eventTypesLayout, false);
				row.setText(app.getReformedStoryEventText(example));
				int iconId = app.getEventIconId(example);
				// place events show the place's icon, as the story does (its default place icon)
				if (iconId != 0) row.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
				else row.setCompoundDrawablesWithIntrinsicBounds(app.colorHelper.getDrawablePlaceIcon("map_geofence_32"), null, null, null);
				// Rows are inflated with the panel as parent but not attached, so they get its
				// layout params and are added here in array order.
				eventTypesLayout.addView(row);
			}
			eventTypesLayout.invalidate();
		} catch (Exception e) {
			app.logException(tag, e, null);
		}
    }

    /**
     * Rebuilds the example member panel from four fixed cards, added in the order 1, 2, 4, 3; the
     * times shown are literal sample numbers, not live data.
     */
    public void renderExampleMembers() {
		String selector = "renderExampleMembers: ";
		String tag = String.format("%s.%s", className, selector);
		try {
	    	LayoutInflater inflater = LayoutInflater.from(context);
			// Create the example member views in a <scroll view>
			Lev_ThisApplication.ExampleMemberData exampleData =
					app.new ExampleMemberData();
			// Must run before any motion.label call below, because it fills the motion strings
			// that those calls read.
			app.loadMotionStrings(exampleData.motion, resources);

			// Clearing first keeps repeated resumes from stacking duplicate cards.
			memberIconsLayout.removeAllViews();
			LinearLayout displayLayout;
			
			// IconWearer1 owner is self
			LinearLayout iconWearerLayout_1 =  (LinearLayout)inflater.inflate(R.layout.example_member1, null);
			TextView label = iconWearerLayout_1.findViewById(R.id.txtDeviceLabel);
			label.setText(resources.getString(R.string.help_wife));			

			label = (TextView)iconWearerLayout_1.findViewById(R.id.txtDeviceIsOwnerOrMe);
			label.setText(String.format("%s, %s", 
					resources.getString(R.string.member_me), 
					resources.getString(R.string.member_owner)));			

			label = (TextView)iconWearerLayout_1.findViewById(R.id.txtIcoHeartbeat);
			label.setText(String.format("33 %s", 
					resources.getString(R.string.u_secs)));			
			label = (TextView)iconWearerLayout_1.findViewById(R.id.txtIcoLastComms);
			label.setText(String.format("33 %s", 
					resources.getString(R.string.u_secs)));			

			label = (TextView)iconWearerLayout_1.findViewById(R.id.txtIcoMotionInfo);
			// The motion line is a label taken from the loaded motion strings (index 2 here)
			// followed by a sample duration on a second line.
			label.setText(String.format("%s\n38 %s", exampleData.motion.label(2), 
					resources.getString(R.string.u_secs)));			
			
			displayLayout = (LinearLayout)iconWearerLayout_1;
			memberIconsLayout.addView(displayLayout);
			
			// IconWearer2 is daughter 
			LinearLayout iconWearerLayout_2 =  (LinearLayout)inflater.inflate(R.layout.example_member2, null);
			label = iconWearerLayout_2.findViewById(R.id.txtDeviceLabel);
			label.setText(resources.getString(R.string.help_daughter));			

			label = (TextView)iconWearerLayout_2.findViewById(R.id.txtDeviceIsOwnerOrMe);
			// Members that are neither the owner nor this device get an empty owner line.
			label.setText("");			

			label = (TextView)iconWearerLayout_2.findViewById(R.id.txtIcoHeartbeat);
			label.setText(String.format("45 %s", 
					resources.getString(R.string.u_secs)));			
			label = (TextView)iconWearerLayout_2.findViewById(R.id.txtIcoLastComms);
			label.setText(String.format("45 %s", 
					resources.getString(R.string.u_secs)));			

			label = (TextView)iconWearerLayout_2.findViewById(R.id.txtIcoMotionInfo);
			label.setText(String.format("%s\n1 %s", exampleData.motion.label(8), 
					resources.getString(R.string.u_hr)));			

			displayLayout = (LinearLayout)iconWearerLayout_2;
			memberIconsLayout.addView(displayLayout);

			// IconWearer4 is son - phone member
			LinearLayout iconWearerLayout_4 =  (LinearLayout)inflater.inflate(R.layout.example_member4, null);
			label = iconWearerLayout_4.findViewById(R.id.txtDeviceLabel);
			label.setText(resources.getString(R.string.help_son));			

			label = (TextView)iconWearerLayout_4.findViewById(R.id.txtDeviceIsOwnerOrMe);
			label.setText("");			

			label = (TextView)iconWearerLayout_4.findViewById(R.id.txtIcoHeartbeat);
			label.setText(String.format("23 %s", 
					resources.getString(R.string.u_mins)));			
			label = (TextView)iconWearerLayout_4.findViewById(R.id.txtIcoLastComms);
			label.setText(String.format("23 %s", 
					resources.getString(R.string.u_mins)));			

			label = (TextView)iconWearerLayout_4.findViewById(R.id.txtIcoMotionInfo);
			label.setText(String.format("%s\n23 %s", exampleData.motion.label(1), 
					resources.getString(R.string.u_mins)));			
			
			displayLayout = (LinearLayout)iconWearerLayout_4;
			memberIconsLayout.addView(displayLayout);
			
			// IconWearer3 is grandmother - owner
			LinearLayout iconWearerLayout_3 =  (LinearLayout)inflater.inflate(R.layout.example_member3, null);
			label = iconWearerLayout_3.findViewById(R.id.txtDeviceLabel);
			label.setText(resources.getString(R.string.help_grandmother));			

			label = (TextView)iconWearerLayout_3.findViewById(R.id.txtDeviceIsOwnerOrMe);
			label.setText(resources.getString(R.string.member_owner));	
			
			label = (TextView)iconWearerLayout_3.findViewById(R.id.txtIcoHeartbeat);
			label.setText(String.format("24 %s", 
					resources.getString(R.string.u_secs)));			
			label = (TextView)iconWearerLayout_3.findViewById(R.id.txtIcoLastComms);
			label.setText(String.format("24 %s", 
					resources.getString(R.string.u_secs)));			

			label = (TextView)iconWearerLayout_3.findViewById(R.id.txtIcoMotionInfo);
			label.setText(String.format("%s\n3 %s", exampleData.motion.label(12), 
					resources.getString(R.string.u_mins)));			

			displayLayout = (LinearLayout)iconWearerLayout_3;
			memberIconsLayout.addView(displayLayout);
			memberIconsLayout.invalidate();

		} catch (Exception e) {
			app.logException(tag, e, null);
		}
	}
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
		String tag = className + ".onConfigurationChanged: ";

		// Orientation is checked again on every configuration change, and the new dirty value
		// controls the next onStart and onResume.
		dirty = app.setRequiredOrientation(tag, self);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
		String tag = className + ".onKeyDown: ";
		// BACK key backs out of web history or closes help
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Before setContentView the WebView is null, so BACK falls through to the default
			// handling.
			if (helpWebView == null) break;
			if (helpWebView.canGoBack()) {
				helpWebView.goBack();
				return true;
			}
			// Only the first press closes help; repeated events from a held key go to the default
			// handling.
			if (msg.getRepeatCount() == 0) {
				closeActivity();
				return true;
			}
		}			
		return super.onKeyDown(keyCode, msg);
    }
    
    @Override
	public void onPause() {
		super.onPause();
		String tag = className + ".onPause: ";
		// The timer is only stopped here, so onResume can start the same instance again.
		stopRefreshTimer();
		if (app.activity == this) {
			app.activity = null;
			app.activityView = null;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop(); 		
		String tag = className + ".onStop: ";
		stopRefreshTimer();
		// Dropping the timer makes the next onStart create a new one.
		refreshTimer = null;
		if (app.activity == this) {
			app.activity = null;
			app.activityView = null;
		}
	}

	public void closeActivity() {
		// Close the activity  
		headerText.setText(resources.getString(R.string.help_closing_help));
		// finish is posted to the view's queue, so it runs after the current event handling
		// returns and the closing text can update first.
		activityRoot.post(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Runs about once a minute: it stamps the last refresh time, checks the monitor service, and
	 * stops its own timer once the app no longer has a main activity, granted permissions, an
	 * active service and a ready device, or is drawing while not switching. Stopping leaves the
	 * timer object in place for startRefreshTimer.
	 */
	public final Runnable refreshTick = new Runnable() {
		@Override 
		public void run() {
			int selector = defaultFlag;
			String tag = className + ".tmrRefreshOnTick.run: ";

			app.registration.lastRefreshMillis = clock.nowMillis();
			try {
				// Monitor critical services here
				app.isServiceRunning(LevService_Monitor.class.getName());
				// If this activity is orphaned, stop watchdog timer.
				boolean activityIsActive = 
						(app.mainActivity != null) &&
								app.registration.permissionsGranted &&
								app.registration.serviceActive &&
								app.registration.deviceReady &&
								(app.isSwitching || (!app.isDrawing));
				if (!activityIsActive)
				{
					stopRefreshTimer();
				}
			} catch (Exception e) {
				app.logException(tag, e, null);
			}
		}			   
	};
	
    /**
     * Stamps the refresh time even when no timer exists, which happens while dirty skips the timer
     * or after onStop.
     */
    public void stopRefreshTimer() {
		String tag = className + ".Stop_tmrRefresh: ";
		app.registration.lastRefreshMillis = clock.nowMillis();
		if (refreshTimer != null) refreshTimer.stop();
    }
 
    /**
     * Reuses an existing timer and builds a new one only when none exists.
     */
    private void startRefreshTimer() {
		String tag = className + ".Start_tmrRefresh: ";
		if (refreshTimer != null) {
    		app.registration.lastRefreshMillis = clock.nowMillis();
    		refreshTimer.start();
    	} else
    		restartRefreshTimer();    	
    }

    private void restartRefreshTimer() {
    	String tag = className + ".Reset_tmrRefresh: ";
		app.registration.lastRefreshMillis = clock.nowMillis();
    	if (refreshTimer != null) refreshTimer.stop();
		refreshTimer = null;
		// Always replaces the old timer. The period is 59980 ms, just under one minute, and the
		// Handler is bound to the thread that calls this, which is the main thread in onStart and
		// onResume.
		refreshTimer = new RepeatingTimer(new Handler(),
				refreshTick, 59980);
		refreshTimer.start();
    }
    
}
