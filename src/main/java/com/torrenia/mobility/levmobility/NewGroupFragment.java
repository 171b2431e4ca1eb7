/*
 * Fragment for the page shown when the user has no group yet, offering to join a group, create
 * one, continue or restart. The whole view is inflated and wired in the constructor rather than in
 * onCreateView, and the fragment registers itself as app.eventManager; onCreateView only detaches
 * and returns the prebuilt rootView. Which controls show is fixed at construction from application
 * flags: isSoundEnabled picks the continue layout over the create-group layout, hideGroupButtons
 * hides the three group toggles, pendingCount shows restart, and isLoggedIn shows two database
 * entries. Most click handlers read app.mainActivity at click time and drive page changes, drawers
 * and dialogs through it.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.DateUtils;
import app.resources.DrawableLoader;
import app.helpers.EditDeviceLabelDialog;
import app.helpers.LocaleHelper;
import app.helpers.LogoVersionView;

public class NewGroupFragment extends Fragment
{
    /**
     * Handed to EditDeviceLabelDialog; each run constructs a new ReloadTask.
     */
    public final Runnable reloadRunnable = new Runnable()
    {
        public void run()
        {
            new ReloadTask();
        }
    };
    public final Context context;
    public final Lev_ThisApplication app;
    public final DateUtils threadPool;
    public View rootView;
    public TextView instructionsText;
    public TextView createGroupFreeText;
    public TextView createGroupFreeExtraText;
    public TextView joinInstructionsText;
    public TextView joinInstructionsText2;
    public TextView joinFreeText;
    public LinearLayout scrollLayout;
    public LinearLayout continueLayout;
    public LinearLayout createGroupLayout;
    public ToggleButton joinExistingToggle;
    public ToggleButton continueToggle;
    public ToggleButton addNewGroupToggle;
    public ToggleButton restartToggle;
    /**
     * These navigation views start null and stay null if inflation fails before they are found.
     */
    public ToggleButton rightMenuToggle = null;
    public ToggleButton mainMenuToggle = null;
    public TextView rightPageText = null;
    public ToggleButton nextGroupPageToggle = null;
    public LinearLayout nextGroupPageLayout;
    public Long groupId = null;
    public String pendingGroupName = null;

    public NewGroupFragment()
    {
        super();
        // Log prefix shared by every handler below.
        final String tag = "TabPageNewGroup".concat(".TabPageNewGroup NEW: ");
        context = LocaleHelper.appContext;
        Resources resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        threadPool = app.dateUtils;
        try
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            DrawableLoader.load(resources, R.drawable.levstonedotcom, null);
            // Registered before inflation, so the application holds this fragment even when the
            // rest of construction fails.
            app.eventManager = this;
            // Inflated with no parent; rootView is a child of this root, which is why onCreateView
            // must detach it.
            LinearLayout root = (LinearLayout) inflater.inflate(R.layout.tabfrag_newgroup, null);
            rootView = root.findViewById(R.id.llNewGroup);

            rightMenuToggle = root.findViewById(R.id.tbGroupPageRightMenu);
            // Both menu toggles close any open drawer first, then open one: the right menu opens
            // menuNavView and the main menu opens navigationView.
            rightMenuToggle.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (app.mainActivity == null) return;
                    app.logEvent(tag, "pressed tbGroupPageRightMenu", AppLogger.pressLogTag, R.id.tbGroupPageRightMenu);
                    app.mainActivity.drawerLayout.closeDrawers();
                    rightMenuToggle.setChecked(false);
                    LevActivity_Main ap = app.mainActivity;
                    ap.drawerLayout.openDrawer(ap.menuNavView, true);
                }
            });
            mainMenuToggle = root.findViewById(R.id.tbGroupPageMainMenu);
            mainMenuToggle.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (app.mainActivity == null) return;
                    app.logEvent(tag, "pressed tbGroupPageMainMenu", AppLogger.pressLogTag, R.id.tbGroupPageMainMenu);
                    app.mainActivity.drawerLayout.closeDrawers();
                    mainMenuToggle.setChecked(false);
                    LevActivity_Main ap = app.mainActivity;
                    ap.drawerLayout.openDrawer(ap.navigationView, true);
                }
            });
            // INVISIBLE keeps the left label's space in the row, unlike GONE on the right label.
            TextView leftPageText = root.findViewById(R.id.txtPageLeft);
            leftPageText.setVisibility(View.INVISIBLE);
            rightPageText = root.findViewById(R.id.txtPageRight);
            // Steps one page forward; the label is hidden just below, so this handler only runs if
            // something makes the label visible again.
            rightPageText.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (app.mainActivity == null) return;
                    app.mainActivity.setCurrentPage(app.mainActivity.currentPage + 1);
                }
            });
            rightPageText.setVisibility(View.GONE);
            nextGroupPageLayout = root.findViewById(R.id.llNextGroupPage);
            nextGroupPageLayout.setVisibility(View.GONE);
            nextGroupPageToggle = root.findViewById(R.id.tbNextGroupPage);
            nextGroupPageToggle.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (app.mainActivity == null) return;
                    app.logEvent(tag, "pressed tbNextGroupPage", AppLogger.pressLogTag, R.id.tbNextGroupPage);
                    nextGroupPageToggle.setChecked(false);
                    // Example: with lastPageIndex 4, currentPage 3 moves to page 4, while
                    // currentPage 4 goes to currentMenuState.
                    LevActivity_Main ap = app.mainActivity;
                    // Wrap around to the first group page after the last one
                    ap.setCurrentPage(ap.currentPage < app.mainActivity.lastPageIndex ? app.mainActivity.currentPage + 1 : app.mainActivity.currentMenuState);
                }
            });
            // Returning true consumes the long press, so the normal click handler does not also
            // fire; this holds even when there is no main activity.
            nextGroupPageToggle.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View view)
                {
                    if (app.mainActivity == null)
                    {
                        return true;
                    }
                    app.logEvent(tag, "long pressed tbNextGroupPage", AppLogger.pressLogTag, R.id.tbNextGroupPage);
                    nextGroupPageToggle.setChecked(false);
                    app.mainActivity.drawerLayout.closeDrawers();
                    LevActivity_Main ap = app.mainActivity;
                    ap.drawerLayout.openDrawer(ap.menuNavView, true);
                    return true;
                }
            });
            scrollLayout = root.findViewById(R.id.llNewGroupScroll);
            continueLayout = root.findViewById(R.id.llNewGroupCreateContinue);
            createGroupLayout = root.findViewById(R.id.llNewGroupCreateGroup);
            joinExistingToggle = root.findViewById(R.id.tbJoinExistingGroup);
            continueToggle = root.findViewById(R.id.tbNewGroupContinue);
            addNewGroupToggle = root.findViewById(R.id.tbAddNewGroup);
            restartToggle = root.findViewById(R.id.tbRestart);
            instructionsText = root.findViewById(R.id.txtNewGroupInstructions);
            createGroupFreeText = root.findViewById(R.id.txtCreateGroupFree);
            createGroupFreeExtraText = root.findViewById(R.id.txtCreateGroupFreeExtra);
            joinInstructionsText = root.findViewById(R.id.txtNewGroupJoinInstructions);
            joinInstructionsText2 = root.findViewById(R.id.txtNewGroupJoinInstructions2);
            joinFreeText = root.findViewById(R.id.txtJoinGroupFree);
            TextView testEditImageText = root.findViewById(R.id.txtTestEditImage);
            // Shown only to logged-in users; a click calls app.database.clearAll(null) before
            // opening the image editor activity.
            testEditImageText.setVisibility(app.isLoggedIn ? View.VISIBLE : View.GONE);
            testEditImageText.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    app.database.clearAll(null);
                    Intent intent = new Intent(context, LevActivityFrag_EditImage.class);
                    app.mainActivity.startActivity(intent);
                }
            });
            TextView deleteStoryEventsText = root.findViewById(R.id.txtDeleteStoryEvents);
            deleteStoryEventsText.setVisibility(app.isLoggedIn ? View.VISIBLE : View.GONE);
            // Makes the same clearAll call without opening anything.
            deleteStoryEventsText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    app.database.clearAll(null);
                }
            });
            // Joining requires main.checkPrerequisites() to pass, after which the dialog is handed
            // reloadRunnable. Failures are logged, not thrown.
            joinExistingToggle.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    app.logEvent(tag, "pressed tbJoinExistingGroup", AppLogger.pressLogTag, R.id.tbJoinExistingGroup);
                    joinExistingToggle.setChecked(false);

                    String callId = String.format("%s.JoinClick: ", "TabPageNewGroup");
                    LevActivity_Main main = app.mainActivity;
                    if (main != null)
                    {
                        try
                        {
                            if (!main.checkPrerequisites()) return;
                            new EditDeviceLabelDialog(reloadRunnable);
                        }
                        catch (Exception e)
                        {
                            app.logException(callId, e, null);
                        }
                    }
                }
            });
            // With isSoundEnabled, the create-group layout and the second join text are hidden,
            // the continue layout is shown, and the service monitor is activated immediately
            // rather than on a tap.
            if (app.isSoundEnabled)
            {
                joinInstructionsText2.setVisibility(View.GONE);
                createGroupLayout.setVisibility(View.GONE);
                continueLayout.setVisibility(View.VISIBLE);
                app.logEvent(tag, "tbNewGroupContinue VISIBLE", AppLogger.actionLogTag, tag.hashCode());
                if (app.serviceMonitor != null)
                {
                    app.serviceMonitor.setActive(true);
                }
                continueToggle.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        app.logEvent(tag, "pressed tbNewGroupContinue", AppLogger.pressLogTag, R.id.tbNewGroupContinue);
                        if (app.serviceMonitor != null)
                        {
                            app.serviceMonitor.setActive(true);
                        }
                        continueToggle.setChecked(false);
                        // Continuing turns off only the auto-group first-time flag, then moves to
                        // the page after currentMenuState.
                        app.mainActivity.setFirstTimeUserAutoGroupOff();
                        LevActivity_Main ap = app.mainActivity;
                        ap.setCurrentPage(ap.currentMenuState + 1);
                    }
                });
            }
            else
            {
                joinInstructionsText2.setVisibility(View.VISIBLE);
                createGroupLayout.setVisibility(View.VISIBLE);
                continueLayout.setVisibility(View.GONE);
            }
            // Creating a group also needs the prerequisite check; it turns off both first-time
            // flags before opening GroupEditDialog with a null argument.
            addNewGroupToggle.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    app.logEvent(tag, "pressed tbAddNewGroup", AppLogger.pressLogTag, R.id.tbAddNewGroup);
                    addNewGroupToggle.setChecked(false);

                    String callId = String.format("%s.NewGroupClick: ", "TabPageNewGroup");
                    LevActivity_Main main = app.mainActivity;
                    if (main != null)
                    {
                        try
                        {
                            if (!main.checkPrerequisites()) return;
                            app.mainActivity.setFirstTimeUserOff();
                            app.mainActivity.setFirstTimeUserAutoGroupOff();
                            new GroupEditDialog(null);
                        }
                        catch (Exception e)
                        {
                            app.logException(callId, e, null);
                        }
                    }
                }
            });
            restartToggle.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (app.mainActivity == null) return;
                    app.logEvent(tag, "pressed tbRestart", AppLogger.pressLogTag, R.id.tbRestart);
                    restartToggle.setChecked(false);
                    app.mainActivity.setFirstTimeUserOff();
                    // isSwitching is set before runInBackground, so it is already true while that
                    // call runs.
                    app.isSwitching = true;
                    app.mainActivity.runInBackground();
                }
            });
            // The three group toggles are shown or hidden together.
            if (app.hideGroupButtons)
            {
                joinExistingToggle.setVisibility(View.GONE);
                addNewGroupToggle.setVisibility(View.GONE);
                continueToggle.setVisibility(View.GONE);
            }
            else
            {
                joinExistingToggle.setVisibility(View.VISIBLE);
                addNewGroupToggle.setVisibility(View.VISIBLE);
                continueToggle.setVisibility(View.VISIBLE);
            }
            // Restart is offered only while pendingCount is positive; zero or a negative count
            // hides it.
            if (app.pendingCount > 0)
            {
                restartToggle.setVisibility(View.VISIBLE);
            }
            else
            {
                restartToggle.setVisibility(View.GONE);
            }
            // Fixed starting state for the text blocks, applied after either branch above.
            instructionsText.setVisibility(View.INVISIBLE);
            createGroupFreeText.setVisibility(View.GONE);
            createGroupFreeExtraText.setVisibility(View.GONE);
            joinInstructionsText.setVisibility(View.VISIBLE);
            joinFreeText.setVisibility(View.GONE);
            // Refreshing the first-time views and adding the logo and version block to
            // scrollLayout both need the main activity, so a fragment built without one lacks that
            // block.
            if (app.mainActivity != null)
            {
                app.mainActivity.refreshFirstTimeViews();
                new LogoVersionView(app.mainActivity, (ViewGroup) scrollLayout, false, false, false);
            }
            // The root carries this fragment as its tag, so code holding the root view can reach
            // the fragment.
            root.setTag(this);
        }
        catch (Exception e)
        {
            // Any failure is only printed; later fields stay null, and rootView may be null, in
            // which case onCreateView returns no view.
            e.printStackTrace();
        }
    }

    /**
     * Returns the view built in the constructor on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState)

    {
        // A view can have only one parent, so rootView is removed from its current one (first the
        // inflated root, later any earlier container) before it is returned; adding it otherwise
        // would throw IllegalStateException.
        if (rootView != null && rootView.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }
}
