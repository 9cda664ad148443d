/*
 * Shows a floating strip of recent-app icons in a system overlay window anchored to the bottom of
 * the screen, keeps it in step with the recent or running task list, and acts on taps, long
 * presses and drags. Touches on the grid and on both pin icons go through handleTouch, which
 * launches an entry through launchEntry, closes an app whose icon was dragged away, moves the
 * window, or toggles pinning; a long press comes back through onUpdate. refresh picks
 * refreshEntries on Lollipop and later, or refreshRunningTasks before it, to reconcile the entries
 * list that AppAdapter draws. The window's y offset is saved with its orientation in shared
 * preferences and rescaled by adjustPosition when the screen size changes.
 */
package com.prineria.backbutton;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The constructor publishes each new object through the static instance field, so destroy() and
 * hasEntryForPackage act on whichever overlay was constructed last.
 */
public class AppSwitcherOverlay implements DelayedUpdater.UpdateListener {
    /**
     * Package of the first activity that resolves the music-player intent. It is set only in the
     * constructor, and while it is null isMusicPlayerRunning returns false.
     */
    private static String musicPlayerPackage;
    /**
     * Static so the static isHiddenTask can read it. The constructor forces it off when RecentApps
     * reports recents enabled, and afterwards only setDragIconToEnd changes it.
     */
    private static boolean dragIconToEnd;
    public static AppSwitcherOverlay instance;
    /**
     * Package of the default home activity. Refreshes compare task packages against it to reorder
     * or hide the home app, and closing a dragged app skips relaunching other tasks when home is
     * in front.
     */
    public static String homePackage = "";
    public static String yPositionKey = "AppSwitcherY";
    /**
     * Records the orientation the stored y was saved in, so the first layout can convert that y
     * when the current orientation differs.
     */
    public static String landscapePositionKey = "AppSwitcherInLandscape";
    private int screenWidth;
    private int screenHeight;
    private int savedStateY;
    private int savedVisibility;
    /**
     * Offset requested with delay set; onScreenRotated adds it to y after rescaling.
     */
    private int pendingOffset;
    private boolean dragging;
    private boolean iconDimmed;
    private boolean landscape;
    /**
     * Set when an offset is waiting or y changed while hidden; updateWindow clears it, and show
     * and toggle push the layout first when it is set.
     */
    private boolean pendingReposition;
    private RepeatingTimer autoHideTimer;
    /**
     * Set by onUpdate once the long press fires. While it is set, ACTION_MOVE ignores the gesture,
     * and ACTION_UP only clears it when longPressManage is on.
     */
    private boolean touchConsumed;
    /**
     * Entry under the finger at ACTION_DOWN, or null when the press lands between icons.
     * pressedIcon is fetched only when a drag-to-close mode is on, and the dimming code relies on
     * it then.
     */
    private AppEntry pressedEntry;
    private ImageView pressedIcon;
    private Intent launcherIntent;
    private Intent homeIntent;
    /**
     * downX and downY are view-relative and used only for the slop test; savedLongPressY is a raw
     * screen y and savedY is the window's y at ACTION_DOWN.
     */
    private int downX;
    private int downY;
    private int savedLongPressY;
    private int savedY;
    /**
     * The list AppAdapter draws, in grid order; refreshEntries or refreshRunningTasks reconcile it
     * and addEntry appends to it.
     */
    private ArrayList<AppEntry> entries = new ArrayList<>();
    /**
     * Integer.MIN_VALUE means no y is known yet for that orientation, so adjustPosition scales the
     * current y instead of applying a delta.
     */
    private int portraitY = Integer.MIN_VALUE;
    private int landscapeY = Integer.MIN_VALUE;
    /**
     * When true, the next refresh clears entries and moves the home task to the end of the task
     * list before rebuilding. It starts true and is set again when home is unhidden.
     */
    private boolean needsRebuild = true;
    /**
     * True until a refresh first reaches refreshEntries or refreshRunningTasks, which then load
     * the saved y and correct it for orientation. While it is set, getY returns -1 and
     * onScreenRotated does nothing.
     */
    private boolean firstLayout = true;
    private Context context;
    private int defaultY;
    /**
     * Set by moveToBottom and cleared by restoreState. While it is set, refresh does nothing and
     * releasing on an icon launches nothing.
     */
    private boolean movedToBottom;
    /**
     * True on Lollipop and later, selecting refreshEntries and intent-based launching over
     * running-task ids.
     */
    private boolean useAppTasks;
    private SharedPreferences prefs;
    public RepeatingTimer autoCloseTimer;
    private Resources resources;
    private boolean showFirstTime;
    /**
     * iconAlignment is the stored setting (0 unrotated, 1 mirrored, 2 follows the side bar);
     * iconRotation is the value applyIconAlignment last put in force.
     */
    private int iconRotation;
    private int iconAlignment;
    private boolean hideHome;
    private boolean pinned;
    private PackageManager packageManager;
    private ActivityManager activityManager;
    private WindowManager windowManager;
    private Display display;
    /**
     * 48 density-independent pixels converted to pixels; every grid cell is this size.
     */
    private final int iconSize;
    private View rootView;
    private boolean longPressManage;
    private boolean shortSwipeCloseApp;
    private WindowManager.LayoutParams layoutParams;
    private boolean visible;
    private AppAdapter adapter;
    private ImageView leftPin;
    private ImageView rightPin;
    private View.OnTouchListener touchListener;
    private GridView gridView;
    /**
     * Three millimetres in pixels; movement below it on both axes still counts as a tap.
     */
    private int touchSlop;
    private Intent settingsIntent;
    /**
     * Built with this object as its listener; handleTouch schedules it on a press over an icon and
     * calls start() on drag and release, and onUpdate receives its callback.
     */
    private DelayedUpdater longPressTimer;

