/*
 * Turns a stored function index into one side-bar action. The constructor parses the index,
 * attaches a shared star icon and picks the title through functionOrder. launch runs the matching
 * case, then hides the button and menu overlays when closeButton or closeMenu is still set; every
 * exception in launch is caught and dropped. For switching to the previous app, function 6 uses
 * switchToRecentTask when useRecentTasks is set and switchToPreviousTask otherwise; both start
 * after the first entry of their task list and can fall back to the home task. The icon, names,
 * capture intent, activity manager, repeat timer and savedValue are static and shared by all
 * items, and reset clears the name and manager caches.
 */
package com.prineria.backbutton;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Toast;

import java.util.List;

/**
 * Button item whose stored value is a function index 0..11; launch dispatches on that
 * index, and the title comes from functionNames[functionOrder[index]].
 */
public class SpecialFunctionItem extends ButtonItem {

    private Context context;
    /**
     * Index 0..11 taken from the stored value; it selects the launch case and, through
     * functionOrder, the title.
     */
    private int function;
    /**
     * Maps a function index to its position in the special_function_choices array, e.g. function 6
     * uses functionOrder[6] = 2, so its title is functionNames[2]. It is public, static and
     * mutable, so a change affects the titles of items built afterwards.
     */
    public static int[] functionOrder = new int[] {5,7,10,11,0,1,2,9,4,8,6,3};
    private static PackageManager packageManager;
    /**
     * Each is built on its first use by this item and then reused; only the component is changed
     * per call.
     */
    private Intent homeIntent, launcherIntent;
    /**
     * Built once, on the first screenshot request, with the context of the item that made it, and
     * shared by all items.
     */
    private static Intent captureIntent;

    /**
     * Loaded from resources by the first item constructed after reset() has cleared it.
     */
    private static String[] functionNames;

    /**
     * Decoded once from the star drawable and shared as the icon of every special-function item.
     */
    private static Drawable starIcon;

    /**
     * One timer serves every item; function 7 creates it on first use and restarts it on each
     * later call.
     */
    private static RepeatingTimer repeatTask;
    /**
     * Written only by function 4 with its param and read by function 0 when that is called with
     * null, so a menu toggle in one item supplies the location toggle of another.
     */
    private static Object savedValue;

