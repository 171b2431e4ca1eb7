package com.torrenia.mobility.levmobility;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.DateUtils;
import app.helpers.DrawerStateListener;
import app.helpers.FabAlertsClickListener;
import app.helpers.GroupNextClickListener;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.NextPageClickListener;
import app.helpers.PreviousPageClickListener;

/**
 * Main screen activity. It registers itself with the application object and passes camera and
 * gallery results back to the dialogs that the application holds. Layout setup is guarded so that
 * a failure is logged and does not crash the screen.
 */
public class LevActivity_Main extends LocaleActivity
{
    public Lev_ThisApplication app6;
    public DrawerLayout drawerLayout;
    public Resources resources;
    public NavigationView menuNavView;
    public  NavigationView navigationView;

    public ToggleButton eventAlertToggle;
    public ToggleButton alertsToggle;
    public LinearLayout fabRefreshLayout;
    public LocalBroadcastManager broadcastManager;
    public ToggleButton gpsToggle;
    public ViewPager viewPager;
    public ToggleButton editButton;
    public DateUtils dataManager;
    public TextView statusText2;
    public TextView countText;
    public TextView eventText;
    public ToggleButton fabHelpToggle;
    public ProgressBar progressBar = null;
    public ToggleButton selectedToggle = null;
    public LevDbSync groupRequest = null;
    public String selectedGroupId = "0";
    public String adminRole = "Admin";
    public int groupViewMode = 0;
    public int currentPage = 0;
    public int currentMenuState = 0;