    public AppSwitcherOverlay(Context context, int defaultY) {
        // Published before anything else so the static helpers see the new object.
        instance = this;
        this.context = context;
        this.defaultY = defaultY;

        RecentApps.initialize(context);
        // Resolves the HOME intent to find the package of the current launcher.
        homePackage = context.getPackageManager().resolveActivity(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"), PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        if (homePackage == null)
            homePackage = "";
        movedToBottom = false;
        useAppTasks = BackButtonHelper.isLollipop();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Used by hideAfterDelay. Its delay comes from preferences and setAutoCloseDelay changes
        // delayMillis later; when it runs it hides this strip and the menu overlay.
        autoCloseTimer = new RepeatingTimer(2, prefs.getInt("AppLauncherAutoCloseDelay", SettingsActivity.defaultAutoCloseDelay), false) {
            @Override
            public void run() {
                AppSwitcherOverlay.this.hide();

                if (TopOverlayService.menuOverlay != null)
                    TopOverlayService.menuOverlay.hide();
            }
        };

        resources = context.getResources();

        showFirstTime = prefs.getBoolean("AppSwitcherShowFirstShow", true);

        // The preference is stored as a string, so it is parsed; both fields start with the same
        // value.
        iconAlignment = iconRotation = Integer.valueOf(prefs.getString("IconAlignment", "2"));
        if (iconRotation == 2) // Automatic alignment starts unrotated
            iconRotation = 0;

        hideHome = prefs.getBoolean("HideHomeLauncher", false);

        pinned = prefs.getBoolean("Pinned", false);

        packageManager = context.getPackageManager();
        activityManager = (ActivityManager) context.getSystemService("activity");
        windowManager = (WindowManager) context.getSystemService("window");
        display = windowManager.getDefaultDisplay();

        // Create view
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        iconSize = (int) (displayMetrics.density * 48.0F);
        this.rootView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(context.getResources().getLayout(R.layout.app_switcher), null);
        // "TopmostWindow" picks the system-error window type over the priority-phone type;
        // setWindowType can change it later.
        int windowType = prefs.getBoolean("TopmostWindow", false) ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        // Dragging an icon to close its app is forced off when RecentApps reports recents enabled,
        // whatever the preference says.
        if (RecentApps.isRecentsEnabled())
            dragIconToEnd = false;
        else
            dragIconToEnd = prefs.getBoolean("DragIconToEndApp", false);
        longPressManage = prefs.getBoolean("LongPressIconToManageApp", true);
        shortSwipeCloseApp = prefs.getBoolean(SettingsActivity.prefKeys[SettingsActivity.SHORT_SWIPE_CLOSE_APP], false);
        // Full width and content height. FLAG_NOT_FOCUSABLE keeps key input with the window
        // underneath, and bottom gravity makes y a distance upward from the bottom edge of the
        // screen.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.BOTTOM;
        // Provisional; the first layout reads the saved value again and converts it for
        // orientation.
        layoutParams.y = prefs.getInt(yPositionKey, defaultY);
        // The view is added hidden; show or toggle make it visible.
        rootView.setVisibility(View.INVISIBLE);
        visible = false;
        setBackgroundColor(prefs.getInt("AppSwitcherColor", SettingsActivity.defaultAppSwitcherColor));
        addToWindow();

        // Create adapter
        adapter = new AppAdapter(context);

        leftPin = (ImageView) rootView.findViewById(R.id.imageViewLeftPin);
        rightPin = (ImageView) rootView.findViewById(R.id.imageViewRightPin);
        leftPin.setImageBitmap(null);
        rightPin.setImageBitmap(null);
        // Both pins share one listener with fromPin true, so a tap on either toggles pinning; only
        // the left pin draws the pinned dot.
        leftPin.setTag(0);
        rightPin.setTag(1);
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return handleTouch(motionEvent, true);
            }
        };
        leftPin.setOnTouchListener(touchListener);
        rightPin.setOnTouchListener(touchListener);

