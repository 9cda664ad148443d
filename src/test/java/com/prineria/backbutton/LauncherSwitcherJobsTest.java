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
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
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
    private static final String ALPHA = "com.example.alpha", BETA = "com.example.beta";

    /** The host's part: an installed app with a launcher entry, last used minutesAgo minutes ago. */
    private static void installApp(String pkg, String label, int minutesAgo) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = shadowOf(TestSupport.app().getPackageManager()).addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(TestSupport.app().getPackageManager()).addIntentFilterForActivity(cn, filter);
        long now = System.currentTimeMillis(), used = now - minutesAgo * 60000L;
        UsageStatsManager usm = (UsageStatsManager) TestSupport.app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_WEEKLY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 3600000).setLastTimeStamp(used).setLastTimeUsed(used).build());
    }

    /** Two apps on the phone, Beta used last; then the app's first run. */
    private static SettingsActivity startWithTwoApps() throws Exception {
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
        WindowManager wm = (WindowManager) TestSupport.app().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v.findViewById(id) != null) return v.findViewById(id);
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float[] center(GridView grid, int pos) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A bound special function as the side bar runs it (4 toggles the launcher, 5 the switcher). */
    private static void runSpecialFunction(int function) {
        ItemFactory.createItem(TestSupport.app(), 3, String.valueOf(function)).launch(TopOverlayService.sideBarManager);
        ShadowLooper.idleMainLooper();
    }

    /** Android's part of startActivity: builds the activity the app asked for. */
    private static <T extends Activity> ActivityController<T> startedActivity(Class<T> cls) {
        Intent intent = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Ticks apps by label in the picker and presses done; Android then destroys the finished picker. */
    private static void pick(ActivityController<LauncherActivity> controller, String... labels) {
        LauncherActivity picker = controller.get();
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        for (String label : labels)
            for (int i = 0; i < grid.getChildCount(); i++)
                if (label.equals(((TextView) grid.getChildAt(i).findViewById(R.id.textviewTitle)).getText().toString()))
                    grid.getChildAt(i).performClick();
        View done = picker.findViewById(R.id.action_done);
        touch(done, MotionEvent.ACTION_DOWN, 1, 1);
        touch(done, MotionEvent.ACTION_UP, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(picker.isFinishing());
        controller.destroy();
    }

    private static GridView launcherGrid(int page) {
        return (GridView) window(AppLauncher.maxPages > page ? new int[] {R.id.gridview0, R.id.gridview1}[page] : 0);
    }

    private static Intent nextStarted() {
        return shadowOf(TestSupport.app()).getNextStartedActivity();
    }

    private static SharedPreferences launcherPage(int page) {
        return TestSupport.app().getSharedPreferences("applauncher_actions" + (page == 0 ? "" : String.valueOf(page)), Context.MODE_PRIVATE);
    }

    /** Opens the launcher, taps its first slot and adds Alpha and Beta through the picker. */
    private static GridView launcherWithTwoApps() {
        runSpecialFunction(4);
        GridView grid = launcherGrid(0);
        tap(grid, 0);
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
        assertTrue(pickIntent.getBooleanExtra("AppLauncher", false));
        assertEquals(grid.getCount(), pickIntent.getIntExtra("MaxItemsToAdd", 0));
        ActivityController<LauncherActivity> picker = Robolectric.buildActivity(LauncherActivity.class, pickIntent).setup();
        assertFalse(TopOverlayService.menuOverlay.isShown());
        pick(picker, "Alpha", "Beta");
        assertTrue(TopOverlayService.menuOverlay.isShown());

        tap(grid, 1);
        assertEquals(new ComponentName(BETA, BETA + ".Main"), nextStarted().getComponent());
        idle(1000);
        assertFalse(TopOverlayService.menuOverlay.isShown());
        assertEquals("0" + ALPHA + "&" + ALPHA + ".Main", launcherPage(0).getString("0", ""));
        assertEquals("0" + BETA + "&" + BETA + ".Main", launcherPage(0).getString("1", ""));

        TopOverlayService.instance.recreateMenuOverlay();
        ShadowLooper.idleMainLooper();
        System.out.println("RELOAD count=" + launcherGrid(0).getCount());
    }

    @Test
    public void launcherEditModeSwapsAndRemovesItems() throws Exception {
        startWithTwoApps();
        GridView grid = launcherWithTwoApps();
        float[] first = center(grid, 0), second = center(grid, 1);
        touch(grid, MotionEvent.ACTION_DOWN, first[0], first[1]);
        idle(400);
        touch(grid, MotionEvent.ACTION_UP, first[0], first[1]);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imageViewCross).getVisibility());

        touch(grid, MotionEvent.ACTION_DOWN, first[0], first[1]);
        touch(grid, MotionEvent.ACTION_MOVE, second[0], second[1]);
        touch(grid, MotionEvent.ACTION_UP, second[0], second[1]);
        ShadowLooper.idleMainLooper();
        tap(grid, 0);
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.imageViewCross).getVisibility());
        assertNull(nextStarted());

        runSpecialFunction(4);
        assertFalse(TopOverlayService.menuOverlay.isShown());
        assertEquals("0" + ALPHA + "&" + ALPHA + ".Main", launcherPage(0).getString("1", ""));
        assertEquals("0" + TestSupport.app().getPackageName() + "&" + TestSupport.app().getPackageName() + ".as", launcherPage(0).getString("0", ""));
    }
}
