/*
 * Robolectric tests that drive the gesture screens as a user would and then check the result in
 * two places: the in-memory map through AppInitializer.getActionByGesture, and the
 * "gesture_action_map" shared preferences. The settings screen starts the list, and the list
 * starts the editor for result. In the editor, pick dialogs, strokes drawn on the side bar and the
 * done or cancel button decide a binding, and each result is handed back by hand through
 * shadowOf(list).receiveResult. The helpers must be called in flow order: openEditor takes the
 * next intent started for result, pick acts on the newest dialog, and close expects the editor to
 * finish on the button it touches.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Gesture jobs G1-G4: the gesture list, the editor, binding actions, and the stored bindings. */
@RunWith(RobolectricTestRunner.class)
public class GestureJobsTest {

    /** Each test is a new process: no licence manager, bindings not yet loaded, no service. */
    @Before
    public void freshProcess() {
        // Some tests call this again in the middle of a run, after stopService, to stand for
        // Android ending the process behind an open screen.
        TestSupport.newProcess();
    }

    /**
     * Runs after every test, failed ones included; TopOverlayService.instance is reached through
     * the class, so a service left running would still be there in the next test.
     */
    @After
    public void stopService() {
        if (TopOverlayService.instance != null) TopOverlayService.instance.onDestroy();
    }

    /** Clicks the settings screen's GESTURES entry and builds the gesture list it starts. */
    private OptionsActivity openGestureList(SettingsActivity settings) {
        // Idling first lets the settings fragment attach, so findFragmentById can find it under
        // android.R.id.content.
        ShadowLooper.idleMainLooper();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The preference key is looked up through SettingsActivity.prefKeys at the GESTURES index,
        // and the click is what makes the settings screen start the list.
        screen.findPreference(SettingsActivity.prefKeys[SettingsActivity.GESTURES]).performClick(screen.getPreferenceScreen());
        // getNextStartedActivity takes the intent out of the shadow's queue, so each call of this
        // helper needs its own click.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the list it returns already has its adapter
        // and rows.
        return Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
    }

    private static void touch(View v) {
        // A DOWN and an UP at (1,1), 50 ms apart, make a tap just inside the view's corner. The
        // idle then runs any click, dialog or result work the view posted.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Builds the editor the list started for result. */
    private EditGestureActivity openEditor(Activity list, int requestCode) {
        // The request code tells which path the list took: these tests expect 2 after the add
        // button and 1 after clicking an existing row.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(EditGestureActivity.class, started.intent).setup().get();
    }

    /** Presses the editor's done (or cancel) button and hands its result to the list. */
    private void close(OptionsActivity list, EditGestureActivity editor, int button, int requestCode) {
        // The button gets real touch events rather than performClick, so its own touch handling
        // runs.
        touch(editor.findViewById(button));
        assertTrue(editor.isFinishing());
        // receiveResult is given null data, so whatever the list shows afterwards must come from
        // state the editor left behind, not from the result intent.
        Intent intent = new Intent(list, EditGestureActivity.class);
        shadowOf(list).receiveResult(intent, shadowOf(editor).getResultCode(), null);
    }

    /** Picks an entry of the list dialog on top. */
    private static void pick(int position) {
        // Only the most recently shown dialog is used, so each call acts on whatever dialog the
        // step before opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The clicked view is null: the dialog's listener gets only the position, which is also
        // passed as the id.
        dialog.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The preview side bar the editor added to its window. */
    private static View previewBar(EditGestureActivity editor) {
        // The window manager shadow lists every view added to windows; the loop keeps the last
        // ImageView, so the newest bar is returned if there are several.
        View bar = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(editor.getSystemService(Activity.WINDOW_SERVICE))).getViews())
            if (v instanceof ImageView) bar = v;
        return bar;
    }

