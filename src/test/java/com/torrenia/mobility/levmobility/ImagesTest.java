package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Cropping and painting an image (LevActivityFrag_EditImage), started from the group dialog
 * of a new group (GroupEditDialog, the main screen's "Add new group") as the dialog starts it, and
 * the image handed back to the dialog. Landscape: the app's default orientation setting (see
 * ShopTest), on a phone-size screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w470dp-h320dp-land")
public class ImagesTest {

    Lev_ThisApplication app;
    ActivityController<LevActivity_Main> mainController;
    LevActivity_Main main;
    ActivityController<LevActivityFrag_EditImage> editorController;
    GroupEditDialog groupDialog;

    @Before
    public void setUp() {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        // the groups were looked for at an earlier start: no search of the server now
        app.isSearching = false;
        // a registered device, started by the start screen, its service monitor active (the
        // main screen's prerequisites for a new group); no server call is made here
        app.registration.registered = true;
        app.registration.started = true;
        app.registration.active = true;
        mainController = Robolectric.buildActivity(LevActivity_Main.class).setup();
        main = mainController.get();
        ShadowLooper.idleMainLooper();
        // the new-group page's "Add new group"
        app.eventManager.addNewGroupToggle.performClick();
        ShadowLooper.idleMainLooper();
        groupDialog = app.cacheManager;
        assertNotNull(groupDialog);
    }

    @After
    public void tearDown() {
        if (editorController != null) editorController.pause().stop().destroy();
        mainController.pause().stop().destroy();
        if (app.database != null && app.database.db != null) app.database.db.close();
    }

    /** A photo: its left half red, its right half blue. */
    static Bitmap photo(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                photo.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
            }
        }
        return photo;
    }

    /** The editor the dialog's button starts. */
    LevActivityFrag_EditImage openEditor(View button) {
        button.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LevActivityFrag_EditImage.class.getName(), intent.getComponent().getClassName());
        editorController = Robolectric.buildActivity(LevActivityFrag_EditImage.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return editorController.get();
    }

    @Test
    public void cropGivesTheGroupIconASquareOfThePhoto() {
        // a photo taken for the group's icon
        groupDialog.setGroupIconImage(photo(400, 300), false);
        String before = (String) groupDialog.groupIconImage.getTag();

        LevActivityFrag_EditImage editor = openEditor(groupDialog.cropIconText);
        assertEquals(View.VISIBLE, editor.cropButton.getVisibility());
        assertEquals(View.GONE, editor.doneButton.getVisibility());

        editor.cropButton.performClick();
        assertEquals(View.VISIBLE, editor.doneButton.getVisibility());
        editor.doneButton.performClick();
        ShadowLooper.idleMainLooper();

        Bitmap icon = groupDialog.iconBitmap;
        // the fitted crop is the largest square: the photo's height, from its middle
        assertEquals(300, icon.getWidth());
        assertEquals(300, icon.getHeight());
        assertEquals(Color.RED, icon.getPixel(10, 150));
        assertEquals(Color.BLUE, icon.getPixel(290, 150));
        assertNotEquals(before, groupDialog.groupIconImage.getTag());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void paintingOnTheGroupPictureHandsTheStrokesBack() {
        groupDialog.setGroupProfileImage(photo(300, 300), false);

        LevActivityFrag_EditImage editor = openEditor(groupDialog.paintProfileText);
        assertEquals(View.VISIBLE, editor.doneButton.getVisibility());
        // the canvas is put in place once the picture is laid out, and laid out itself a frame later
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        View canvas = editor.paintView;
        assertTrue(editor.paintCanvasLayout.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 60, 0));
        assertFalse(editor.paintView.path.isEmpty());

        editor.doneButton.performClick();
        ShadowLooper.idleMainLooper();

        // the strokes come back as an overlay the size of the picture, kept by the dialog (as the
        // text it saves with the group); the pixels of the strokes are not checked (Robolectric's
        // graphics on this machine don't draw paths)
        Bitmap strokes = groupDialog.paintBitmap;
        assertNotNull(strokes);
        assertEquals(300, strokes.getWidth());
        assertEquals(300, strokes.getHeight());
        assertNotNull(groupDialog.groupProfilePaintImage.getTag());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void editorOpenedInTheOtherOrientationIgnoresTouchesAndClosesOnBack() {
        groupDialog.setGroupIconImage(photo(400, 300), false);
        // set to portrait on a landscape screen: the editor waits for the turn and sets up nothing
        app.prefs.edit().putString("lp_screenorientation", "Portrait").commit();
        LevActivityFrag_EditImage editor = openEditor(groupDialog.cropIconText);
        assertTrue(editor.isBlocked);

        long t = SystemClock.uptimeMillis();
        // no view is there to take the touch, so it goes to the activity
        editor.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(editor.isFinishing());
    }
}
