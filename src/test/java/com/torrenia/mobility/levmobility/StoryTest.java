package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenia.mobility.trustedelderlycare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The group story and sending a message on the page of a group this device belongs to.
 * The registration, the group and its members are the state a sync leaves in the local database;
 * the app's default setting shows the main screen in landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StoryTest {

    static final long GROUP = 7001L, OTHER_GROUP = 7002L, ME = 8001L, GRAN = 8002L;

    Lev_ThisApplication app;
    LevActivity_Main main;
    TabPageGroupFragment page;

    @Before
    public void setUp() {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.setLocationConsent("StoryTest", true);
        app.registration.registered = true;
        app.registration.tmmId = 501;
        app.registration.started = true;
        app.registration.active = true;

        DatabaseHelper.GroupTable.GroupRecord g = app.database.groupTable.new GroupRecord();
        g.regGroupId = GROUP;
        g.name = "Family";
        g.label = "Fam";
        g.ownerId = 501L;
        g.ownerFlag = 1L;
        g.expiryMs = System.currentTimeMillis() + 30L * 86400000L;
        app.database.groupTable.upsert(g);
        addMember(ME, 501L, "Me");
        addMember(GRAN, 502L, "Gran");
        app.database.groupTable.refresh();
    }

    @After
    public void tearDown() {
        if (app.database != null && app.database.db != null) app.database.db.close();
    }

    void addMember(long memberId, long tmmId, String name) {
        DatabaseHelper.MemberTable.MemberRecord m = app.database.members.new MemberRecord();
        m.groupId = GROUP;
        m.memberId = memberId;
        m.tmmId = tmmId;
        m.label = name;
        m.memberName = name;
        app.database.members.saveMemberRecord(m);
    }

    /** A story event as the sync stores it from the server; seen events are acknowledged. */
    void addEvent(long logId, long group, long type, long memberId, String name, String text, long minutesAgo, boolean seen) {
        long at = System.currentTimeMillis() - minutesAgo * 60000L;
        DatabaseHelper.StoryEventTable.StoryEvent e = app.database.storyEvents.new StoryEvent();
        e.eventLogId = logId;
        e.groupId = group;
        e.eventType = type;
        e.memberId = memberId;
        e.memberName = name;
        e.eventText = text;
        e.eventTimeMs = at;
        e.createdMs = at;
        e.updatedMs = at;
        e.lastUpdate = at;
        if (seen) e.ackTime = at;
        app.database.storyEvents.storeEvent(e);
    }

    /** The main screen on the group's page, as the app opens it. */
    TabPageGroupFragment openGroupPage() {
        main = Robolectric.buildActivity(LevActivity_Main.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.setCurrentPage(main.firstGroupIndex);
        ShadowLooper.idleMainLooper();
        page = main.groups.get(0).tabPage;
        settle();
        return page;
    }

    /**
     * Lets the page's sync thread (started when the page opens, and after a message is posted)
     * finish and redraw the page: waits until it has not been running for half a second.
     */
    void settle() {
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 25; i++) {
            ShadowLooper.idleMainLooper();
            quiet = page.attached ? 0 : quiet + 1;
            sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    GroupSectionRenderer.StorySection openStory() {
        GroupSectionRenderer.StorySection story = page.groupHeader.storySection;
        story.detailHeader.performClick();
        return story;
    }

    /** The loaders run on threads of their own and post to the page: waits (bounded) for a state. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the event rows of the story list, top to bottom. */
    static List<String> rows(GroupSectionRenderer.StorySection story) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < story.eventsLayout.getChildCount(); i++) {
            View row = story.eventsLayout.getChildAt(i);
            TextView text = row.findViewById(R.id.txtEventText);
            if (row.getId() == R.id.llStoryEvent && text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    static View row(GroupSectionRenderer.StorySection story, String text) {
        for (int i = 0; i < story.eventsLayout.getChildCount(); i++) {
            View row = story.eventsLayout.getChildAt(i);
            TextView t = row.findViewById(R.id.txtEventText);
            if (t != null && t.getText().toString().equals(text)) return row;
        }
        throw new AssertionError("no story row " + text);
    }

    static List<String> awaitRows(GroupSectionRenderer.StorySection story, String... expected) {
        await(() -> rows(story).equals(Arrays.asList(expected)));
        return rows(story);
    }

    long countEvents(String where, String... args) {
        return app.database.storyEvents.count(where, args);
    }

    // ------------------------------------------------------------------------ story section

    @Test
    public void storyShowsNewEventsFirstAndAckAllShowsTheWholeStory() {
        addEvent(1L, GROUP, 121L, GRAN, "Gran", "Lunch was nice", 90, true);
        addEvent(2L, GROUP, 121L, GRAN, "Gran", "Call me", 10, false);
        addEvent(3L, OTHER_GROUP, 121L, 9001L, "Bob", "Other group", 5, false);
        openGroupPage();

        GroupSectionRenderer.StorySection story = openStory();
        assertTrue(story.expanded);
        assertEquals(View.VISIBLE, story.detailLayout.getVisibility());
        // unread events come first, on their own
        assertEquals(Arrays.asList("Gran Says\nCall me"), awaitRows(story, "Gran Says\nCall me"));
        assertEquals(1L, story.unackCount);

        story.ackAllToggle.performClick();
        assertEquals(0L, countEvents("RegGroupID=? AND AckTimestamp_ms IS NULL", String.valueOf(GROUP)));
        // the other group's event is not touched
        assertEquals(1L, countEvents("RegGroupID=? AND AckTimestamp_ms IS NULL", String.valueOf(OTHER_GROUP)));
        assertEquals(Arrays.asList("Gran Says\nCall me", "Gran Says\nLunch was nice"),
                awaitRows(story, "Gran Says\nCall me", "Gran Says\nLunch was nice"));
    }

    @Test
    public void typeFilterKeepsTheCheckedEventTypes() {
        addEvent(1L, GROUP, 121L, GRAN, "Gran", "Lunch was nice", 30, true);
        addEvent(2L, GROUP, 120L, ME, "Me", null, 20, true);
        addEvent(3L, GROUP, 121L, ME, "Me", "See you", 10, true);
        openGroupPage();
        GroupSectionRenderer.StorySection story = openStory();
        await(() -> rows(story).size() == 3);
        assertEquals(3, rows(story).size());

        story.filterToggle.performClick();
        assertEquals(View.VISIBLE, story.filterLayout.getVisibility());
        story.typeNoneToggle.performClick();
        story.eventType121Toggle.performClick();
        assertTrue(story.eventType121Toggle.isChecked());
        assertFalse(story.eventType120Toggle.isChecked());
        story.typeGoToggle.performClick();

        assertEquals(Arrays.asList("Me Says\nSee you", "Gran Says\nLunch was nice"),
                awaitRows(story, "Me Says\nSee you", "Gran Says\nLunch was nice"));
        assertEquals(" AND EventType IN (121)", story.emptyText);
    }

    @Test
    public void memberFilterDialogListsTheMembersAndFiltersTheStory() {
        addEvent(1L, GROUP, 121L, GRAN, "Gran", "Lunch was nice", 30, true);
        addEvent(2L, GROUP, 121L, ME, "Me", "See you", 10, true);
        openGroupPage();
        GroupSectionRenderer.StorySection story = openStory();
        await(() -> rows(story).size() == 2);

        story.memberFilterToggle.performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        LinearLayout list = dialog.findViewById(R.id.llListStoryFilterMember);
        List<String> names = new ArrayList<>();
        View granButton = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.txtMemberLabel)).getText().toString();
            names.add(name);
            if (name.equals("Gran")) granButton = list.getChildAt(i).findViewById(R.id.tbListItemMemberBtn);
        }
        assertEquals(Arrays.asList("Gran", "Me"), names);

        granButton.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Gran Says\nLunch was nice"), awaitRows(story, "Gran Says\nLunch was nice"));
        assertEquals(Long.valueOf(GRAN), story.memberFilterId);
        assertEquals("Gran", story.memberFilterLabel.getText().toString());
        assertEquals(View.VISIBLE, story.memberFilterLabel.getVisibility());
    }

    @Test
    public void tappingANewEventAcknowledgesIt() {
        addEvent(1L, GROUP, 121L, GRAN, "Gran", "Call me", 10, false);
        openGroupPage();
        GroupSectionRenderer.StorySection story = openStory();
        awaitRows(story, "Gran Says\nCall me");
        View row = row(story, "Gran Says\nCall me");
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtEventAckNew).getVisibility());

        row.findViewById(R.id.llStoryEventBtn).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.txtEventAckNew).getVisibility());
        assertEquals(0L, countEvents("RegGroupID=? AND AckTimestamp_ms IS NULL", String.valueOf(GROUP)));
        assertEquals(0L, story.unackCount);
    }

    // --------------------------------------------------------------------- story-event menu

    @Test
    public void eventMenuFiltersTheStoryByTheEventsMember() {
        addEvent(1L, GROUP, 121L, GRAN, "Gran", "Lunch was nice", 30, true);
        addEvent(2L, GROUP, 121L, ME, "Me", "See you", 10, true);
        openGroupPage();
        GroupSectionRenderer.StorySection story = openStory();
        awaitRows(story, "Me Says\nSee you", "Gran Says\nLunch was nice");

        row(story, "Gran Says\nLunch was nice").findViewById(R.id.llStoryEventBtn).performClick();
        ShadowLooper.idleMainLooper();
        GroupLoadTask menu = app.storyEventMenu;
        assertNotNull(menu);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        menu.memberToggle.performClick();
        assertTrue(menu.memberToggle.isChecked());
        menu.filterText.performClick();
        assertFalse(shown.isShowing());

        assertEquals(Arrays.asList("Gran Says\nLunch was nice"), awaitRows(story, "Gran Says\nLunch was nice"));
        assertEquals(Long.valueOf(GRAN), story.memberFilterId);
    }

    // -------------------------------------------------------------------- sending a message

    NewMessageDialog openNewMessage() {
        page.groupHeader.messagingSection.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app.preferenceStore instanceof NewMessageDialog);
        NewMessageDialog dialog = (NewMessageDialog) app.preferenceStore;
        assertTrue(dialog.dialog.dialog.isShowing());
        return dialog;
    }

    DatabaseHelper.StoryEventTable.StoryEvent onlyMessage() {
        Cursor c = app.database.storyEvents.query("EventType=121", null, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return app.database.storyEvents.readRow(c);
        } finally {
            c.close();
        }
    }

    @Test
    public void postedMessageIsStoredForUploadAndShownInTheStory() {
        openGroupPage();
        NewMessageDialog message = openNewMessage();
        Dialog shown = message.dialog.dialog;
        message.messageText.setText("Dinner at six");
        message.postMessageButton.performClick();
        assertFalse(shown.isShowing());
        settle();

        DatabaseHelper.StoryEventTable.StoryEvent event = onlyMessage();
        assertEquals(Long.valueOf(GROUP), event.groupId);
        assertEquals(Long.valueOf(ME), event.memberId);
        assertEquals("Dinner at six", event.eventText);
        // uploaded by the next sync: pending, with a local (negative) id
        assertEquals(Long.valueOf(1L), event.pending);
        assertTrue(event.eventLogId < 0);
        assertNotNull(event.startMs);
        assertNull(event.imageData);

        GroupSectionRenderer.StorySection story = openStory();
        assertEquals(Arrays.asList("Me Says\nDinner at six"), awaitRows(story, "Me Says\nDinner at six"));
    }

    @Test
    public void emptyMessageIsRefused() {
        openGroupPage();
        NewMessageDialog message = openNewMessage();
        message.postMessageButton.performClick();

        assertTrue(message.dialog.dialog.isShowing());
        assertEquals(View.VISIBLE, message.errorText.getVisibility());
        assertEquals(app.getString(R.string.message_please_enter_message_or_photo), message.errorText.getText().toString());
        assertEquals(0L, countEvents("EventType=121"));
    }

    /** The device's media store, as the gallery hands a picked image to the app. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            c.addRow(new Object[]{Long.valueOf(uri.getLastPathSegment())});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photoPickedFromTheGalleryTravelsWithTheMessage() {
        openGroupPage();
        NewMessageDialog message = openNewMessage();
        message.messageText.setText("Look");

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "org.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        message.dialog.contentView.findViewById(R.id.txtFromGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(pick);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(154, pick.requestCode);

        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, message.imageLayout.getVisibility());
        String photoTag = (String) message.photoImage.getTag();
        assertNotNull(photoTag);

        message.postMessageButton.performClick();
        settle();
        DatabaseHelper.StoryEventTable.StoryEvent event = onlyMessage();
        assertEquals("Look", event.eventText);
        assertEquals(photoTag, event.imageData);

        GroupSectionRenderer.StorySection story = openStory();
        assertEquals(Arrays.asList("Me Says\nLook"), awaitRows(story, "Me Says\nLook"));
        View row = story.eventsLayout.getChildAt(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgMessagePhotoBig).getVisibility());
        assertEquals(photoTag, row.findViewById(R.id.imgMessagePhotoBig).getTag());
    }

    // ------------------------------------------------------------------------- status emoji

    @Test
    public void chosenEmojiIsRecordedAsStatusEventAndOnTheMember() {
        openGroupPage();
        page.groupHeader.emojiSection.headerLayout.performClick();
        ShadowLooper.idleMainLooper();
        Dialog grid = ShadowDialog.getLatestDialog();
        assertTrue(grid.isShowing());
        ViewGroup tiles = grid.findViewById(R.id.gridSelectIcon);
        assertTrue(tiles.getChildCount() > 1);
        View tile = tiles.getChildAt(1);
        String emoji = (String) tile.findViewById(R.id.imgEmoji).getTag();
        assertNotNull(emoji);

        tile.findViewById(R.id.imgEmojiTile).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.tvDialogPositive).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(grid.isShowing());
        settle();

        Cursor c = app.database.storyEvents.query("EventType=120", null, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            DatabaseHelper.StoryEventTable.StoryEvent event = app.database.storyEvents.readRow(c);
            assertEquals(Long.valueOf(GROUP), event.groupId);
            assertEquals(Long.valueOf(ME), event.memberId);
            assertEquals(emoji, event.imageData);
            assertEquals(Long.valueOf(1L), event.pending);
        } finally {
            c.close();
        }
        // the member shows the new emoji after a redraw from the local database
        assertEquals(emoji, app.database.members.findMember(ME).emojiTag);

        GroupSectionRenderer.StorySection story = openStory();
        String text = "Me\n" + app.getString(app.useStatusLabel ? R.string.story_event_status : R.string.story_event_emoji);
        assertEquals(Arrays.asList(text), awaitRows(story, text));
        assertEquals(View.VISIBLE, story.eventsLayout.getChildAt(1).findViewById(R.id.imgEmoji).getVisibility());
    }

    // ---------------------------------------------------------------------- activity report

    /**
     * A walk of the given number of the service monitor's cycles, 5 minutes apart: the phone's
     * accelerometer (no location sessions) swings 1 m/s² about gravity, and the app's clock moves
     * on between cycles. Then the activity report of this device's member is opened; returns its
     * summary once drawn.
     */
    TextView walkAndOpenActivityReport(int cycles) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        app.registration.trackingEnabled = false;
        ServiceController<LevService_Monitor> service = Robolectric.buildService(LevService_Monitor.class).create();
        LevService_Monitor monitor = service.get();
        await(() -> !monitor.cycleRunning);
        for (int cycle = 0; cycle < cycles; cycle++) {
            for (int i = 0; i < 10; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                        new float[]{0f, i % 2 == 0 ? 10.8f : 8.8f, 0f}).setTimestamp(i).build());
            }
            app.dateUtils.dbDateDiffMs += 300000L;
            monitor.refresh(false);
            await(() -> !monitor.cycleRunning);
        }
        service.destroy();

        openGroupPage();
        page.groupHeader.carouselSection.activityToggle.performClick();
        ShadowLooper.idleMainLooper();
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.txtMotionReport).performClick();
        TextView summary = report.findViewById(R.id.txtDeviceDetailMotionMore);
        String total = app.getString(R.string.motion_total);
        await(() -> summary.getText().toString().contains(total));
        return summary;
    }

    @Test
    public void activityReportShowsTheWalkingTheServiceMonitorRecorded() {
        // a walk of 100 minutes
        TextView summary = walkAndOpenActivityReport(21);
        // the time from the first row to the last, all of it walking
        String walking = String.format(app.locale, "%4d %s   %8.1f%%    %s  %s", 100,
                app.getString(R.string.notification_minutes), 100.0f, "3", app.getString(R.string.motion_walking));
        assertTrue(summary.getText().toString(), summary.getText().toString().contains(walking));
        // the stored motion (moving) is the selection, so no header: the first line is the legend's
        assertEquals(String.format("%s   %s", ":", app.getString(R.string.motion_new_position)),
                summary.getText().toString().split("\n")[0]);
    }

    @Test
    public void activityReportOfAShortWalkShowsItsMinutes() {
        // a walk of 20 minutes: five of the monitor's rows, fewer than twenty
        TextView summary = walkAndOpenActivityReport(5);
        String walking = String.format(app.locale, "%4d %s   %8.1f%%    %s  %s", 20,
                app.getString(R.string.notification_minutes), 100.0f, "3", app.getString(R.string.motion_walking));
        assertTrue(summary.getText().toString(), summary.getText().toString().contains(walking));
    }

    @Test
    public void postedActivityReportIsStoredWithItsMotionSummary() {
        openGroupPage();
        page.groupHeader.carouselSection.activityToggle.performClick();
        ShadowLooper.idleMainLooper();
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report.isShowing());

        report.findViewById(R.id.txtMotionReport).performClick();
        TextView summary = report.findViewById(R.id.txtDeviceDetailMotionMore);
        String placeholder = summary.getText().toString();
        await(() -> !summary.getText().toString().equals(placeholder));
        String motion = summary.getText().toString();
        assertEquals(app.getString(R.string.motion_no_sensor), motion.split("\n")[0]);

        report.findViewById(R.id.txtPostActivityMessage).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.tvDialogPositive).performClick();
        shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(report.isShowing());
        settle();

        Cursor c = app.database.storyEvents.query("EventType=154", null, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            DatabaseHelper.StoryEventTable.StoryEvent event = app.database.storyEvents.readRow(c);
            assertEquals(Long.valueOf(GROUP), event.groupId);
            assertEquals(Long.valueOf(ME), event.memberId);
            assertEquals("ActivityReport", event.eventText);
            assertEquals(motion, event.imageData);
        } finally {
            c.close();
        }

        GroupSectionRenderer.StorySection story = openStory();
        String text = "Me\n" + app.getString(R.string.story_event_activity_report);
        assertEquals(Arrays.asList(text), awaitRows(story, text));
        TextView extra = story.eventsLayout.getChildAt(1).findViewById(R.id.txtEventExtraInfo);
        assertEquals(View.VISIBLE, extra.getVisibility());
        assertEquals(motion, extra.getText().toString());
    }
}