    /** Draws through the given points on the bar with real touch events, in small moves. */
    private static void draw(View bar, int... xy) {
        // Every event shares the down time t. From (200,100) toward (140,100), step s=1 gives x =
        // 200 + (-60)*1/20 = 197 with integer division, and step 20 lands exactly on 140, so each
        // leg ends on its corner.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        int x = xy[0], y = xy[1];
        // After the first pair, which is the DOWN point, xy holds one x,y pair per corner, and
        // each corner is reached by 20 MOVE events.
        for (int i = 2; i < xy.length; i += 2) {
            for (int s = 1; s <= 20; s++)
                bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE,
                        x + (xy[i] - x) * s / 20, y + (xy[i + 1] - y) * s / 20, 0));
            x = xy[i]; y = xy[i + 1];
        }
        // The UP at the last corner ends the stroke, and the idle lets the editor handle the
        // finished gesture before the caller counts segments.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static int rows(OptionsActivity list) {
        // This counts adapter items, not visible child views, so rows scrolled off screen still
        // count.
        return ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount();
    }

    /** The user closes the licence dialog that the first run shows. */
    private static void closeLicenceDialog(Activity settings) {
        // Every dialog shown so far is checked, and only one still showing whose title starts with
        // the licence-manager string has its negative button pressed.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && shadowOf(dialog).getTitle().toString().startsWith(settings.getString(R.string.license_manager)))
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A first run with the licence dialog closed, a valid licence handed in, then the gesture list. */
    private OptionsActivity licensedGestureList() throws Exception {
        SettingsActivity settings = TestSupport.firstRun();
        closeLicenceDialog(settings);
        // The licence is handed in only after the dialog is closed. Tests that skip this helper
        // run without a licence, and there a stroke keeps a single segment.
        TestSupport.license(LicenseManager.LicenseState.TrialLicenseValid);
        return openGestureList(settings);
    }

    /** A row of the list as its adapter makes it. */
    private static View row(OptionsActivity list, int position) {
        ListView listView = (ListView) list.findViewById(R.id.listView);
        // A null convertView makes the adapter build a new view on each call, so a second call
        // shows the adapter's current data; the removal steps rely on this to delete row 0 twice.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textviewTitle)).getText().toString();
    }

    @Test
    public void gestureListShowsAnimatesAddsEditsAndRemovesBindings() throws Exception {
        // With no licence handed in, the first run holds only the default bindings: nine rows,
        // named in the title.
        OptionsActivity list = openGestureList(TestSupport.firstRun());
        ListView listView = (ListView) list.findViewById(R.id.listView);
        assertEquals(9, rows(list));
        assertEquals("Gestures (9 gestures)", list.getTitle().toString());
        // each row shows its action and one arrow per segment; tapping the icon animates the gesture
        View last = row(list, 8); // sorted by gesture: the longest, JBJ, comes last
        // The row's arrow container holds one child per segment of the gesture.
        assertEquals(3, ((ViewGroup) last.findViewById(R.id.manage_gesture_item_linearlayout)).getChildCount());
        last.findViewById(R.id.imageViewIcon).performClick();
        View animation = list.findViewById(R.id.imageViewAnimate);
        assertEquals(View.VISIBLE, animation.getVisibility());
        assertNotNull(animation.getAnimation());

        // add: the first special function (toggle app launcher); unlicensed, the swipe becomes a tap
        touch(list.findViewById(R.id.action_add));
        EditGestureActivity editor = openEditor(list, 2);
        // Category 3 is the special functions, whose list has 12 entries; the next pick takes the
        // first of them.
        pick(3);
        assertEquals(12, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        pick(0);
        // The stroke goes left, then down, but without a licence the editor keeps a single
        // segment.
        draw(previewBar(editor), 200, 100, 140, 100, 140, 160);
        assertEquals(1, segments(editor).getChildCount());
        close(list, editor, R.id.action_done, 2);
        assertEquals(10, rows(list));
        // The stored binding is looked up by the one-segment sequence "A"; its name "4" is the
        // code of the special function chosen.
        assertEquals("4", AppInitializer.getActionByGesture(new GestureSequence("A")).getName());

        // edit: the new binding gets the second special function (toggle app switcher)
        listView.performItemClick(row(list, 0), 0, 0);
        editor = openEditor(list, 1);
        // An existing binding keeps its gesture, so the function button is the way in to the
        // category dialog.
        touch(editor.findViewById(R.id.action_function));
        pick(3);
        pick(1);
        close(list, editor, R.id.action_done, 1);
        assertEquals(10, rows(list));
        assertEquals("5", AppInitializer.getActionByGesture(new GestureSequence("A")).getName());
        // After the edit, row 0 is built anew from the changed binding and shows the same title
        // the editor showed.
        assertEquals(title(row(list, 0)), ((TextView) editor.findViewById(R.id.textviewTitle)).getText().toString());

        // remove two bindings in removal mode; leaving it saves the list
        touch(list.findViewById(R.id.action_remove));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageViewDelete).getVisibility());
        // The first click removes row 0's binding, and the freshly built row 0 is then the next
        // binding, so two of the ten go.
        row(list, 0).findViewById(R.id.imageViewDelete).performClick();
        row(list, 0).findViewById(R.id.imageViewDelete).performClick();
        // Back leaves removal mode instead of closing the list, and leaving the mode writes the
        // eight remaining entries to the preferences.
        list.onBackPressed();
        assertEquals(8, rows(list));
        assertEquals(8, list.getSharedPreferences("gesture_action_map", 0).getAll().size());
        assertFalse(list.isFinishing());

        // the ordering button sorts by action (system functions first) instead of by gesture
        List<String> system = Arrays.asList(list.getResources().getStringArray(R.array.system_function_choices));
        assertFalse(system.contains(title(row(list, 0))));
        touch(list.findViewById(R.id.action_ordering));
        assertTrue(system.contains(title(row(list, 0))));
    }

    private static LinearLayout segments(EditGestureActivity editor) {
        return (LinearLayout) editor.findViewById(R.id.linearLayoutConfirmedSegment);
    }

    private static String error(EditGestureActivity editor) {
        // A hidden error view counts as no error, so tests can assert null to mean the gesture is
        // accepted.
        TextView error = (TextView) editor.findViewById(R.id.textViewError);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void licensedEditorRecordsDrawnGestureReplaysItAndFreesDuplicate() throws Exception {
        OptionsActivity list = licensedGestureList();
        touch(list.findViewById(R.id.action_add));
        EditGestureActivity editor = openEditor(list, 2);
        // The third entry of the special-function list; the first two are already bound in other
        // tests.
        pick(3);
        pick(2);
        View bar = previewBar(editor);
        // left, then down: two segments, two arrows; an arrow replays the gesture
        draw(bar, 200, 100, 140, 100, 140, 160);
        // With a licence the same left-then-down stroke keeps two segments, against one in the
        // unlicensed test.
        assertEquals(2, segments(editor).getChildCount());
        assertNull(error(editor));
        // Clicking the first arrow in the confirmed-segment row shows the animation view.
        segments(editor).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.imageViewAnimate).getVisibility());

        // sensitivity slider: dragging the thumb sets and stores the recogniser's sensitivity
        SeekBar slider = (SeekBar) editor.findViewById(R.id.seekBarSensitivity);
        long t = SystemClock.uptimeMillis();
        // Tapping at a quarter of the slider's width moves the thumb.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() / 4, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, slider.getWidth() / 4, 5, 0));
        // The assertions expect the shown text and the stored value to equal progress + 1, so
        // progress 24 would read "25%" and be stored as 25.
        int sensitivity = slider.getProgress() + 1;
        // This makes sure the tap really moved the thumb off its default.
        assertNotEquals(SettingsActivity.defaultRecognitionSensitivity, sensitivity);
        assertEquals(sensitivity + "%", ((TextView) editor.findViewById(R.id.textViewSensitivity)).getText().toString());
        assertEquals(sensitivity, PreferenceManager.getDefaultSharedPreferences(editor).getInt("RecognitionSensitivity", 0));

        // down, then up is a default binding (JB): a duplicate, so done stays off
        draw(bar, 140, 100, 140, 160, 140, 100);
        assertEquals(2, segments(editor).getChildCount());
        assertNotNull(error(editor));
        // While the duplicate error shows, done leaves the editor open.
        touch(editor.findViewById(R.id.action_done));
        assertFalse(editor.isFinishing());
        // the more icon offers removing the gesture from the other binding, which frees it
        ButtonItem other = AppInitializer.getActionByGesture(new GestureSequence("JB"));
        editor.findViewById(R.id.imageViewMore).performClick();
        // The more icon opens the panel that holds the remove-gesture button.
        editor.findViewById(R.id.buttonRemoveGesture).performClick();
        assertNull(error(editor));
        close(list, editor, R.id.action_done, 2);
        ButtonItem bound = AppInitializer.getActionByGesture(new GestureSequence("JB"));
        assertNotSame(other, bound);
        // The new special-function item reports id 3, the category number chosen in the first
        // pick.
        assertEquals(3, bound.getId());
        // Nine defaults plus the new binding make ten: taking the gesture from the other binding
        // does not remove its row.
        assertEquals(10, rows(list));

        // cancel keeps the list as it was
        touch(list.findViewById(R.id.action_add));
        editor = openEditor(list, 2);
        pick(3);
        pick(4);
        // The cancel check draws left, then down, which would be looked up as "FJ" if it were
        // stored.
        draw(previewBar(editor), 200, 100, 140, 100, 140, 160);
        close(list, editor, R.id.action_cancel, 2);
        assertEquals(10, rows(list));
        // The lookup is null after cancel, so the drawing was never stored.
        assertNull(AppInitializer.getActionByGesture(new GestureSequence("FJ")));
    }

    /** The host's part: another installed package with one activity answering this intent. */
    private static void install(String pkg, String cls, String label, String action, String category) throws Exception {
        // The ApplicationInfo carries the same package, and exported is set so another package is
        // allowed to start the activity.
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = cls;
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = pkg;
        activity.exported = true;
        ShadowPackageManager pm = shadowOf(TestSupport.app().getPackageManager());
        pm.addOrUpdateActivity(activity);
        // With a null category the filter matches on its action alone, as the shortcut maker below
        // is registered.
        IntentFilter filter = new IntentFilter(action);
        if (category != null) filter.addCategory(category);
        pm.addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
    }

    @Test
    public void bindsAnAppAShortcutAndASystemFunctionThatPersistAndReload() throws Exception {
        install("com.example.notes", "com.example.notes.Main", "Notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install("com.example.dialer", "com.example.dialer.DirectCall", "Direct call", Intent.ACTION_CREATE_SHORTCUT, null);
        OptionsActivity list = licensedGestureList();

        // an app, picked in the launcher picker, on left-down
        touch(list.findViewById(R.id.action_add));
        EditGestureActivity editor = openEditor(list, 2);
        // Category 0 opens no list; it starts the launcher picker for result with request code 0.
        pick(0);
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(0, picker.requestCode);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, picker.intent).setup().get();
        GridView grid = (GridView) launcher.findViewById(R.id.gridview);
        // Every grid item is built through the adapter and checked by title, and only "Notes" is
        // clicked.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (title(item).equals("Notes")) item.performClick();
        }
        assertTrue(launcher.isFinishing());
        // The launcher's own result code and intent are passed on, so the editor learns the app
        // from them.
        shadowOf(editor).receiveResult(picker.intent, shadowOf(launcher).getResultCode(), shadowOf(launcher).getResultIntent());
        // The decor view is searched, so any textviewTitle in the editor's window counts.
        assertEquals("Notes", title(editor.getWindow().getDecorView()));
        draw(previewBar(editor), 200, 100, 140, 100, 140, 160);
        close(list, editor, R.id.action_done, 2);

        // a shortcut made by another app's shortcut activity, on right-down
        touch(list.findViewById(R.id.action_add));
        editor = openEditor(list, 2);
        // Shortcuts, then the first maker listed; the only one installed is the dialer's
        // DirectCall, which is started for result with request code 1.
        pick(1);
        pick(0);
        picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        assertEquals("com.example.dialer.DirectCall", picker.intent.getComponent().getClassName());
        // callAnn plays the shortcut activity's answer.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, callAnn());
        assertEquals("Call Ann", title(editor.getWindow().getDecorView()));
        // This stroke goes right, then down, from (100,100) through (160,100) to (160,160).
        draw(previewBar(editor), 100, 100, 160, 100, 160, 160);
        close(list, editor, R.id.action_done, 2);

        // the 18 system functions (after the notice that not all work), developer options on left-up
        touch(list.findViewById(R.id.action_add));
        editor = openEditor(list, 2);
        // System functions show a notice first, and its positive button leads on to the list.
        pick(2);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(18, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // Position 17 is the last of the 18 entries.
        pick(17);
        // This stroke goes left, then up: (200,100) to (140,100) to (140,40).
        draw(previewBar(editor), 200, 100, 140, 100, 140, 40);
        close(list, editor, R.id.action_done, 2);
        // Nine defaults plus the three new bindings.
        assertEquals(12, rows(list));

        // stored in gesture_action_map, and read back from it
        Map<String, ?> stored = list.getSharedPreferences("gesture_action_map", 0).getAll();
        assertEquals(12, stored.size());
        // The left-then-up binding's stored value is checked exactly, as its string is written to
        // the preferences.
        assertTrue(stored.containsValue("FB|2|7"));
        // Reloading rebuilds the in-memory map from the stored strings; a count of 12 shows that
        // every entry reads back.
        AppInitializer.loadFromPreferences();
        assertEquals(12, AppInitializer.count());
        assertEquals("Notes", AppInitializer.getActionByGesture(new GestureSequence("FJ")).getKey());
        IntentShortcut call = (IntentShortcut) AppInitializer.getActionByGesture(new GestureSequence("NJ"));
        assertEquals("Call Ann", call.getKey());
        // The shortcut's icon also survives being stored and read back.
        assertNotNull(call.getIcon());
        assertEquals("7", AppInitializer.getActionByGesture(new GestureSequence("FB")).getName());
    }

    /** What the other app's shortcut activity gives back: a call shortcut with its name and icon. */
    private static Intent callAnn() {
        // The name given here becomes the editor's title, and the 8x8 bitmap becomes the icon that
        // must survive reloading.
        return new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_CALL, Uri.parse("tel:555")))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Ann")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void editorMadeAnewWhileTheShortcutActivityIsOpenTakesTheShortcut() throws Exception {
        install("com.example.dialer", "com.example.dialer.DirectCall", "Direct call", Intent.ACTION_CREATE_SHORTCUT, null);
        OptionsActivity list = licensedGestureList();
        touch(list.findViewById(R.id.action_add));
        ActivityController<EditGestureActivity> editor = Robolectric.buildActivity(EditGestureActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup();
        pick(1);
        pick(0);
        ShadowActivity.IntentForResult picker = shadowOf(editor.get()).getNextStartedActivityForResult();
        // the phone turns meanwhile: Android makes the editor anew and hands the result to it
        editor.recreate();
        // The result goes to the new instance directly, as Android would hand it to the recreated
        // activity.
        editor.get().onActivityResult(picker.requestCode, Activity.RESULT_OK, callAnn());
        assertEquals("Call Ann", title(editor.get().getWindow().getDecorView()));
    }

    @Test
    public void anEditResultReachingTheListInANewProcessLeavesTheStoredBindings() throws Exception {
        OptionsActivity list = openGestureList(TestSupport.firstRun());
        ((ListView) list.findViewById(R.id.listView)).performItemClick(row(list, 0), 0, 0);
        // The editor is built only so that the list has a request 1 in flight.
        openEditor(list, 1);
        // Android ends the process behind the open editor, then makes the list anew for its result
        stopService();
        freshProcess();
        // The list is built with no intent and after a fresh process, so nothing has been loaded
        // into memory when the result arrives.
        OptionsActivity again = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        again.onActivityResult(1, Activity.RESULT_OK, null);
        // The nine stored bindings are still there after the result reaches a list that started
        // with nothing loaded.
        assertEquals(9, again.getSharedPreferences("gesture_action_map", 0).getAll().size());
    }

    @Test
    public void freshInstallStoresDefaultBindingsAndTheNextStartReloadsThem() throws Exception {
        SettingsActivity settings = TestSupport.firstRun();
        Map<String, ?> stored = settings.getSharedPreferences("gesture_action_map", 0).getAll();
        // The defaults are stored under keys "0" through "8".
        assertEquals(9, stored.size());
        assertEquals("JB|2|1", stored.get("0"));
        assertEquals("NF|3|2", stored.get("8"));
        // The object is kept so it can be compared with the one the next start reads back.
        ButtonItem home = AppInitializer.getActionByGesture(new GestureSequence("JB"));

        // the next process start reads the stored list and adds no defaults again
        stopService();
        freshProcess();
        // startApp, not firstRun: a later start of the app.
        OptionsActivity list = openGestureList(TestSupport.startApp());
        assertEquals(9, rows(list));
        ButtonItem reloaded = AppInitializer.getActionByGesture(new GestureSequence("JB"));
        assertNotSame(home, reloaded);
        // The reloaded binding is a new object, but isSameAs finds it equal to the first.
        assertTrue(home.isSameAs(reloaded));
        // Still nine entries: the later start does not add the defaults a second time.
        assertEquals(9, settings.getSharedPreferences("gesture_action_map", 0).getAll().size());
    }

    /** Points of a zigzag of count segments, moving by (ax, ay) and (bx, by) in turn. */
    private static int[] zigzag(int count, int ax, int ay, int bx, int by) {
        // The array holds the start pair plus one pair per segment: zigzag(2, -60, 0, 0, 60) gives
        // 400,100, 340,100, 340,160. Starting at x 400 leaves room for six leftward legs of 60 px,
        // ending at x 40.
        int[] xy = new int[2 * count + 2];
        xy[0] = 400;
        xy[1] = 100;
        for (int k = 1; k <= count; k++) {
            // Odd k moves by (ax, ay) and even k by (bx, by), so the first segment always goes the
            // a way.
            xy[2 * k] = xy[2 * k - 2] + (k % 2 == 1 ? ax : bx);
            xy[2 * k + 1] = xy[2 * k - 1] + (k % 2 == 1 ? ay : by);
        }
        return xy;
    }

    @Test
    public void editorStoresAtMostTenSegmentsAndTellsOfMore() throws Exception {
        OptionsActivity list = licensedGestureList();
        touch(list.findViewById(R.id.action_add));
        EditGestureActivity editor = openEditor(list, 2);
        pick(3);
        pick(0);
        // eleven segments, left and down in turn
        draw(previewBar(editor), zigzag(11, -60, 0, 0, 60));
        // Eleven segments are drawn and ten are kept, and the maximum-segments message is shown.
        assertEquals(10, segments(editor).getChildCount());
        assertEquals(editor.getString(R.string.edit_gesture_exceed_max_segments), error(editor));
        // Unlike the duplicate error, this message does not stop done from finishing the editor.
        close(list, editor, R.id.action_done, 2);
        assertEquals("4", AppInitializer.getActionByGesture(new GestureSequence("FJFJFJFJFJ")).getName());

        // another ten-segment gesture (down and left in turn) is no duplicate of it
        touch(list.findViewById(R.id.action_add));
        editor = openEditor(list, 2);
        pick(3);
        pick(1);
        // This stroke starts downward, so its ten segments come in the opposite order to the
        // first.
        draw(previewBar(editor), zigzag(10, 0, 60, -60, 0));
        // No error shows: a different order is not a duplicate.
        assertNull(error(editor));
        close(list, editor, R.id.action_done, 2);
        assertEquals(11, rows(list));
        assertEquals("4", AppInitializer.getActionByGesture(new GestureSequence("FJFJFJFJFJ")).getName());
        assertEquals("5", AppInitializer.getActionByGesture(new GestureSequence("JFJFJFJFJF")).getName());
    }
}
