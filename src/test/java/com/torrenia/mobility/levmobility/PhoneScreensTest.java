package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import com.torrenia.mobility.trustedelderlycare.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The first screens on a phone of 360 x 740 dp, turned as the app's default orientation setting
 * asks, walked by touch from the start screen: each
 * control that a screen shows has a size, lies on the screen (or in something that scrolls) and
 * takes the touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w740dp-h360dp-land")
public class PhoneScreensTest {

    Lev_ThisApplication app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
    ActivityController<LevActivity_Main> controller;

    @After
    public void tearDown() {
        GroupPageTest.close(app, controller);
    }

    /** The control's id, and the ids of the app's views around it (which screen or dialog). */
    static String name(View v) {
        String name = v.getId() == View.NO_ID ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId());
        String in = "";
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            int id = ((View) p).getId();
            if (id != View.NO_ID && v.getResources().getResourcePackageName(id).equals(v.getContext().getPackageName())) {
                in += " in " + v.getResources().getResourceEntryName(id);
            }
        }
        return name + in;
    }

    static boolean scrolls(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof ScrollView || p instanceof HorizontalScrollView || p instanceof NestedScrollView
                    || p instanceof AbsListView || p instanceof ViewPager) return true;
        }
        return false;
    }

    /** Every control that the window shows can be seen whole (or scrolled to) and has a word or a shape. */
    static void assertUsable(View root) {
        if (root.isShown() && root.hasOnClickListeners()) {
            String name = name(root);
            assertTrue(name + " is 0 px", root.getWidth() > 0 && root.getHeight() > 0);
            Rect seen = new Rect();
            assertTrue(name + " is off the screen or cut off", scrolls(root) || root.getGlobalVisibleRect(seen)
                    && seen.width() == root.getWidth() && seen.height() == root.getHeight());
            if (root instanceof TextView && !(root instanceof CompoundButton)) {
                TextView t = (TextView) root;
                boolean drawn = t.getBackground() != null || t.getCompoundDrawables()[0] != null || t.getCompoundDrawables()[1] != null;
                assertTrue(name + " has no word", t.getText().length() > 0 || drawn);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) assertUsable(g.getChildAt(i));
        }
    }

    /** Scrolls the control into sight where it scrolls, then touches it at its centre as a finger would. */
    static void tap(View v) {
        String name = name(v);
        if (scrolls(v)) v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        assertTrue(name + " is not shown", v.isShown());
        assertTrue(name + " is 0 px", v.getWidth() > 0 && v.getHeight() > 0);
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        assertTrue(name + " is off the screen", x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight());
        boolean[] clicked = {false};
        v.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int type) {
                clicked[0] |= type == AccessibilityEvent.TYPE_VIEW_CLICKED;
            }
        });
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        v.setAccessibilityDelegate(null);
        assertTrue(name + " is not reached by a touch", clicked[0]);
    }

    static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        assertUsable(d.getWindow().getDecorView());
        return d;
    }

    @Test
    public void firstScreensAreUsableByTouchOnAPhone() throws Exception {
        // the start screen and its consent dialog
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestServer.pointAppAtGateway(app);
        LevActivity_Start start = Robolectric.buildActivity(LevActivity_Start.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog consent = shownDialog();
        tap(consent.findViewById(R.id.tvDialogPositiveText));
        assertFalse(consent.isShowing());
        assertUsable(start.getWindow().getDecorView());
        tap(start.registerButton);
        GroupPageTest.waitFor(() -> !start.registering);
        Intent toMain = shadowOf(start).getNextStartedActivity();
        assertNotNull(toMain);

        // a group of this device on the server, licensed and valid (test code only)
        TestServer.licenseDevice(app.registration.tmmId);
        assertEquals(0, new DbTmmService(app.connectionFlags, app).saveRegisterDeviceApp().code);
        GroupPageTest.storeValidGroup(app, "Fam", "Family");
        app.registration.started = true;
        app.registration.active = true;

        // the main screen: the new group page, its join dialog and the two drawers
        controller = Robolectric.buildActivity(LevActivity_Main.class, toMain).setup();
        LevActivity_Main main = controller.get();
        MainScreenTest.settle(main);
        assertEquals(0, main.currentPage);
        assertUsable(main.getWindow().getDecorView());
        tap(app.eventManager.joinExistingToggle);
        shownDialog().cancel();
        tap(app.eventManager.mainMenuToggle);
        assertUsable(main.getWindow().getDecorView());
        tap(main.menuToggle);
        shownDialog().cancel();
        main.drawerLayout.closeDrawers();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(app.eventManager.rightMenuToggle);
        assertUsable(main.getWindow().getDecorView());
        main.drawerLayout.closeDrawers();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // the group page, the tips that it offers, its sections and its story
        tap(main.countText);
        MainScreenTest.settle(main);
        assertEquals(1, main.currentPage);
        shownDialog().cancel();
        assertUsable(main.getWindow().getDecorView());
        tap(main.currentGroup.tabPage.buttonRow);
        assertUsable(main.getWindow().getDecorView());
        tap(main.currentGroup.tabPage.groupHeader.storySection.detailHeader);
        assertUsable(main.getWindow().getDecorView());
    }
}