    /**
     * Integer.valueOf throws NumberFormatException for a non-numeric value, and an index outside
     * 0..11 makes the functionOrder lookup throw, so value must be a decimal integer from 0 to 11.
     */
    SpecialFunctionItem(Context context, int id, String value) {
        super(id, value);
        this.context = context;
        function = Integer.valueOf(value);

        final Resources resources = context.getResources();
        if (starIcon == null)
            starIcon = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.star));
        this.icon = starIcon;

        if (functionNames == null)
            functionNames = context.getResources().getStringArray(R.array.special_function_choices);
        this.key = functionNames[functionOrder[function]];

        // these functions leave the overlays as they are after running
        if (function == 0 || function == 1
                || function == 4 || function == 5
                || function == 7 || function == 8) {
            // With both flags false, the trailing hide steps in launch are skipped for
            // these functions.
            this.closeMenu = false;
            this.closeButton = false;
        }
    }
    /**
     * False until reset() runs, since nothing else assigns it; when true, function 6 uses the
     * RecentApps-based switchToRecentTask instead of getRunningTasks.
     */
    private static boolean useRecentTasks;

    private static ActivityManager activityManager;
    
    /**
     * Clears the cached names and activity manager so the next constructor and task switch reload
     * them, and re-reads the platform check that picks the task-switch path.
     */
    public static void reset() {
        functionNames = null;
        activityManager = null;
        useRecentTasks = BackButtonHelper.isLollipop();
    }

    private void switchToPreviousTask() {
        //get the info from the currently running task
        if (activityManager == null)
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<RunningTaskInfo> taskInfo;
        if (AppSwitcherOverlay.isDragIconToEnd())
            taskInfo = activityManager.getRunningTasks(20);
        else
            taskInfo = activityManager.getRunningTasks(5);

        if (taskInfo != null) {
            RunningTaskInfo info = null;
            int homeIndex = -1;
            int i = 1; //make sure we do not return the current active task
            // Starting at index 1 skips the task in front; home entries only record their index,
            // hidden tasks are passed over, and the first other task ends the loop. Example:
            // [current, home, hidden, app] records homeIndex 1, skips index 2 and stops at 3 with
            // the app.
            for (; i < taskInfo.size(); ++i) {
                info = taskInfo.get(i);
                if (AppSwitcherOverlay.homePackage.equals(info.baseActivity.getPackageName()))
                    homeIndex = i;
                else if (!AppSwitcherOverlay.isHiddenTask(info))
                    break;
            }

            boolean goHome;
            // info stays null when the list has at most one entry; reaching the end means only
            // home and hidden tasks followed, so the last home entry seen is used, or nothing
            // happens when none was seen.
            if (info == null || i == taskInfo.size()) { //if list is empty or we have reached the end without finding any non-home task
                if (homeIndex == -1)
                    return;
                goHome = true;
                info = taskInfo.get(homeIndex);
            } else
                goHome = false;

            // On Honeycomb and later the task is moved to the front by id; older releases start an
            // activity instead, either the home intent or a launcher intent for the task's base
            // activity.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                activityManager.moveTaskToFront(info.id, 0);
            } else {
                if (goHome) {
                    if (homeIntent == null)
                        homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(homeIntent);
                }
                else { // back compatible solution
                    if (packageManager == null)
                        packageManager = context.getPackageManager();
                    if (info.baseActivity != null) {
                        if (launcherIntent == null) {
                            launcherIntent = new Intent();
                            launcherIntent.setAction(Intent.ACTION_MAIN);
                            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                        launcherIntent.setComponent(info.baseActivity);
                        try {
                            context.startActivity(launcherIntent);
                        } catch (Exception ex) {
                            // If the base activity cannot be started directly, the package's own
                            // launch intent is tried with its package cleared; a failure there is
                            // ignored.
                            Intent launchIntent = packageManager.getLaunchIntentForPackage(info.baseActivity.getPackageName());
                            if (launchIntent != null) {
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                launchIntent.setPackage(null);
                                try { context.startActivity(launchIntent); } catch (Exception ex2) {}
                            }
                        }
                    }
                }
            }

            // notification about activity start (for side bar changes hiding)
            if (info.baseActivity != null)
                LicenseManager.getInstance().sideBar.onForegroundChanged(info.baseActivity.getPackageName());
        }
    }

    /**
     * Same goal as switchToPreviousTask but reads RecentApps, refreshing usage stats first when
     * access is granted so the list is current. It needs at least two entries: get(1) throws
     * otherwise, and launch drops the exception.
     */
    private void switchToRecentTask() {
        // get the info from recent apps (api 21+)
        if (RecentApps.usageAccessGranted) // update the tasks list
            RecentApps.refreshUsageStats(true);

        List<RecentApps.RunningTaskInfo> taskInfo = RecentApps.getRecentTasks(5, true);
        boolean goHome = true;
        RecentApps.RunningTaskInfo info = taskInfo.get(1);
        int size = taskInfo.size();
        // With three or more entries the scan starts at index 1: hidden records are skipped, the
        // first visible home record only stores its index, and the next visible record of any
        // package is chosen. Example: [current, home, app] stores homeIndex 1 and picks app with
        // goHome false. With exactly two entries, entry 1 is used unless it is home.
        if (size >= 3) {
            int homeIndex = -1;
            int i = 1; // make sure we do not return the current active task
            while (true) {
                if (!AppSwitcherOverlay.isHiddenRecord(info)) {
                    if (homeIndex != -1 || !AppSwitcherOverlay.homePackage.equals(info.component.getPackageName())) {
                        goHome = false;
                        break;
                    }
                    homeIndex = i;
                }
                i++;
                // Running off the end means every later record was hidden; if a home record was
                // seen, info becomes that record and goHome stays true, otherwise nothing is
                // switched.
                if (i < size)
                    info = taskInfo.get(i);
                else {
                    if (homeIndex == -1) //if list is empty or we have reached the end without finding any non-home task
                        return;
                    info = taskInfo.get(homeIndex);
                    break;
                }
            }
        } else if (!AppSwitcherOverlay.homePackage.equals(info.component.getPackageName()))
            goHome = false;

        if (goHome) {
            if (homeIntent == null)
                homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(homeIntent);
        } else if (info.processName.equals(SettingsActivity.packageName)) { // try to move self to the front
            try {
                if (activityManager == null)
                    activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.AppTask task: activityManager.getAppTasks()) {
                    if (task.getTaskInfo().id == -1)
                        continue;
                    task.moveToFront();
                    break;
                }
            } catch (Exception ex) {
                // This replaces the cached launcherIntent, so later calls from this item reuse it
                // with the reorder-to-front flag added.
                launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                launcherIntent.setComponent(info.component);
                context.startActivity(launcherIntent);
            }
        } else {
            // A stored intent for the record takes priority; otherwise a launcher intent for its
            // component is tried, then the package's launch intent, with failures ignored.
            if (info.intent != null) try {
                context.startActivity(info.intent);
            } catch (Exception e) {}
            else if (info.component != null) {
                if (launcherIntent == null)
                    launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                launcherIntent.setComponent(info.component);
                try {
                    context.startActivity(launcherIntent);
                } catch (Exception ex) {
                    if (packageManager == null)
                        packageManager = context.getPackageManager();
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(info.component.getPackageName());
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        launchIntent.setPackage(null);
                        try { context.startActivity(launchIntent); } catch (Exception ex2) {}
                    }
                }
            }
        }

        // notification about activity start (for side bar changes hiding)
        if (info.component != null) {
            final String packageName = info.component.getPackageName();
            LicenseManager.getInstance().sideBar.onForegroundChanged(packageName);
            if (RecentApps.usageAccessGranted)
                RecentApps.recordRecentApp(packageName);
        }
    }

    /**
     * Delegates to clone, so copies go through the constructor and reload the shared names if
     * reset cleared them.
     */
    @Override
    public ButtonItem copy() { return clone(); }

    /**
     * Any exception from a case or from the closing steps is caught and dropped, so a failing case
     * also skips the hide steps at the end.
     */
    @Override
    public void launch(Object param) {
        try {
            switch (this.function) {
                case 0:
                    if (param == null) // restore last value
                        param = savedValue;
                    TopOverlayService.sideBarManager.toggleLocation(param);
                    break;
                case 1:
                    TopOverlayService.sideBarManager.toggleVisibility();
                    break;
                case 2:
                    TopOverlayService.pauseOverlays();
                    if (SideBar.startByNotification) // update notification
                        BackButtonHelper.postNotification();
                    else
                        BackButtonHelper.showToastResource(context, R.string.gesture_recognizer_stopped, Toast.LENGTH_SHORT, 1);
                    break;
                case 3:
                    context.startActivity(new Intent(context, OptionsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                    break;
                case 4:
                    TopOverlayService.menuOverlay.toggle(param);
                    savedValue = param;
                    break;
                case 5:
                    // The param must be a SideBar or null; any other type throws
                    // ClassCastException, which the outer catch drops.
                    TopOverlayService.buttonOverlay.toggle((SideBar) param);
                    break;
                case 6:
                    if (useRecentTasks)
                        switchToRecentTask();
                    else
                        switchToPreviousTask();
                    break;
                case 7:
                    // Function 7 hides the side bar at once and starts the shared timer, whose run
                    // shows it again unless a gesture has been recognized, and cancels the
                    // notification posted here while the bar is still hidden.
                    TopOverlayService.sideBarManager.setShownAnimated(false);
                    if (!TopOverlayService.sideBarManager.isVisible() && SideBar.startByNotification)
                        BackButtonHelper.postNotification();
                    // Created only once, so every later call restarts the run body made here.
                    if (repeatTask == null)
                        repeatTask = new RepeatingTimer(9, 2200, false) {
                            @Override
                            public void run() {
                                if (TopOverlayService.sideBarManager != null) {
                                    if (SideBar.startByNotification && !TopOverlayService.sideBarManager.isVisible())
                                        BackButtonHelper.cancelNotification();
                                    if (!TopOverlayService.sideBarManager.isGestureRecognized())
                                        TopOverlayService.sideBarManager.setShownAnimated(true);
                                }
                            }
                        };
                    repeatTask.start();
                    break;
                case 8:
                    TopOverlayService.sideBarManager.useAlternateLocation();
                    break;
                case 9: {
                    if (activityManager == null)
                        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    // The foreground component's package and class are added as a side-bar entry;
                    // nothing happens when no foreground component is found.
                    ComponentName component = RecentApps.getForegroundComponent();
                    if (component != null)
                        LicenseManager.getInstance().sideBar.addEntry(component.getPackageName(), component.getClassName());
                    break;
                }
                case 10:
                    TopOverlayService.sideBarManager.moveToTopmost();
                    break;
                case 11:
                    // Below Lollipop function 11 does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (captureIntent == null) {
                            captureIntent = new Intent(context, ScreenshotActivity.class);
                            captureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        }

                        // While a capture is active, no second one starts: the viewer is brought
                        // forward if it is showing and a toast is shown. Otherwise the flag is set
                        // before startActivity, so a quick repeat already sees it.
                        if (ScreenshotActivity.capturing) {
                            if (ScreenshotViewActivity.isVisible) {
                                context.startActivity(new Intent(context, ScreenshotViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                            }
                            BackButtonHelper.showToastResource(context, R.string.capture_screen_in_process, Toast.LENGTH_LONG, 1);
                        } else {
                            ScreenshotActivity.capturing = true;
                            context.startActivity(captureIntent);
                        }

                    }
                    break;
            }
            // Runs only for functions whose constructor left closeButton or closeMenu true.
            if (this.closeButton && TopOverlayService.buttonOverlay.isVisible())
                TopOverlayService.buttonOverlay.hide();
            if (this.closeMenu && TopOverlayService.menuOverlay != null && TopOverlayService.menuOverlay.isShown())
                TopOverlayService.menuOverlay.hide();
        } catch (Exception e) {}
    }

    /**
     * Rebuilds through the constructor, so name is parsed again, then copies the base properties
     * and the function index.
     */
    public SpecialFunctionItem clone()
    {
        SpecialFunctionItem s = new SpecialFunctionItem(this.context, this.id, this.name);
        this.copyTo(s);
        s.function = this.function;
        return s;
    }
}
