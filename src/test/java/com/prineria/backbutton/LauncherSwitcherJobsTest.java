/*
 * Robolectric tests for the overlays that a bound special function opens: the app launcher, a
 * paged grid of slots filled through LauncherActivity, and the app switcher, a strip of recently
 * used apps; the last tests cover the auto-stop list of apps where the side bar stays hidden. The
 * host side is played by hand: apps and their usage records are put into the package-manager and
 * usage-stats shadows, activities the app starts are built from the started intent, and results
 * are handed back through receiveResult. Overlay windows are found through the window-manager
 * shadow by view id. Each test ends by destroying the running TopOverlayService, since its state
 * is held in static fields.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs O8 (app launcher overlay), O9 (app switcher overlay) and O10 (auto-stop list). */
@RunWith(RobolectricTestRunner.class)
public class LauncherSwitcherJobsTest {
    /**
     * These package names are used both to install the apps and to check what gets stored or
     * started.
     */
    private static final String ALPHA = "com.example.alpha", BETA = "com.example.beta";

    /** The host's part: an installed app with a launcher entry, last used minutesAgo minutes ago; gives its usage record. */
    private static android.app.usage.UsageStats installApp(String pkg, String label, int minutesAgo) {
        // The launcher component is always the package name plus ".Main", which the assertions
        // rebuild.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(TestSupport.app().getPackageManager()).addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(TestSupport.app().getPackageManager()).addIntentFilterForActivity(cn, filter);
        // used = now - minutesAgo * 60000, so 5 minutes gives a last use 300000 ms ago; the
        // record's first timestamp is one hour back.
        long now = System.currentTimeMillis(), used = now - minutesAgo * 60000L;
        UsageStatsManager usm = (UsageStatsManager) TestSupport.app().getSystemService(Context.USAGE_STATS_SERVICE);
        android.app.usage.UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 3600000).setLastTimeStamp(used).setLastTimeUsed(used).build();
        // The record goes in the weekly bucket of the usage-stats shadow.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_WEEKLY, stats);
        // The record is returned so a test can change its timestamps later.
        return stats;
    }

    /** Two apps on the phone, Beta used last; then the app's first run. */
    private static SettingsActivity startWithTwoApps() throws Exception {
        // Beta's last use is 2 minutes ago against Alpha's 5, so Beta is the more recent.
        installApp(ALPHA, "Alpha", 5);
        installApp(BETA, "Beta", 2);
        return TestSupport.firstRun();
    }

    /** Android's part when the process ends: the running service is destroyed. */
    @After
    public void stopService() {
        if (TopOverlayService.instance != null) TopOverlayService.instance.onDestroy();
    }

    /** The window the app added that holds the view with this id. */
    private static View window(int id) {
        // Every view added through the window manager is searched, and the inner view with the id
        // is returned, not its window root; the result is null if none has it.
        WindowManager wm = (WindowManager) TestSupport.app().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v.findViewById(id) != null) return v.findViewById(id);
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event is recycled after dispatch, and the down time always equals the event time.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float[] center(GridView grid, int pos) {
        // The index is shifted by the first visible position because child views exist only for
        // visible cells.
        View cell = grid.getChildAt(pos - grid.getFirstVisiblePosition());
        return new float[] {(cell.getLeft() + cell.getRight()) / 2f, (cell.getTop() + cell.getBottom()) / 2f};
    }

    private static void tap(GridView grid, int pos) {
        float[] c = center(grid, pos);
        touch(grid, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(grid, MotionEvent.ACTION_UP, c[0], c[1]);
        ShadowLooper.idleMainLooper();
    }

    private static void idle(int millis) {
        // idleFor moves the looper's clock forward, so delayed work such as a long press after 400
        // ms runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A bound special function as the side bar runs it (4 toggles the launcher, 5 the switcher). */
    private static void runSpecialFunction(int function) {
        // Type 3 with the function number as a string builds the same item a bound gesture would,
        // and launches it on the side-bar manager.
        ItemFactory.createItem(TestSupport.app(), 3, String.valueOf(function)).launch(TopOverlayService.sideBarManager);
        ShadowLooper.idleMainLooper();
    }

    /** Android's part of startActivity: builds the activity the app asked for. */
    private static <T extends Activity> ActivityController<T> startedActivity(Class<T> cls) {
        // The app context's queue is checked, because the overlays start activities from the
        // service rather than from an activity.
        Intent intent = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Ticks apps by label in the picker and presses done; Android then destroys the finished picker. */
    private static void pick(ActivityController<LauncherActivity> controller, String... labels) {
        LauncherActivity picker = controller.get();
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        // Only visible grid children are matched by title, so an app must be on screen to be
        // ticked.
        for (String label : labels)
            for (int i = 0; i < grid.getChildCount(); i++)
                if (label.equals(((TextView) grid.getChildAt(i).findViewById(R.id.textviewTitle)).getText().toString()))
                    grid.getChildAt(i).performClick();
        press(picker.findViewById(R.id.action_done));
        assertTrue(picker.isFinishing());
        // Destroying the controller runs the picker's onDestroy, as Android would once it has
        // finished.
        controller.destroy();
    }

    private static GridView launcherGrid(int page) {
        // The page index selects one of two grid ids, so only pages 0 and 1 are reachable.
        return (GridView) window(new int[] {R.id.gridview0, R.id.gridview1}[page]);
    }

    private static Intent nextStarted() {
        return shadowOf(TestSupport.app()).getNextStartedActivity();
    }

    private static SharedPreferences launcherPage(int page) {
        // Page 0 uses "applauncher_actions" and page 1 "applauncher_actions1".
        return TestSupport.app().getSharedPreferences("applauncher_actions" + (page == 0 ? "" : String.valueOf(page)), Context.MODE_PRIVATE);
    }

    /** Opens the launcher, taps its first slot and adds Alpha and Beta through the picker. */
    private static GridView launcherWithTwoApps() {
        runSpecialFunction(4);
        GridView grid = launcherGrid(0);
        tap(grid, 0);
        // Both apps are ticked from slot 0, so Alpha lands in slot 0 and Beta in slot 1.
        pick(startedActivity(LauncherActivity.class), "Alpha", "Beta");
        return grid;
    }

    @Test
    public void launcherAddsAppsLaunchesOneAndSavesThemOnClose() throws Exception {
        startWithTwoApps();
        runSpecialFunction(4);
        assertTrue(TopOverlayService.menuOverlay.isShown());
        assertTrue(TopOverlayService.buttonOverlay.isVisible());
        GridView grid = launcherGrid(0);
        tap(grid, 0);
        Intent pickIntent = nextStarted();
        // The picker is told it serves the launcher and may add at most as many items as the grid
        // has slots.
        assertTrue(pickIntent.getBooleanExtra("AppLauncher", false));
        assertEquals(grid.getCount(), pickIntent.getIntExtra("MaxItemsToAdd", 0));
        ActivityController<LauncherActivity> picker = Robolectric.buildActivity(LauncherActivity.class, pickIntent).setup();
        // While the picker is open, the launcher's menu overlay is hidden, and it returns once the
        // picker closes.
        assertFalse(TopOverlayService.menuOverlay.isShown());
        pick(picker, "Alpha", "Beta");
        assertTrue(TopOverlayService.menuOverlay.isShown());

        tap(grid, 1);
        // Slot 1 holds Beta, so tapping it starts Beta's main component.
        assertEquals(new ComponentName(BETA, BETA + ".Main"), nextStarted().getComponent());
        // A second after the launch, the launcher has closed and its slots are saved.
        idle(1000);
        assertFalse(TopOverlayService.menuOverlay.isShown());
        // Each app slot is stored as "0" followed by the package, "&" and the class name.
        assertEquals("0" + ALPHA + "&" + ALPHA + ".Main", launcherPage(0).getString("0", ""));
        assertEquals("0" + BETA + "&" + BETA + ".Main", launcherPage(0).getString("1", ""));
    }

    @Test
    public void launcherEditModeSwapsAndRemovesItems() throws Exception {
        startWithTwoApps();
        GridView grid = launcherWithTwoApps();
        float[] first = center(grid, 0), second = center(grid, 1);
        // Holding 400 ms makes a long press, which enters edit mode and shows each item's cross.
        touch(grid, MotionEvent.ACTION_DOWN, first[0], first[1]);
        idle(400);
        touch(grid, MotionEvent.ACTION_UP, first[0], first[1]);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imageViewCross).getVisibility());

        // Dragging from the first cell to the second swaps the two items.
        touch(grid, MotionEvent.ACTION_DOWN, first[0], first[1]);
        touch(grid, MotionEvent.ACTION_MOVE, second[0], second[1]);
        touch(grid, MotionEvent.ACTION_UP, second[0], second[1]);
        ShadowLooper.idleMainLooper();
        // In edit mode this tap starts nothing, and afterwards the crosses are hidden.
        tap(grid, 0);
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.imageViewCross).getVisibility());
        assertNull(nextStarted());

        // Running the function again closes the launcher and saves it.
        runSpecialFunction(4);
        assertFalse(TopOverlayService.menuOverlay.isShown());
        // Alpha moved to slot 1; slot 0 now stores this app's own package with class suffix ".as",
        // so Beta is gone.
        assertEquals("0" + ALPHA + "&" + ALPHA + ".Main", launcherPage(0).getString("1", ""));
        assertEquals("0" + TestSupport.app().getPackageName() + "&" + TestSupport.app().getPackageName() + ".as", launcherPage(0).getString("0", ""));
    }

    @Test
    public void launcherSecondPageTakesFunctionAndShortcutItems() throws Exception {
        // A shortcut maker under Beta is registered before the first run, so the shortcut category
        // can list it.
        ComponentName maker = new ComponentName(BETA, BETA + ".MakeShortcut");
        shadowOf(TestSupport.app().getPackageManager()).addActivityIfNotPresent(maker);
        shadowOf(TestSupport.app().getPackageManager()).addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        startWithTwoApps();
        // The page-count slider's value; the settings screen rebuilds the launcher with it.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putInt("NumberOfPages", 2).commit();
        runSpecialFunction(4);
        GridView page0 = launcherGrid(0), page1 = launcherGrid(1);
        float[] c = center(page0, 0);
        // A 100 px leftward swipe on page 0 turns to page 1, hiding page 0.
        touch(page0, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(page0, MotionEvent.ACTION_MOVE, c[0] - 100, c[1]);
        touch(page0, MotionEvent.ACTION_UP, c[0] - 100, c[1]);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, page1.getVisibility());
        assertEquals(View.GONE, page0.getVisibility());

        tap(page1, 0);
        ActivityController<LauncherActivity> picker = startedActivity(LauncherActivity.class);
        chooseFromFunctionDialog(picker.get(), 1);   // system functions
        chooseInLatestDialog(1);                       // the second one: code 5
        picker.destroy();
        ImageView icon = (ImageView) page1.getChildAt(0).findViewById(R.id.imageViewIcon);
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());   // the function's own icon, not a blank

        tap(page1, 1);
        picker = startedActivity(LauncherActivity.class);
        chooseFromFunctionDialog(picker.get(), 0);   // shortcuts: the dialog lists Beta's maker
        chooseInLatestDialog(0);
        // peek leaves the intent in the queue; the test needs only its component and then answers
        // it by receiveResult.
        Intent asked = shadowOf(picker.get()).peekNextStartedActivityForResult().intent;
        assertEquals(maker, asked.getComponent());
        Intent made = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.com/docs")))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Docs");
        shadowOf(picker.get()).receiveResult(asked, Activity.RESULT_OK, made);
        picker.destroy();

        runSpecialFunction(4);
        // The function item on page 1 is stored as the short string "25".
        assertEquals("25", launcherPage(1).getString("0", ""));
        // The shortcut is stored as a string that starts with "1" and holds its name between "&"
        // separators.
        assertTrue(launcherPage(1).getString("1", "").startsWith("1"));
        assertTrue(launcherPage(1).getString("1", "").contains("&Docs&"));
        // Nothing was placed on page 0, so its file stays empty.
        assertEquals(0, launcherPage(0).getAll().size());
    }

    /**
     * The launcher's first slot gets the power dialog (code 9) with accessibility off: the picker
     * goes through the prompt to the accessibility settings and waits for them.
     */
    private static ActivityController<LauncherActivity> launcherPickerAtTheAccessibilityPrompt() throws Exception {
        startWithTwoApps();
        runSpecialFunction(4);
        tap(launcherGrid(0), 0);
        ActivityController<LauncherActivity> picker = startedActivity(LauncherActivity.class);
        chooseFromFunctionDialog(picker.get(), 1);
        // The third system function is chosen, and the positive button on the prompt that follows
        // opens the accessibility settings.
        chooseInLatestDialog(2);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // Request code 3 marks the accessibility settings the picker is waiting on.
        assertEquals(3, shadowOf(picker.get()).peekNextStartedActivityForResult().requestCode);
        return picker;
    }

    @Test
    public void launcherFunctionThatNeedsAccessibilityResumesTheOverlaysAfterThePrompt() throws Exception {
        ActivityController<LauncherActivity> picker = launcherPickerAtTheAccessibilityPrompt();
        // get, not peek, takes the intent out of the queue; the overlays are paused while the
        // settings are open.
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertTrue(TopOverlayService.isPaused());
        // Even a cancelled result resumes the overlays and finishes the picker.
        shadowOf(picker.get()).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(TopOverlayService.isPaused());
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void launcherFunctionChosenBeforeTheScreenTurnedIsAddedAfterThePrompt() throws Exception {
        ActivityController<LauncherActivity> picker = launcherPickerAtTheAccessibilityPrompt();
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(picker.get()).getNextStartedActivityForResult();
        // the phone turns in the settings screen: Android makes the picker anew and hands the result to it
        picker.recreate();
        // The recreated picker never saw the choice being made, yet the result still adds it.
        picker.get().onActivityResult(sent.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(picker.get().isFinishing());
        runSpecialFunction(4);
        // The power-dialog function is stored as "29" in slot 0 of page 0.
        assertEquals("29", launcherPage(0).getString("0", ""));
    }

    private static void chooseFromFunctionDialog(LauncherActivity picker, int category) {
        press(picker.findViewById(R.id.action_function));
        chooseInLatestDialog(category);
    }

    private static void chooseInLatestDialog(int position) {
        android.widget.ListView list = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        // A fresh row view from the adapter is passed, so the click has a real view to act on.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static GridView openSwitcher() {
        runSpecialFunction(5);
        // The switcher's strip is the window view that holds R.id.gridview.
        return (GridView) window(R.id.gridview);
    }

    private static int entryOf(GridView strip, String pkg) {
        for (int i = 0; i < strip.getCount(); i++)
            if (((AppSwitcherOverlay.AppEntry) strip.getAdapter().getItem(i)).component.getPackageName().equals(pkg)) return i;
        // The AssertionError names the missing package, so the test fails with a clear message.
        throw new AssertionError(pkg + " not in the strip");
    }

    @Test
    public void switcherListsRecentAppsAndLaunchesOne() throws Exception {
        startWithTwoApps();
        GridView strip = openSwitcher();
        assertTrue(TopOverlayService.buttonOverlay.isVisible());
        // Only the two installed apps appear in the strip.
        assertEquals(2, strip.getCount());
        tap(strip, entryOf(strip, ALPHA));
        assertEquals(new ComponentName(ALPHA, ALPHA + ".Main"), nextStarted().getComponent());
        // Launching an app from the strip hides the button overlay.
        assertFalse(TopOverlayService.buttonOverlay.isVisible());
    }

    /** Opens the switcher, which lists just these apps. */
    private static void assertSwitcherLists(String... pkgs) {
        GridView strip = openSwitcher();
        assertEquals(pkgs.length, strip.getCount());
        for (String pkg : pkgs) entryOf(strip, pkg);
    }

    @Test
    public void switcherNeverListsSystemUiWhenHomeIsShown() throws Exception {
        // System UI is the most recently used app here, yet the switcher leaves it out.
        installApp("com.android.systemui", "System UI", 1);
        startWithTwoApps();
        assertSwitcherLists(ALPHA, BETA);
    }

    @Test
    public void switcherKeepsAnAppThatLeftTheUsageStatsWhileTwoOthersSwapped() throws Exception {
        String gamma = "com.example.gamma";
        // Alpha was used 1 minute ago, Gamma 2 and Beta 3, before the records are changed.
        installApp(ALPHA, "Alpha", 1);
        android.app.usage.UsageStats gammaUse = installApp(gamma, "Gamma", 2);
        android.app.usage.UsageStats betaUse = installApp(BETA, "Beta", 3);
        TestSupport.firstRun();
        // Gamma's record leaves the last day; Beta is used now, before Alpha
        long now = System.currentTimeMillis();
        // The private fields of the usage record are set by reflection: 86400000 ms is one day, so
        // Gamma's record now ends two days ago.
        org.robolectric.util.ReflectionHelpers.setField(gammaUse, "mBeginTimeStamp", now - 3 * 86400000L);
        org.robolectric.util.ReflectionHelpers.setField(gammaUse, "mEndTimeStamp", now - 2 * 86400000L);
        // Beta's record now ends, and was last used, at the current time.
        org.robolectric.util.ReflectionHelpers.setField(betaUse, "mEndTimeStamp", now);
        org.robolectric.util.ReflectionHelpers.setField(betaUse, "mLastTimeUsed", now);
        Thread.sleep(1000);   // the stats are read again at most once a second
        assertSwitcherLists(gamma, BETA);
    }

    @Test
    public void switcherPinKeepsItOpenAndADragMovesIt() throws Exception {
        startWithTwoApps();
        GridView strip = openSwitcher();
        View pin = window(R.id.imageViewLeftPin);
        // Touching the pin at (2,24) pins the strip.
        touch(pin, MotionEvent.ACTION_DOWN, 2, 24);
        touch(pin, MotionEvent.ACTION_UP, 2, 24);
        // Two pixels in from the strip's right edge, a tap no longer closes the switcher.
        float x = strip.getWidth() - 2;
        touch(strip, MotionEvent.ACTION_DOWN, x, 24);
        touch(strip, MotionEvent.ACTION_UP, x, 24);
        assertTrue(TopOverlayService.buttonOverlay.isVisible());

        int y = TopOverlayService.buttonOverlay.getY();
        touch(strip, MotionEvent.ACTION_DOWN, x, 24);
        // The strip is dragged from y 24 up through -16 to -76.
        touch(strip, MotionEvent.ACTION_MOVE, x, -16);
        touch(strip, MotionEvent.ACTION_MOVE, x, -76);
        touch(strip, MotionEvent.ACTION_UP, x, -76);
        // The stored y is expected to be 60 more than the start: the span between the two MOVE
        // events, not the whole 100 from DOWN.
        assertEquals(y + 60, PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).getInt(AppSwitcherOverlay.yPositionKey, -1));
    }

    @Test
    public void switcherLongPressOpensAppDetails() throws Exception {
        startWithTwoApps();
        GridView strip = openSwitcher();
        float[] c = center(strip, entryOf(strip, BETA));
        touch(strip, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // A 400 ms hold on Beta's icon makes a long press.
        idle(400);
        touch(strip, MotionEvent.ACTION_UP, c[0], c[1]);
        // The queue gives the latest start first, so the details screen came after an intent for
        // Beta's own component.
        Intent details = nextStarted();   // the last one started
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details intent's data is "package:" plus the package name.
        assertEquals("package:" + BETA, details.getDataString());
        assertEquals(BETA, nextStarted().getComponent().getPackageName());
    }

    @Test
    public void switcherShortSwipeOnAnIconEndsItsApp() throws Exception {
        // The settings screen's checkbox, stored before the switcher starts
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putBoolean(SettingsActivity.prefKeys[SettingsActivity.SHORT_SWIPE_CLOSE_APP], true).commit();
        startWithTwoApps();
        // A 30 px upward swipe on Alpha's icon ends Alpha.
        assertEquals(ALPHA, swipeIconUp(ALPHA, 30));
    }

    /** Presses the app's icon in the switcher and lifts the finger dy higher; gives the package ended in the background. */
    private static String swipeIconUp(String pkg, int dy) {
        GridView strip = openSwitcher();
        float[] c = center(strip, entryOf(strip, pkg));
        touch(strip, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(strip, MotionEvent.ACTION_MOVE, c[0], c[1] - dy);
        touch(strip, MotionEvent.ACTION_UP, c[0], c[1] - dy);
        // The ActivityManager shadow reports the package last passed to killBackgroundProcesses.
        return shadowOf((ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    @Test
    public void switcherDragsAnIconAwayToEndItsApp() throws Exception {
        startWithTwoApps();
        // The stored setting, as a restored backup writes it (the settings screen hides this checkbox
        // when recents come from usage stats); the settings screen's listener tells the switcher.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("DragIconToEndApp", true).commit();
        // A 60 px drag away ends Alpha, and afterwards Beta's component is the latest started.
        assertEquals(ALPHA, swipeIconUp(ALPHA, 60));
        assertEquals(BETA, nextStarted().getComponent().getPackageName());
    }

    private static void press(View button) {
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        ShadowLooper.idleMainLooper();
    }

    private static void launchFromSwitcher(String pkg) {
        GridView strip = openSwitcher();
        tap(strip, entryOf(strip, pkg));
    }

    private static View row(ListView rows, String label) {
        // Only visible child rows are searched by title.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (label.equals(((TextView) rows.getChildAt(i).findViewById(R.id.textviewTitle)).getText().toString())) return rows.getChildAt(i);
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void autoStopListHidesTheBarOnlyInListedApps() throws Exception {
        SettingsActivity settings = startWithTwoApps();
        Preference entry = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(SettingsActivity.prefKeys[SettingsActivity.AUTO_STOP_LIST]);
        // The preference's click listener is called directly, as a click on the entry would.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);   // closes the first-time message
        ActivityController<AutoStopListActivity> list = startedActivity(AutoStopListActivity.class);
        press(list.get().findViewById(R.id.action_add));
        Intent pickIntent = shadowOf(list.get()).peekNextStartedActivityForResult().intent;
        ActivityController<LauncherActivity> picker = Robolectric.buildActivity(LauncherActivity.class, pickIntent).setup();
        pick(picker, "Alpha", "Beta");
        // The picker's result intent is handed to the list, which adds both apps from it.
        shadowOf(list.get()).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        ShadowLooper.idleMainLooper();
        ListView rows = (ListView) list.get().findViewById(R.id.listView);
        assertEquals(2, rows.getChildCount());
        row(rows, "Beta").findViewById(R.id.checkBoxInFullscreenOnly).performClick();   // Beta: the bar only in full screen
        // Leaving the list applies it, and the screen overlay is then there.
        list.pause().stop().destroy();
        assertNotNull(TopOverlayService.screenOverlay);   // watches the system bars, for Beta

        launchFromSwitcher(ALPHA);
        // Alpha is listed without the flag, so its launch hides the bar.
        assertFalse(TopOverlayService.sideBarManager.isShown());
        launchFromSwitcher(BETA);
        // Beta has the full-screen flag, so its launch leaves the bar shown until the watcher
        // reports.
        assertTrue(TopOverlayService.sideBarManager.isShown());
        // Beta's flag: the watcher reports the system bars shown, then full screen.
        View watcher = null;
        // The watcher is the window view of exactly class View, not a subclass; the last such view
        // wins.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(TestSupport.app().getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v.getClass() == View.class) watcher = v;
        // Visibility 0 means the system bars are shown, so the bar is hidden for Beta; the
        // full-screen flags bring it back.
        watcher.dispatchSystemUiVisibilityChanged(0);
        assertFalse(TopOverlayService.sideBarManager.isShown());
        watcher.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertTrue(TopOverlayService.sideBarManager.isShown());

        // A new instance of the list enters remove mode, deletes Alpha's row and leaves the mode.
        list = Robolectric.buildActivity(AutoStopListActivity.class).setup();
        rows = (ListView) list.get().findViewById(R.id.listView);
        press(list.get().findViewById(R.id.action_remove));
        row(rows, "Alpha").findViewById(R.id.imageViewDelete).performClick();
        press(list.get().findViewById(R.id.action_remove));
        list.pause().stop().destroy();
        // Only Beta's entry is left: package, class and the flag, joined by "-".
        assertEquals(java.util.Arrays.asList(BETA + "-" + BETA + ".Main-1"), LicenseManager.getInstance().sideBar.getEntries());
    }

    @Test
    public void autoStopListReadsTheFlagOfAnAppWhoseClassHasAHyphen() throws Exception {
        // as a restored backup writes it: Beta listed, the bar only in full screen
        TestSupport.app().getSharedPreferences("autostoplist", Context.MODE_PRIVATE).edit()
                .putString("0", BETA + "-" + BETA + ".Main-Activity-1").commit();
        startWithTwoApps();
        assertNotNull(TopOverlayService.screenOverlay);   // watches the system bars, for Beta
    }

    /** A background image named by a restored backup: the launcher shows it, or forgets it when it can't be read. */
    private static ImageView launcherBackground(File image) throws Exception {
        // The image path and a rotation of 0 are stored before the first run, so the launcher
        // reads them when it is built.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putString("AppLauncherBackgroundImage", image.getPath()).putInt("AppLauncherBackgroundImage_r", 0).commit();
        TestSupport.firstRun();
        return (ImageView) window(R.id.imageViewBackground);
    }

    @Test
    public void launcherShowsItsBackgroundImage() throws Exception {
        File photo = new File(TestSupport.app().getFilesDir(), "photo.jpg");
        // A real 8x8 JPEG is written with javax.imageio on the test JVM.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        assertNotNull(((BitmapDrawable) launcherBackground(photo).getDrawable()).getBitmap());
    }

    @Test
    public void launcherForgetsABackgroundImageThatIsGone() throws Exception {
        ImageView background = launcherBackground(new File(TestSupport.app().getFilesDir(), "gone.jpg"));
        // The file is missing, so the drawable holds no bitmap.
        assertNull(((BitmapDrawable) background.getDrawable()).getBitmap());
        // The stored path is reset to an empty string.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).getString("AppLauncherBackgroundImage", null));
    }
}