    /**
     * Passes image results to the dialog that started the request. Codes in the 15x range are
     * gallery picks, and the image is read from the returned intent. Codes in the 10x range are
     * camera captures, and the dialog processes its own capture file without the intent. Each code
     * matches at most one of the separate if blocks. Any exception, including one from super, is
     * logged under checkTag and not rethrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        int prefScreen;
        String captureFileMsg;
        String checkTag = String.format(this.app6.logFormat, "%s.onActivityResult(%d, %d, data)", "LevActivity_Main", new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode)});
        try
        {
            // Let the base class and any fragments see the result before this activity handles it.
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == 155)
            {
                // -1 is Activity.RESULT_OK. Only then is there an image to load.
                if (resultCode == -1)
                {
                    Dialog_TaskDetailMenu taskDetailMenu = this.app6.storyManager;
                    String galleryTag = String.format("%s.ProcessGalleryImageFile: ", "Dialog_TaskDetailMenu");
                    try
                    {
                        // The first argument to loadImage is null here, and the image comes only
                        // from the intent returned by the gallery.
                        taskDetailMenu.loadImage(null, taskDetailMenu.app.colorHelper.getImageFromIntent(data));
                    }
                    catch (Exception ex)
                    {
                        // The failure is logged under the dialog's own tag, so the outer handler
                        // never sees it and no toast appears.
                        taskDetailMenu.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    // Any result other than OK shows a toast. 0 (RESULT_CANCELED) gets the
                    // cancelled text, and every other code gets the failed text.
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            if (requestCode == 105)
            {
                if (resultCode == -1)
                {
                    // The captured file is processed by the dialog. The returned intent is not
                    // used for camera results.
                    this.app6.storyManager.processCapturedImage();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }

            if (requestCode == 154)
            {
                if (resultCode == -1) {
                    Dialog_NewMessage newMessageDialog = this.app6.preferenceStore;
                    String galleryTag = String.format("%s.ProcessGalleryImageFile: ", "Dialog_NewMessage");
                    try
                    {
                        newMessageDialog.loadImage(null, newMessageDialog.app.colorHelper.getImageFromIntent(data));
                    }
                    catch (Exception ex)
                    {
                        newMessageDialog.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            if (requestCode == 104)
            {
                if (resultCode == -1)
                {
                    this.app6.preferenceStore.processCapturedImageFile();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }

            if (requestCode == 151)
            {
                if (resultCode == -1)
                {
                    Dialog_EditMember editMemberDialog = this.app6.dialogManager;
                    String galleryTag = String.format("%s.ProcessGalleryImageFile: ", "Dialog_EditMember");
                    try
                    {
                        editMemberDialog.loadImage(null, editMemberDialog.app.colorHelper.getImageFromIntent(data));
                    }
                    catch (Exception ex)
                    {
                        editMemberDialog.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            if (requestCode == 101)
            {
                if (resultCode == -1)
                {
                    this.app6.dialogManager.processCapturedImageFile();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }

            if (requestCode == 152)
            {
                if (resultCode == -1)
                {
                    // Dialog_EditGroup has two image slots. Code 152/102 fills the icon and
                    // 153/103 fills the profile image, so the codes must not be swapped.
                    Dialog_EditGroup editGroupDialog = this.app6.cacheManager;
                    String galleryTag = String.format("%s.ProcessGalleryIconImageFile: ", "Dialog_EditGroup");
                    try
                    {
                        editGroupDialog.loadIconImage(null, editGroupDialog.app.colorHelper.getImageFromIntent(data));
                    }
                    catch (Exception ex)
                    {
                        editGroupDialog.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            if (requestCode == 102)
            {
                if (resultCode == -1)
                {
                    this.app6.cacheManager.processCapturedIconFile();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }

            if (requestCode == 153)
            {
                if (resultCode == -1)
                {
                    Dialog_EditGroup editGroupDialog = this.app6.cacheManager;
                    String galleryTag = String.format("%s.ProcessGalleryProfileImageFile: ", "Dialog_EditGroup");
                    try
                    {
                        editGroupDialog.loadProfileImage(null, editGroupDialog.app.colorHelper.getImageFromIntent(data));
                    }
                    catch (Exception ex)
                    {
                        editGroupDialog.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            if (requestCode == 103)
            {
                if (resultCode == -1)
                {
                    this.app6.cacheManager.processCapturedProfileFile();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            if (requestCode == 156)
            {
                if (resultCode == -1)
                {
                    Dialog_EditTask editTaskDialog = this.app6.fileManager;
                    String galleryTag = String.format("%s.ProcessGalleryTaskInfoImageFile: ", "Dialog_EditTask");
                    try
                    {
                        editTaskDialog.loadImage(null, editTaskDialog.app.colorHelper.getImageFromIntent(data));
                    }
                    catch (Exception ex)
                    {
                        editTaskDialog.app.logError(galleryTag, ex, null);
                    }
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;
                    if (resultCode == 0) {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
            if (requestCode == 106)
            {
                if (resultCode == -1)
                {
                    this.app6.fileManager.processCapturedImageFile();
                }
                else
                {
                    prefScreen = R.string.toast_image_capture_failed;

                    if (resultCode == 0)
                    {
                        prefScreen = R.string.toast_image_capture_cancelled;
                    }
                    captureFileMsg = this.resources.getString(prefScreen);
                    showToastLong(captureFileMsg);
                }
            }
        }
        catch (Exception ex)
        {
            this.app6.logError(checkTag, ex, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        // super.onCreate must run before any view or support action bar call.
        super.onCreate(savedInstanceBundle);
        String checkTag = "LevActivity_Main".concat(".onCreate: ");
        // The application object holds the shared state. Registering this activity as mainActivity
        // lets other components reach it.
        this.app6 = ((Lev_ThisApplication) getApplication());
        this.dataManager = this.app6.dateUtils;
        this.app6.mainActivity = this;
        // Strings come from the locale helper's context, so they follow the app's chosen language
        // rather than the system one.
        this.baseContext = LocaleHelper.appContext;
        this.resources = this.baseContext.getResources();

        this.dirty = false;

        this.app6.isEnabled = (this.app6.isRefreshing || this.app6.settingsHolder.enabledFlag);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(this.app6.closeActionName);
        // The close receiver is registered before the orientation check. It is therefore in place
        // even when the rest of setup is skipped by the early return below.
        this.broadcastManager.registerReceiver(this.closeReceiver, filter);
        // When setRequiredOrientation reports true, onCreate stops here and no layout is set up.
        this.dirty = this.app6.setRequiredOrientation(checkTag, this.requiredOrientation);
        if (this.dirty) {
            return;
        }
        this.dirty = false;
        // enableSlowWholeDocumentDraw exists only from API 21. It has to be called before any
        // WebView is created, so it comes before setContentView.
        if (Build.VERSION.SDK_INT >= 21) {
            WebView.enableSlowWholeDocumentDraw();
        }
        this.app6.tracker.initialize();
        String catchTag = String.format("%s.setupLayoutViews(%s): ", "LevActivity_Main", checkTag);
        try
        {
            // Unit strings are loaded before the layout is inflated.
            this.app6.loadUnitStrings(this.resources);

            setContentView(R.layout.activity_main);

            // Preferences are created lazily here because every getPref call below reads them.
            if (this.app6.preferences == null) {
                this.app6.preferences = PreferenceManager.getDefaultSharedPreferences(this);
            }
            this.dataManager.currentTimestamp();
            this.dataManager.nowTimestamp();

            // Driver mode uses group view mode 1. Every other mode uses 3.
            this.groupViewMode = (this.app6.isDriverMode ? 1 :3);
            // These three values are read before the switch, because logging modes 1 and 2 depend
            // on height and width. Each read falls back to the current field value when the
            // preference is absent.
            this.app6.maxEventLogId = this.app6.getPrefInt("cbp_loggingmode", this.app6.maxEventLogId);
            this.app6.width = this.app6.getPrefInt("ActiveShiftCount", this.app6.width);
            this.app6.height = this.app6.getPrefInt("ActiveJobCount", this.app6.height);

            // Logging mode: 0 off, 1 while jobs are active, 2 while shifts are active, 3 always
            switch (this.app6.maxEventLogId) {
                case 0:
                    this.app6.isNetworkAvailable = false;
                    break;
                case 1:
                    this.app6.isNetworkAvailable = (this.app6.height > 0);
                    break;
                case 2:
                    this.app6.isNetworkAvailable = (this.app6.width > 0);
                    break;
                case 3:
                    this.app6.isNetworkAvailable = true;
                    break;
                // An unknown logging mode is treated like mode 0.
                default:
                    this.app6.isNetworkAvailable = false;
                    break;
            }
            this.app6.machineName = this.app6.getPrefString("MachineName", this.app6.machineName);
            this.app6.regAccountId = this.app6.getPrefString("RegAccountID", this.app6.regAccountId);
            this.app6.registrationId = this.app6.getPrefString("RegistrationID", this.app6.registrationId);
            this.app6.isInitialized = this.app6.getPrefBoolean("LicenseAccepted", this.app6.isInitialized);

            this.app6.isSaved = this.app6.getPrefBoolean("cbp_adminmode", this.app6.isSaved);
            this.adminRole = this.app6.getPrefString("lp_memberprivileges", this.adminRole);

            this.selectedGroupId = this.app6.getPrefString("widthPixels", this.selectedGroupId);

            this.app6.attachMainActivity(this);
            Object[] parms = {Integer.valueOf(this.app6.displayMetrics.widthPixels)};
            String.format(this.app6.logFormat, "%d", parms);

            // isBackgroundAllowed has to be loaded here, before the sync tip and the help button
            // visibility below are decided from it.
            this.app6.isBackgroundAllowed = this.app6.getPrefBoolean("show_txtSyncTip", this.app6.isBackgroundAllowed);
            this.app6.isLoaded = this.app6.getPrefBoolean("show_txtSectionCloseTip", this.app6.isLoaded);

            // The sync object is built only after the preference values above are loaded into the
            // application object.
            this.groupRequest = new LevDbSync(this.app6.dbSource, this.app6);

            // The value is read into the tracker before reset() is called on the same helper.
            this.app6.tracker.loadedValue = this.app6.database.dbHelper.loadValue(null);
            this.app6.database.dbHelper.reset();

            ActionBar mSupportActionBar = getSupportActionBar();

            if (mSupportActionBar != null)
            {
                mSupportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
                mSupportActionBar.setDisplayHomeAsUpEnabled(true);
            }
            // mainLayout and drawerLayout refer to the same view, so invalidating either one
            // redraws the whole drawer layout.
            this.mainLayout = (this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout));

            this.drawerLayout.invalidate();
            this.selectedToggle = ((ToggleButton) findViewById(R.id.tbSpinner));
            this.selectedToggle.setVisibility(View.GONE);
            this.progressBar = ((ProgressBar) findViewById(R.id.pbSpinner));
            this.progressBar.setVisibility(View.GONE);
            // The wait spinner is shown during setup and hidden at the end. If an exception is
            // thrown inside the try, the hide call is skipped and the spinner stays visible.
            setWaitSpinnerVisible(true);
            this.mainLayout.invalidate();
            this.drawerLayout.setDrawerListener(new DrawerStateListener(this));
            this.navigationView = ((NavigationView) findViewById(R.id.nav_view_left));
            this.menuNavView = ((NavigationView) findViewById(R.id.nav_view_right));
            this.viewPager = ((ViewPager) findViewById(R.id.viewpager));

            // The drawer contents need navigationView and menuNavView to be looked up first.
            setupLeftDrawerContent(this.navigationView);
            setupRightDrawerContent(this.menuNavView);

            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.clMain);

            ((LinearLayout) findViewById(R.id.llBottomMenu)).setOnClickListener(new BottomMenuClickListener(this, catchTag));
            RelativeLayout bottomMenuLayout = ((RelativeLayout) findViewById(R.id.rlBottomMenu));

            this.statusText2 = ((TextView) findViewById(R.id.txtFabPageLeft));
            this.statusText2.setOnClickListener(new PreviousPageClickListener(this));

            this.countText = ((TextView) findViewById(R.id.txtFabPageRight));
            this.countText.setOnClickListener(new NextPageClickListener(this));

            this.fabRefreshLayout = ((LinearLayout) findViewById(R.id.llFabRefresh));
            this.gpsToggle = ((ToggleButton) findViewById(R.id.tbFabRefresh));
            this.eventText = ((TextView) findViewById(R.id.txtSyncTip));
            this.eventText.setText(this.resources.getString(R.string.tip_click_to_refresh));
            // The refresh tip and the highlighted refresh background appear only when this flag is
            // set and currentPage is greater than currentMenuState. Otherwise the plain background
            // is used.
            if (this.app6.isBackgroundAllowed && this.currentPage > this.currentMenuState)
            {
                this.eventText.setVisibility(View.VISIBLE);
                this.app6.colorHelper.setViewBackground(this.gpsToggle, this.app6.colorHelper.panelRoundFabRefreshHighlight);
            }
            else
            {
                this.eventText.setVisibility(View.GONE);
                this.app6.colorHelper.setViewBackground(this.gpsToggle, this.app6.colorHelper.panelRoundFabRefresh);
            }
            this.app6.setToggleTexts(this.gpsToggle, this.resources.getString(R.string.btn_redraw), this.resources.getString(R.string.btn_sync));
            // The refresh button starts hidden. Its background and texts are still set now, so it
            // is ready once it is shown.
            this.gpsToggle.setVisibility(View.GONE);

            this.gpsToggle.setOnClickListener(new FabRefreshClickListener(this, catchTag));
            this.gpsToggle.setOnLongClickListener(new FabRefreshLongClickListener(this, catchTag));

            this.alertsToggle = ((ToggleButton) findViewById(R.id.tbFabAlerts));
            this.app6.setToggleTexts(this.alertsToggle, this.resources.getString(R.string.notification_new_alerts), this.resources.getString(R.string.btn_sync));
            this.alertsToggle.setOnClickListener(new FabAlertsClickListener(this, catchTag));

            this.eventAlertToggle = ((ToggleButton) findViewById(R.id.tbFabEvents));
            this.app6.setToggleTexts(this.eventAlertToggle, this.resources.getString(R.string.story_events), this.resources.getString(R.string.btn_sync));
            this.eventAlertToggle.setOnClickListener(new GroupNextClickListener(this, catchTag));
            // Both alert buttons start hidden. showHideAlertFab below decides their state.
            this.alertsToggle.setVisibility(View.GONE);
            this.eventAlertToggle.setVisibility(View.GONE);

            this.editButton = ((ToggleButton) findViewById(R.id.tbFabHelp));
            this.editButton.setVisibility(View.GONE);
            this.editButton.setOnClickListener(new HelpClickListener(this, catchTag));

            // 8 is View.GONE and 0 is View.VISIBLE. The help button is hidden when
            // isBackgroundAllowed is true, which overrides the GONE set just above.
            int i = this.app6.isBackgroundAllowed ? 8 : 0;
            this.editButton.setVisibility(i);

            showHideAlertFab(false);
            // groupsLoaded is cleared before the active groups are requested, so the group list
            // counts as not yet loaded until that request sets it.
            this.app6.groupsLoaded = false;

            this.app6.getMyActiveGroups(catchTag, false);

            // The navigation is refreshed after the group request is started and before the
            // spinner is hidden.
            refreshNavigation();

            setWaitSpinnerVisible(false);

            this.mainLayout.invalidate();
        } catch (Exception ex) {
            this.app6.logError(catchTag, ex, null);
        }
    }
}
