// Stands in for AppCompat's androidx.appcompat.app.AppCompatActivity: an android.app.Activity
// whose support action bar is the framework action bar of its theme, with the FragmentManager
// that the activity's pager adapters are given.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {

    private FragmentManager mFragments;
    private ActionBar mActionBar;

    public AppCompatActivity() {
    }

    public FragmentManager getSupportFragmentManager() {
        if (mFragments == null) {
            mFragments = new FragmentManager();
        }
        return mFragments;
    }

    /** Null when the theme gives the activity no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar frameworkBar = getActionBar();
        if (frameworkBar == null) return null;
        if (mActionBar == null) {
            mActionBar = new ActionBar(frameworkBar);
        }
        return mActionBar;
    }
}
