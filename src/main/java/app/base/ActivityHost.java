package app.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

/**
 * Base of the app's activities (through LocaleActivity). It keeps what the dialogs and tasks of
 * the app reach through the activity in front: the application, the root view, a handler on the
 * main thread, and the refresh and dialog hooks.
 * <p>
 * refreshStatus() brings the screen up to date. Here it redraws the views and the options menu;
 * an activity with more to refresh sets refreshRunnable, which refreshStatus() runs on the main
 * thread instead.
 */
public class ActivityHost extends AppCompatActivity {

    public Context context;
    public Context activityContext;
    public Lev_ThisApplication application;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The root of the content view. */
    public View rootView;
    /** The drawer layout of the activity, when it has one. */
    public DrawerLayout mainLayout;
    /** The activity's own refresh, run by refreshStatus() when set. */
    public Runnable refreshRunnable;
    /** The activity whose orientation Lev_ThisApplication.setRequiredOrientation sets. */
    public AppCompatActivity requiredOrientation = this;
    /**
     * True while the activity is being recreated for another orientation; the activity then does
     * no further setup.
     */
    public boolean isBlocked;
    /** Action to run once the drawers have settled, then dropped. */
    public Runnable pendingAction;
    /** Restarts the app: its launcher activity comes up in a new task and this one finishes. */
    public final Runnable restartAction = new Runnable() {
        @Override
        public void run() {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activityContext = this;
        application = (Lev_ThisApplication) getApplication();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        rootView = view;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        rootView = findViewById(android.R.id.content);
    }

    /** Brings what the activity shows up to date, on the main thread. */
    public void refreshStatus() {
        if (refreshRunnable != null) {
            runOnUiThread(refreshRunnable);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null) rootView.invalidate();
                    if (mainLayout != null) mainLayout.invalidate();
                    invalidateOptionsMenu();
                }
            });
        }
    }

    public void refreshState() {
        refreshStatus();
    }

    public void refresh() {
        refreshStatus();
    }

    public void refreshMain() {
        refreshStatus();
    }

    public void refreshAll() {
        refreshStatus();
    }

    public void refreshView() {
        refreshStatus();
    }

    public void refreshLayout() {
        refreshStatus();
    }

    public void refreshMenu() {
        refreshStatus();
    }

    public void updateState() {
        refreshStatus();
    }

    public void updateViews() {
        refreshStatus();
    }

    public void updateStatusText() {
        refreshStatus();
    }

    /**
     * Readies the activity for a dialog put over it: the soft keyboard is hidden and open drawers
     * are closed.
     */
    public void prepareForDialog() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        if (mainLayout != null) mainLayout.closeDrawers();
    }

    /** True while the activity can still show a dialog. */
    public boolean canShowDialog() {
        return !isFinishing() && !isDestroyed();
    }

    /** Starts intent; a failure (no activity for it) is logged. */
    public void launchIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            application.logError("ActivityHost.launchIntent: ", e, intent);
        }
    }

    /** Callers run on any thread (the group sync thread among them): the toast is shown on the UI thread. */
    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityHost.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Runs pendingAction once, if one is pending. */
    public void runPendingAction() {
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) action.run();
    }
}