        gridView = (GridView) rootView.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        touchSlop = (int) (SettingsActivity.pixelsPerMm * 3);
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return handleTouch(motionEvent, false);
            }
        });

        // Needs leftPin assigned. When the saved state is pinned, this draws the dot and starts
        // the refresh timer; the refresh inside does nothing yet because visible is still false.
        setPinned(pinned);
        applyIconAlignment(iconRotation);

        // Reused for every long press; onUpdate sets its data to the package URI each time.
        settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        longPressTimer = new DelayedUpdater(this, 300);

        PackageManager pm = context.getPackageManager();
        Intent musicIntent = new Intent("android.intent.action.MUSIC_PLAYER");

        List<ResolveInfo> lst = pm.queryIntentActivities(musicIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Only the first matching activity is used; with no match the static field keeps its
        // earlier value, null at first.
        if ((lst != null) && (lst.size() >= 1))
            musicPlayerPackage = lst.get(0).activityInfo.packageName;
    }

    /**
     * Brings an entry's app forward; a null entry is ignored. On Lollipop and later it works from
     * the entry's component and intent, falling back to the package's own launch intent on
     * failure. Earlier versions move the task with the entry's taskId or, before Honeycomb, start
     * the component with a launcher intent.
     */
    private void launchEntry(AppEntry appEntry) {
        if (appEntry != null) {
            if (useAppTasks) {
                // Usage stats are refreshed before the launch only when usage access was granted.
                if (RecentApps.usageAccessGranted)
                    RecentApps.refreshUsageStats(true);

                String packageName = "";
                if (appEntry.component != null) {
                    packageName = appEntry.component.getPackageName();
                }
                // Entries for the package named by SettingsActivity.packageName bring one of its
                // own app tasks forward instead of starting an activity. The first task whose id
                // is not -1 is used; the platform gives -1 to tasks that are not running.
                if (packageName.equals(SettingsActivity.packageName)) {
                    try {
                        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
                        for (ActivityManager.AppTask task : tasks) {
                            if (task.getTaskInfo().id != -1) {
                                task.moveToFront();
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Here a fresh launcher intent replaces the cached one, and later launches
                        // reuse it with their own component.
                        launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        launcherIntent.setComponent(appEntry.component);
                        this.context.startActivity(launcherIntent);
                    }
                }
                else if (appEntry.launchIntent != null) {
                    try {
                        // The entry's stored intent comes from addEntry. After starting it, the
                        // intent is recorded back in RecentApps so it stays paired with the
                        // component.
                        this.context.startActivity(appEntry.launchIntent);
                        if (appEntry.component != null)
                            RecentApps.updateComponent(appEntry.component.getPackageName(), appEntry.component.getClassName(), appEntry.launchIntent);
                    }
                    catch (Exception ex) {
                        launchPackage(packageName);
                    }
                }
                else if (packageName.equals(homePackage)) {
                    // The HOME intent is built once and cached for later home launches.
                    if (homeIntent == null) {
                        homeIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    }
                    this.context.startActivity(homeIntent);
                }
                else if (appEntry.component != null) {
                    if (launcherIntent == null) {
                        // Built once and reused, with the component set per launch;
                        // REORDER_TO_FRONT brings an existing activity of the task forward instead
                        // of stacking a new one.
                        launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }

                    launcherIntent.setComponent(appEntry.component);
                    try {
                        this.context.startActivity(launcherIntent);
                    }
                    catch (Exception exception) {
                        launchPackage(appEntry.component.getPackageName());
                    }
                }

                // Recorded for every launch on this path, even when packageName stayed empty
                // because the entry had no component.
                RecentApps.recordRecentApp(packageName);
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Entries built by refreshRunningTasks carry the platform task id, which
                    // moveTaskToFront uses directly.
                    activityManager.moveTaskToFront(appEntry.taskId, 0);
                }
                else {
                    if (appEntry.component != null) {
                        if (launcherIntent == null) {
                            // Built once with SINGLE_TOP, NEW_TASK and REORDER_TO_FRONT; only the
                            // component changes between launches.
                            launcherIntent = new Intent();
                            launcherIntent.setAction("android.intent.action.MAIN");
                            launcherIntent.addCategory("android.intent.category.LAUNCHER");
                            launcherIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            launcherIntent.setPackage(null);
                        }

                        launcherIntent.setComponent(appEntry.component);
                        try {
                            this.context.startActivity(launcherIntent);
                        }
                        catch (Exception exception) {
                            launchPackage(appEntry.component.getPackageName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to the package's own launch intent; a failure to start it is dropped.
     */
    private void launchPackage(String packageName) {
        Intent intent = this.packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.setPackage(null);
            try {
                this.context.startActivity(intent);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * A task with no running activities is hidden only when dragIconToEnd is set. Call screens and
     * the package installer are hidden unless SettingsActivity.inPhoneCall is set.
     */
    public static boolean isHiddenTask(ActivityManager.RunningTaskInfo task) {
        if (dragIconToEnd && (task.numRunning == 0)) {
            return true;
        }

        if (!SettingsActivity.inPhoneCall && (task.baseActivity != null)) {
            String className = task.baseActivity.getShortClassName();
            if (className != null) {
                String packageName = task.baseActivity.getPackageName();
                if (packageName != null) {
                    // compareTo(...) == 0 is exact package equality, while the class tests are
                    // substring matches on the short class name.
                    if ((((packageName.compareTo("com.android.phone") == 0) && className.contains("InCallScreen")) || ((packageName.compareTo("com.android.incallui") == 0) && className.contains("InCallActivity"))) || (packageName.compareTo("com.android.packageinstaller") == 0)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handles a gesture from the grid or from a pin (fromPin true) and always returns true, so the
     * whole gesture stays with this handler and the grid's own click handling never runs. On
     * release it does one of: nothing after a long press, save a dragged window position, toggle
     * pinning or hide, close an app whose icon was dragged away, or launch the pressed entry.
     */
    private boolean handleTouch(MotionEvent motionEvent, boolean fromPin) {
        int action = motionEvent.getAction();
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        String foregroundPackage = null;
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            // Raw screen y is used for the drag because the window itself moves, which would shift
            // any view-relative y.
            savedLongPressY = (int) motionEvent.getRawY();
            savedY = layoutParams.y;

            touchConsumed = false;
            dragging = false;
            iconDimmed = false;

            // pointToPosition returns -1 off any item; the size check also rejects a position the
            // list no longer has.
            int pos = gridView.pointToPosition(x, y);
            if ((pos >= 0) && (pos < entries.size())) {
                pressedEntry = entries.get(pos);
                if (dragIconToEnd || shortSwipeCloseApp) {
                    // getChildAt counts only visible children, so the first visible position is
                    // subtracted; position 7 with first visible position 5 is child 2.
                    pressedIcon = ((ImageView) gridView.getChildAt(pos - gridView.getFirstVisiblePosition()));
                }
                if (longPressManage) {
                    longPressTimer.schedule(x, y);
                }
            }
            else {
                pressedEntry = null;
                // Do not return here so we can handle touch in the area around the icons
            }
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            if (touchConsumed) {
                // Ignore moves after a long-press
            }
            else if ((pressedEntry != null) && (dragIconToEnd || shortSwipeCloseApp)) {
                if ((Math.abs(x - downX) < touchSlop) && (Math.abs(y - downY) < touchSlop)) {
                    if (iconDimmed) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            pressedIcon.setImageAlpha(255);
                        }
                        else {
                            pressedIcon.setAlpha(255);
                        }
                        iconDimmed = false;
                    }
                }
                else {
                    dragging = true;
                    if (longPressManage)
                        longPressTimer.start();

                    if (false == iconDimmed) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            pressedIcon.setImageAlpha(48);
                        }
                        else {
                            pressedIcon.setAlpha(48);
                        }
                        iconDimmed = true;
                    }
                }
            }
            else if ((dragging) || ((Math.abs(x - downX) >= touchSlop) || (Math.abs(y - downY) >= touchSlop))) {
                if (false == dragging) {
                    dragging = true;
                    if (longPressManage)
                        longPressTimer.start();

                    // Re-anchors the raw y when the drag starts, so the distance already moved
                    // inside the slop does not make the window jump.
                    savedLongPressY = (int) motionEvent.getRawY();
                }

                // Moving the finger up lowers raw y and raises the window, since y counts from the
                // bottom; e.g. savedY 200 with raw y going from 1500 to 1400 gives 300. The result
                // is clamped between 0 and the screen height minus the strip's height.
                int newY = savedY - ((int) motionEvent.getRawY() - savedLongPressY);
                if ((newY > screenHeight - rootView.getHeight())) {
                    newY = screenHeight - rootView.getHeight();
                }
                else if (newY < 0) {
                    newY = 0;
                }

                layoutParams.y = newY;
                updateWindow();
            }
        }
        else if (action == MotionEvent.ACTION_UP) {
            // After a long press has fired, release only clears touchConsumed and does nothing
            // else.
            if (longPressManage) {
                longPressTimer.start();
                if (touchConsumed) {
                    touchConsumed = false;
                    return true;
                }
            }
            // Feedback is given with false for releases that were not drags; onUpdate uses true
            // for long presses.
            if (!dragging)
                BackButtonHelper.giveFeedback(rootView, false);

            // A release away from any icon either saves a dragged position or acts as a tap, which
            // toggles pinning on a pin and hides the strip on the grid.
            if (pressedEntry == null) {
                if (dragging) {
                    savePosition();
                }
                else {
                    if (fromPin)
                        setPinned(!pinned);
                    else
                        hide();
                }
                touchConsumed = false;
            }
            else if (((!dragging) || (iconDimmed))) {
                if (movedToBottom)
                    touchConsumed = false;
                else if (iconDimmed) {
                    // Closes the dragged icon's app. The other tasks are brought forward, the
                    // app's background processes are killed, the list is refreshed, the icon's
                    // alpha is restored, and the side bar is told which package ended up in front.
                    if (!touchConsumed && (pressedEntry.component != null)) {
                        String packageName = pressedEntry.component.getPackageName();
                        foregroundPackage = RecentApps.getForegroundPackageName();
                        String lastPackage = "";

                        // Bringing every other task forward one at a time, 50 ms apart, leaves the
                        // closed app behind them; killBackgroundProcesses below acts only on
                        // background processes.
                        if (!homePackage.equals(foregroundPackage)) {
                            if (useAppTasks) {
                                // The RecentApps list is walked from its last element to its
                                // first, skipping the closed package; lastPackage ends as the last
                                // one launched.
                                List<RecentApps.RunningTaskInfo> lst = RecentApps.getRecentTasks(100, false);
                                int pos = lst.size() - 1;
                                AppEntry tempAppEntry = new AppEntry();

                                while (pos >= 0) {
                                    RecentApps.RunningTaskInfo recentTaskInfo = lst.get(pos);
                                    pos--;

                                    String taskPackage = recentTaskInfo.component.getPackageName();
                                    if (!taskPackage.equals(packageName)) {
                                        tempAppEntry.component = recentTaskInfo.component;
                                        tempAppEntry.launchIntent = recentTaskInfo.intent;
                                        launchEntry(tempAppEntry);
                                        lastPackage = tempAppEntry.component.getPackageName();
                                        BackButtonHelper.sleep(50);
                                    }
                                }
                            }
                            else {
                                // getRunningTasks lists the most recent task first, so walking
                                // from the end launches the oldest first and leaves the most
                                // recent other task in front. Tasks with nothing running are
                                // skipped.
                                List<ActivityManager.RunningTaskInfo> lst = activityManager.getRunningTasks(100);
                                int pos = lst.size() - 1;
                                AppEntry tempAppEntry = new AppEntry();
                                while (pos >= 0) {
                                    ActivityManager.RunningTaskInfo runningTaskInfo = lst.get(pos);
                                    pos--;
                                    if (runningTaskInfo.numRunning != 0) {
                                        String taskPackage = runningTaskInfo.baseActivity.getPackageName();
                                        if (!taskPackage.equals(packageName)) {
                                            tempAppEntry.taskId = runningTaskInfo.id;
                                            tempAppEntry.component = runningTaskInfo.baseActivity;
                                            launchEntry(tempAppEntry);
                                            lastPackage = tempAppEntry.component.getPackageName();
                                            BackButtonHelper.sleep(50);
                                        }
                                    }
                                }
                            }
                            // An extra 500 ms when the closed app itself was in the foreground.
                            if ((foregroundPackage != null) && (foregroundPackage.equals(packageName)))
                                BackButtonHelper.sleep(500);
                        }
                        else {
                            // With home in front nothing is relaunched, and home is reported as
                            // the new foreground package.
                            lastPackage = foregroundPackage;
                        }

                        activityManager.killBackgroundProcesses(packageName);
                        // This refresh has an effect only while the strip is visible.
                        refresh(false);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            pressedIcon.setImageAlpha(255);
                        }
                        else {
                            pressedIcon.setAlpha(255);
                        }

                        // lastPackage is empty if no other task was launched.
                        LicenseManager.getInstance().sideBar.onForegroundChanged(lastPackage);
                    }
                }
                else {
                    if (touchConsumed) {
                        touchConsumed = false;
                    }
                    else {
                        pressLaunch();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Whether a recent entry should be hidden from the switcher.
     *
     * @param record the entry
     * @return true if the entry should be hidden from the user
     */
    public static boolean isHiddenRecord(RecentApps.RunningTaskInfo record) {
        if (record.component != null) {
            String className = record.component.getShortClassName();
            if (className != null) {
                String packageName = record.component.getPackageName();
                if (packageName != null) {
                    // System UI, recents, the media process and the package installer are always
                    // hidden. Telecom and in-call screens are hidden only while
                    // SettingsActivity.inPhoneCall is unset.
                    if ((record.processName.compareTo("com.android.systemui") == 0) ||
                            (record.processName.compareTo("com.android.systemui.recentsactivity") == 0) ||
                            (record.processName.compareTo("android.process.media") == 0) ||
                            (record.processName.compareTo("com.android.packageinstaller") == 0)) {
                        return true;
                    }

                    if (!(SettingsActivity.inPhoneCall)) {
                        if (((packageName.compareTo("com.android.server.telecom") == 0)) ||
                                (((packageName.compareTo("com.android.phone") == 0) && (className.contains("InCallScreen")))) ||
                                (((packageName.compareTo("com.android.incallui") == 0) && (className.contains("InCallActivity")))))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares packages in the entries of the last constructed overlay; returns false when there
     * is none.
     */
    public static boolean hasEntryForPackage(String pkg) {
        if (instance != null) {
            for (AppEntry entry : instance.entries) {
                if (entry.component.getPackageName().equals(pkg))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the activity icon cannot be loaded, and the adapter then shows an empty
     * cell.
     */
    private Drawable loadIcon(Intent intent) {
        Drawable icon = null;
        try {
            icon = packageManager.getActivityIcon(intent);
        }
        catch (Exception e) {
            // Do nothing
        }
        return icon;
    }

    /**
     * Acts only on Honeycomb and later; earlier versions leave iconRotation unchanged. Rotating
     * the grid 180 degrees about its vertical axis reverses the icon order, and getView rotates
     * each icon another 180 so its image reads normally. Values other than 0 and 1 are stored but
     * leave both rotations as they were.
     */
    private void applyIconAlignment(int align) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            iconRotation = align;
            adapter.notifyDataSetChanged();
            if (iconRotation == 0)
                gridView.setRotationY(0.0f);
            else if (iconRotation == 1)
                gridView.setRotationY(180.0f);
        }
    }

    private void setPinned(boolean pin) {
        pinned = pin;
        if (pinned) {
            leftPin.setImageResource(R.drawable.dot);
            scheduleAutoHide(true);
        }
        else
            leftPin.setImageBitmap(null);
    }

    /**
     * The timer created here only calls refresh(false). It is started when the strip is shown or
     * pinned and stopped by hide and by toggling off.
     */
    private void scheduleAutoHide(boolean schedule) {
        if (schedule) {
            // The list is refreshed at once rather than waiting for the timer's first run.
            refresh(false);

            if (autoHideTimer == null) {
                autoHideTimer = new RepeatingTimer(3, 500, true) {
                    @Override
                    public void run() {
                        AppSwitcherOverlay.this.refresh(false);
                    }
                };
            }

            autoHideTimer.start();
        }
        else if (autoHideTimer != null)
            autoHideTimer.stop();
    }

    /**
     * Lollipop path: optionally rebuilds from scratch, filters hidden tasks, matches existing
     * entries to tasks, drops stale entries, appends new tasks, then handles the first layout.
     * With partialRefresh true the adapter is not notified; addEntry passes true.
     */
    private void refreshEntries(boolean partialRefresh) {
        List<RecentApps.RunningTaskInfo> runningTasks = RecentApps.getRecentTasks(100, false);

        // Move home app to last
        if (this.needsRebuild) {
            this.needsRebuild = false;
            this.entries.clear();
            int pos = 0;
            while (pos < runningTasks.size()) {
                RecentApps.RunningTaskInfo recentTaskInfo = runningTasks.get(pos);
                if (recentTaskInfo.component != null) {
                    if (homePackage.equals(recentTaskInfo.component.getPackageName())) {
                        break;
                    }
                }
                pos += 1;
            }
            // No home task found: the list order is left unchanged.
            if (pos == runningTasks.size())
                pos = -1;
            if (pos != -1) {
                RecentApps.RunningTaskInfo recentTaskInfo = runningTasks.remove(pos);
                runningTasks.add(runningTasks.size(), recentTaskInfo);
            }
        }

        // Remove entries that the user wants to hide or that are filtered out
        Iterator<RecentApps.RunningTaskInfo> hiddenIter = runningTasks.iterator();
        while (hiddenIter.hasNext()) {
            RecentApps.RunningTaskInfo recentTaskInfo = hiddenIter.next();
            if (recentTaskInfo.component != null) {
                String pkg = recentTaskInfo.component.getPackageName();
                // Home is removed here only when hideHome is set; the other filters are in
                // isHiddenRecord.
                if ((pkg != null) && this.hideHome && (homePackage.equals(pkg))) {
                    hiddenIter.remove();
                }
                else if (isHiddenRecord(recentTaskInfo)) {
                    hiddenIter.remove();
                }
            }
        }

        // Check if the task list and entries are the same; if not remove any outdated entries
        boolean dataChanged = false;
        // Entries added by addEntry carry taskId -1 and match a task by package; entries created
        // below carry the task's pid and match when their package equals the task's process name.
        // A matched task is removed so it is not added again, unless the entry has siblings: then
        // extra is counted so other entries of the same package can match the same task, and the
        // add loop skips it.
        for (Iterator<AppEntry> iter = entries.iterator(); iter.hasNext(); ) {
            AppEntry entry = iter.next();

            boolean matched = false;
            if (runningTasks.size() > 0) {
                for (Iterator<RecentApps.RunningTaskInfo> iter1 = runningTasks.iterator(); iter1.hasNext(); ) {
                    RecentApps.RunningTaskInfo recentTaskInfo = iter1.next();
                    if (entry.taskId < 0) {
                        if (entry.component.getPackageName().equals(recentTaskInfo.component.getPackageName())) {
                            // Entries with siblings count the task as seen; others consume it
                            if (entry.hasSiblings)
                                recentTaskInfo.extra++;
                            else
                                iter1.remove();

                            matched = true;
                            break;
                        }
                    }
                    else if (entry.component.getPackageName().equals(recentTaskInfo.processName)) {
                        // Match the current entry to a running process of the same name
                        if (entry.hasSiblings)
                            recentTaskInfo.extra++;
                        else
                            iter1.remove();

                        matched = true;
                        break;
                    }
                }
            }

            // An unmatched entry is kept for 500 ms after it was created, so an entry that
            // addEntry just added is not dropped before the task list shows it.
            if (!matched && (System.currentTimeMillis() - entry.addedTime >= 500)) {
                if (entry.hasSiblings)
                    RecentApps.updateComponent(entry.component.getPackageName(), "", null);

                iter.remove();
                dataChanged = true;
            }
        }

        // Add the remaining tasks as new entries
        while (runningTasks.size() > 0) {
            RecentApps.RunningTaskInfo recentTaskInfo = runningTasks.remove(runningTasks.size() - 1);
            // A task with extra above zero was matched by a sibling entry and already has an icon.
            if (recentTaskInfo.extra > 0)
                continue;

            if (recentTaskInfo.component != null) {
                try {
                    Drawable icon = this.packageManager.getActivityIcon(recentTaskInfo.component);
                    // The pid goes into taskId, which the matching loop above pairs with the
                    // process name.
                    this.entries.add(new AppEntry(null, icon, recentTaskInfo.pid, recentTaskInfo.component, false));

                    dataChanged = true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Do nothing
                }
            }
        }

        if (dataChanged && !partialRefresh)
            this.adapter.notifyDataSetChanged();

        // First layout: the saved y is assigned to the orientation it was saved in and converted
        // if the screen is now the other way. E.g. y 269 saved in landscape, now portrait
        // 1080x1920 with a 100-pixel strip: 269 / 980 * 1820 gives 499.
        if (this.firstLayout) {
            this.firstLayout = false;
            layoutParams.y = prefs.getInt(yPositionKey, this.defaultY);
            boolean asLandscape = prefs.getBoolean(landscapePositionKey, false);
            if (asLandscape) {
                this.landscapeY = layoutParams.y;
            }
            else {
                this.portraitY = layoutParams.y;
            }

            this.updateScreenSize();
            if (landscape != asLandscape)
                adjustPosition();

            updateWindow();
        }
    }

    public static boolean isDragIconToEnd() {
        return dragIconToEnd;
    }

    public static boolean isMusicPlayerRunning() {
        return musicPlayerPackage == null ? false : hasEntryForPackage(musicPlayerPackage);
    }

    private void pressLaunch() {
        launchEntry(pressedEntry);

        if (pressedEntry.component != null)
            LicenseManager.getInstance().sideBar.onForegroundChanged(pressedEntry.component.getPackageName());

        hideAfterDelay();
    }

    private void hideAfterDelay() {
        if ((TopOverlayService.menuOverlay != null) && TopOverlayService.menuOverlay.isShown() && (autoCloseTimer.delayMillis > 0))
            autoCloseTimer.start();
        else {
            hide();

            if (TopOverlayService.menuOverlay != null)
                TopOverlayService.menuOverlay.hide();
        }
    }

    private void removeAndSave() {
        try {
            windowManager.removeView(rootView);
        }
        catch (Exception e) {
            // Do nothing
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Pinned", pinned);
        editor.commit();
    }

    private void addToWindow() {
        try {
            windowManager.addView(rootView, layoutParams);
        }
        catch (Exception e) {
            // Do nothing
        }
    }

    private void updateWindow() {
        try {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
        catch (Exception e) {
            // Do nothing
        }
        pendingReposition = false;
    }

    /**
     * Pre-Lollipop path with the same rebuild, filter and first-layout steps as refreshEntries.
     * Entries match tasks by base activity class and task id, with no age grace and no sibling
     * counting; a null task list only re-notifies the adapter.
     */
    private void refreshRunningTasks() {
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(100);

        if (runningTasks == null)
            adapter.notifyDataSetChanged();
        else {
            int pos;

            // Move home app to last
            if (needsRebuild) {
                needsRebuild = false;
                entries.clear();

                pos = 0;
                while (pos < runningTasks.size()) {
                    ActivityManager.RunningTaskInfo item = runningTasks.get(pos);
                    if (item.baseActivity != null) {
                        String pkg = item.baseActivity.getPackageName();
                        if ((pkg != null) && (homePackage.equals(pkg)))
                            break;
                    }
                    pos++;
                }

                // No home task found: the list order is left unchanged.
                if (pos == runningTasks.size())
                    pos = -1;

                if (pos != -1) {
                    ActivityManager.RunningTaskInfo item = runningTasks.remove(pos);
                    runningTasks.add(runningTasks.size(), item);
                }
            }

            // Filter out any entries that may cause problems
            for (Iterator<ActivityManager.RunningTaskInfo> iter = runningTasks.iterator(); iter.hasNext(); ) {
                ActivityManager.RunningTaskInfo task = iter.next();
                // Tasks with nothing running are dropped only when dragIconToEnd is set; tasks
                // without a base activity are kept.
                if ((dragIconToEnd) && (task.numRunning == 0)) {
                    iter.remove();
                    continue;
                }
                if (task.baseActivity == null)
                    continue;

                String pkg = task.baseActivity.getPackageName();
                if ((pkg != null) && ((hideHome && homePackage.equals(pkg)) || AppSwitcherOverlay.isHiddenTask(task)))
                    iter.remove();
            }

            boolean listDirty = false;
            for (Iterator<AppEntry> iter = entries.iterator(); iter.hasNext(); ) {
                AppEntry item = iter.next();
                boolean found = false;
                for (Iterator<ActivityManager.RunningTaskInfo> iter2 = runningTasks.iterator(); iter2.hasNext(); ) {
                    ActivityManager.RunningTaskInfo task = iter2.next();
                    String expected = item.component.getClassName();
                    String current = "";
                    if (task.baseActivity != null)
                        current = task.baseActivity.getClassName();
                    // Both the class name and the task id must match, so a new task of the same
                    // activity replaces the entry instead of matching it.
                    if ((expected != null) && (expected.compareTo(current) == 0) &&
                            (item.taskId == task.id)) {
                        iter2.remove();
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    iter.remove();
                    listDirty = true;
                }
            }

            while (runningTasks.size() > 0) {
                // Taken from the end as in refreshEntries, so the home task moved last becomes the
                // first entry.
                ActivityManager.RunningTaskInfo task = runningTasks.remove(runningTasks.size() - 1);
                try {
                    Drawable icon = packageManager.getActivityIcon(task.baseActivity);
                    entries.add(new AppEntry(null, icon, task.id, task.baseActivity, false));

                } catch (PackageManager.NameNotFoundException e) {
                    // Do nothing
                }

                // Marked dirty even when the icon lookup failed and nothing was added.
                listDirty = true;
            }

            if (listDirty)
                adapter.notifyDataSetChanged();

            // Same first-layout handling as refreshEntries.
            if (firstLayout) {
                firstLayout = false;
                layoutParams.y = prefs.getInt(yPositionKey, defaultY);

                boolean asLandscape = prefs.getBoolean(landscapePositionKey, false);
                if (asLandscape)
                    landscapeY = layoutParams.y;
                else
                    portraitY = layoutParams.y;

                updateScreenSize();
                if (landscape != asLandscape)
                    adjustPosition();
                updateWindow();
            }
        }
    }

    /**
     * Reads the full display size, stores it, and sets landscape when width exceeds height. Only
     * the width is compared: after 1080x1920, a second 1080x1920 returns false and changes
     * nothing, while 1920x1080 returns true and sets landscape.
     */
    private boolean updateScreenSize() {
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealSize(size);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            display.getSize(size);
        else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        if (size.x == screenWidth)
            return false;

        this.screenWidth = size.x;
        this.screenHeight = size.y;
        if (screenWidth > screenHeight)
            landscape = true;
        else
            landscape = false;

        return true;
    }

    /**
     * Carries y over from the other orientation by scaling with the range the strip can move in,
     * screen side minus strip height h. The fields hold the dimensions of the new orientation, so
     * (screenWidth - h) is the old range and (screenHeight - h) the new one.
     */
    private void adjustPosition() {
        int h = rootView.getHeight();
        if (landscape) {
            if (landscapeY == Integer.MIN_VALUE) {
                // No position known for this orientation yet; scale the current one
                portraitY = layoutParams.y;
                // No landscape y yet: the portrait y is scaled. Portrait y 500 turned to 1920x1080
                // with h 100 gives 500 / 1820 * 980, about 269.
                layoutParams.y = (int) ((double) layoutParams.y / (screenWidth - h) * (screenHeight - h));
            }
            else {
                // Orientation changed; move the position proportionally to the new screen dimensions
                int y = layoutParams.y - portraitY;
                portraitY = layoutParams.y;
                // Applies the movement made since the last rotation: portraitY 500, landscapeY
                // 269, y now 600, h 100 at 1920x1080 gives 269 + 100 / 1820 * 980, which is 322.
                layoutParams.y = landscapeY + (int) ((double) y / (screenWidth - h) * (screenHeight - h));
            }

            landscapeY = layoutParams.y;
        }
        else {
            if (portraitY == Integer.MIN_VALUE) {
                // No position known for this orientation yet; scale the current one
                landscapeY = layoutParams.y;
                layoutParams.y = (int) ((double) layoutParams.y / (screenWidth - h) * (screenHeight - h));
            }
            else {
                // Orientation changed; move the position proportionally to the new screen dimensions
                int y = layoutParams.y - landscapeY;
                landscapeY = layoutParams.y;
                layoutParams.y = portraitY + (int) ((double) y / (screenWidth - h) * (screenHeight - h));
            }

            portraitY = layoutParams.y;
        }
    }

    /**
     * The orientation flag is saved with y so the next first layout can convert it.
     */
    private void savePosition() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(yPositionKey, layoutParams.y);
        editor.putBoolean(landscapePositionKey, landscape);
        editor.commit();
    }

    /**
     * Acts on the static instance, which is the last constructed overlay, and clears it so
     * hasEntryForPackage returns false afterwards.
     */
    public void destroy() {
        if (instance != null) {
            instance.removeAndSave();
            instance = null;
        }
    }

    public void setAutoCloseDelay(int delay) {
        autoCloseTimer.delayMillis = delay;
    }

    /**
     * Called when the long-press updater fires. It launches the pressed app or hides the strip,
     * then opens that app's details page in system settings.
     */
    @Override
    public void onUpdate(int type, int extra) {
        if (longPressManage) {
            // Set first, so the rest of the gesture is ignored and ACTION_UP only clears the flag.
            touchConsumed = true;
            if ((pressedEntry != null) && (pressedEntry.component != null)) {
                String pkg = pressedEntry.component.getPackageName();
                if ((pkg != null) && (pkg.length() > 0)) {
                    // With usage access the app is launched first, which also hides the strip
                    // through hideAfterDelay; without it the strip is only hidden. Either way the
                    // details page opens next.
                    if (RecentApps.usageAccessGranted)
                        pressLaunch();
                    else
                        hideAfterDelay();

                    settingsIntent.setData(Uri.parse("package:" + pkg));
                    context.startActivity(settingsIntent);
                    BackButtonHelper.giveFeedback(rootView, true);
                }
            }
        }
    }

    /**
     * With delay, the offset waits for onScreenRotated. Otherwise it is applied and saved at once:
     * y 300 with offset -50 becomes 250, pushed to the window now if visible, or on the next show
     * or toggle.
     */
    public void offsetPosition(int offset, boolean delay) {
        if (delay) {
            pendingOffset = offset;
            pendingReposition = true;
        }
        else {
            layoutParams.y += offset;
            savePosition();
            if (visible)
                updateWindow();
            else
                pendingReposition = true;
        }
    }

    /**
     * Records a launched activity intent as an entry. A partial refresh first brings entries up to
     * date without redrawing. The same component only updates the stored intent; the same package
     * with another class marks both entries as siblings. The settings package is always treated as
     * having siblings, and one hard-coded package is never added.
     */
    public void addEntry(Intent intent) {
        if (intent != null) {
            ComponentName componentName = intent.getComponent();
            if (componentName != null) {
                if (RecentApps.usageAccessGranted)
                    RecentApps.refreshUsageStats(true);

                refresh(true);

                String packageName = componentName.getPackageName();
                String className = componentName.getClassName();
                if (!(packageName.equals("com.prineria.taskmanagershortcut"))) {
                    boolean hasSibling = false;
                    for (Iterator<AppEntry> iter = entries.iterator(); iter.hasNext(); ) {
                        AppEntry entry = iter.next();
                        if (entry.component != null) {
                            String entryPackage = entry.component.getPackageName();
                            String entryClass = entry.component.getClassName();
                            if (packageName.equals(entryPackage)) {
                                if (className.equals(entryClass)) {
                                    entry.launchIntent = intent;
                                    RecentApps.updateComponent(packageName, className, intent);
                                    return;
                                }
                                else {
                                    entry.hasSiblings = true;
                                    hasSibling = true;
                                }
                            }
                        }
                    }

                    if (!(hasSibling) && packageName.equalsIgnoreCase("com.android.settings")) {
                        hasSibling = true;
                    }

                    RecentApps.updateComponent(packageName, className, intent);
                    // taskId -1 makes refreshEntries match this entry by package; the icon may be
                    // null.
                    entries.add(new AppEntry(intent, loadIcon(intent), -1, intent.getComponent(), hasSibling));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * With automatic alignment (2) the icons follow the side bar's side index. A pending layout
     * change is pushed before the strip becomes visible.
     */
    public void show(SideBar sideBar) {
        if ((sideBar != null) && (iconAlignment == 2)) {
            int side = sideBar.getSideIndex();
            if (side != iconRotation)
                applyIconAlignment(side);
        }

        if (pendingReposition)
            updateWindow();
        rootView.setVisibility(View.VISIBLE);
        visible = true;
        scheduleAutoHide(true);
    }

    /**
     * Hiding home needs no rebuild because each refresh filters it out; unhiding sets needsRebuild
     * so entries are rebuilt with home back in the list.
     */
    public void setHideHome(boolean hideHome) {
        this.hideHome = hideHome;
        if (hideHome == false)
            this.needsRebuild = true;
        refresh(false);
    }

    /**
     * The view is removed and added again so the new type takes effect; a failed removal, such as
     * when the view is not attached, is ignored.
     */
    public void setWindowType(int type) {
        layoutParams.type = type;
        try {
            windowManager.removeView(rootView);
        }
        catch (Exception e) {
            // Do nothing
        }
        addToWindow();
    }

    /**
     * Flips visibility whether or not the strip is pinned; sideBar is read only when showing.
     * Showing also applies side-bar alignment, starts the refresh timer, and on the very first
     * show displays usage tips.
     */
    public void toggle(SideBar sideBar) {
        int state = View.INVISIBLE;
        if (visible == false)
            state = View.VISIBLE;
        rootView.setVisibility(state);
        if (state == View.VISIBLE) {
            if (pendingReposition)
                updateWindow();
            int nowSide = sideBar.getSideIndex();
            if ((iconAlignment == 2) && (nowSide != iconRotation))
                applyIconAlignment(nowSide);
            visible = true;
            scheduleAutoHide(true);

            if (showFirstTime) {
                showFirstTime = false;

                // Stored at once, so the tips appear only on the first show ever.
                prefs.edit().putBoolean("AppSwitcherShowFirstShow", false).commit();
                // Three tips joined as a numbered list, with the ideographic full stop removed
                // from each.
                String usertips = String.format("1. %s\n2. %s\n3. %s",
                        resources.getString(R.string.usage_tips_222).replace("。", ""),
                        resources.getString(R.string.usage_tips_4).replace("。", ""),
                        resources.getString(R.string.usage_tips_3).replace("。", ""));

                // The same long toast is queued three times in a row.
                for (int i = 1; i <= 3; i++)
                    Toast.makeText(context, usertips, Toast.LENGTH_LONG).show();
            }
        }
        else {
            visible = false;
            scheduleAutoHide(false);
        }
    }

    public void setDragIconToEnd(boolean dragToEnd) {
        AppSwitcherOverlay.dragIconToEnd = dragToEnd;
        refresh(false);
    }

    /**
     * Does nothing while pinned and then returns false without stopping the timer. It returns true
     * only when the strip was visible and is now hidden.
     */
    public boolean hide() {
        boolean wasVisible = false;
        if (!pinned) {
            if (this.visible) {
                this.rootView.setVisibility(View.INVISIBLE);
                this.visible = false;
                this.scheduleAutoHide(false);
                wasVisible = true;
            }
            else
                scheduleAutoHide(false);
        }

        return wasVisible;
    }

    public void setBackgroundColor(int color) {
        rootView.setBackgroundColor(color);
    }

    public void setLongPressManage(boolean longPress) {
        longPressManage = longPress;
    }

    public void setShortSwipeCloseApp(boolean shortSwipe) {
        shortSwipeCloseApp = shortSwipe;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * With bottom gravity, a y of screen height minus strip height puts the strip against the top
     * edge; e.g. 1920 - 200 = 1720. movedToBottom then pauses refreshes until restoreState.
     */
    public void moveToBottom() {
        layoutParams.y = screenHeight - rootView.getHeight();
        updateWindow();
        movedToBottom = true;
    }

    /**
     * Fixed alignments apply at once; switching to automatic (2) takes effect on the next show or
     * toggle, which read the side bar.
     */
    public void setIconAlignment(int align) {
        if (align != iconAlignment) {
            iconAlignment = align;

            if ((iconAlignment != 2) && (adapter != null))
                applyIconAlignment(iconAlignment);
        }
    }

    /**
     * Full refreshes run only while visible; partial ones, from addEntry, run while hidden too.
     * Nothing runs while movedToBottom is set.
     */
    public void refresh(boolean partial) {
        if ((visible || partial) && !movedToBottom) {
            if (useAppTasks)
                refreshEntries(partial);
            else
                refreshRunningTasks();
        }
    }

    /**
     * Removes and re-adds the view with the current layout params; a removal failure is ignored.
     */
    public void reattach() {
        try {
            windowManager.removeView(rootView);
        }
        catch (Exception e) {
            // Do nothing
        }
        addToWindow();
    }

    public void detach() {
        try {
            windowManager.removeView(rootView);
        }
        catch (Exception e) {
            // Do nothing
        }
    }

    public void attach() {
        addToWindow();
    }

    /**
     * Paired with saveWindowY before moveToBottom; restoreState reads both.
     */
    public void saveVisibility() {
        savedVisibility = visible ? View.VISIBLE : View.INVISIBLE;
    }

    public void saveWindowY() {
        savedStateY = layoutParams.y;
    }

    // Restores the position and visibility saved before moveToBottom()
    public void restoreState() {
        layoutParams.y = savedStateY;
        updateWindow();
        rootView.setVisibility(savedVisibility);
        // The visible flag follows the restored visibility so refresh and hide agree with what is
        // shown.
        visible = savedVisibility == View.VISIBLE;
        movedToBottom = false;
    }

    /**
     * Returns true only when the strip was shown and not pinned, in which case it is now hidden.
     */
    public boolean hideIfUnpinned() {
        if (visible && !pinned) {
            hide();
            return true;
        }
        return false;
    }

    /**
     * Ignored before the first layout or when the width is unchanged. Otherwise y is rescaled for
     * the new orientation, any delayed offset is added, and the result is pushed to the window and
     * saved.
     */
    public void onScreenRotated() {
        if (firstLayout || !updateScreenSize())
            return;

        adjustPosition();
        if (pendingReposition) {
            layoutParams.y += pendingOffset;
            pendingOffset = 0;
            pendingReposition = false;
        }

        updateWindow();
        savePosition();
    }

    public int getY() {
        // -1 stands for no position until the first layout has loaded the saved y.
        if (firstLayout)
            return -1;
        else
            return layoutParams.y;
    }

    /**
     * Draws entries as square ImageViews; an item's id is its position in entries.
     */
    public class AppAdapter extends BaseAdapter {
        Context context;

        public AppAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return AppSwitcherOverlay.this.entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageview;
            // Recycled views are reused as they are; only new ones get size and scale type.
            if (convertView == null) {
                imageview = new ImageView(context);
                imageview.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
                imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            else {
                imageview = (ImageView) convertView;
            }
            // The rotation is reapplied on every bind because a recycled view can carry a rotation
            // set under another alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (iconRotation == 0)
                    imageview.setRotationY(0.0f);
                else if (iconRotation == 1)
                    imageview.setRotationY(180.0f);
            }
            imageview.setImageDrawable(entries.get(position).icon);
            return imageview;
        }
    }

    /**
     * taskId holds -1 for entries from addEntry, a process id for entries from refreshEntries, and
     * a platform task id for entries from refreshRunningTasks. addedTime drives the 500 ms grace
     * in refreshEntries.
     */
    public class AppEntry {
        public Intent launchIntent;
        public Drawable icon;
        public int taskId;
        public ComponentName component;
        public boolean hasSiblings;
        public long addedTime;

        /**
         * Used in handleTouch as a scratch entry passed to launchEntry; addedTime stays 0.
         */
        AppEntry() {
        }

        public AppEntry(Intent intent, Drawable appicon,
                        int taskID, ComponentName comp, boolean siblings) {
            launchIntent = intent;
            icon = appicon;
            taskId = taskID;
            component = comp;
            hasSiblings = siblings;
            addedTime = System.currentTimeMillis();
        }
    }
}
