/*
 * Tracks recently used and foreground apps in static state. It draws on usage statistics when
 * access is granted, on running processes filtered by a reflected state field, or on running tasks
 * when canQueryProcesses is false. initialize sets up the services and caches and must come first:
 * it fills a package-to-activity cache, decides whether recents and usage access are in use, and
 * may seed an ordered recent list. recordRecentApp and updateComponent move packages to the front
 * as they are opened, and refreshUsageStats reconciles the list with fresh statistics.
 * getRecentTasks and the foreground lookups map package names to components through the cache and
 * resolve launcher activities on demand.
 */
package com.prineria.backbutton;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class RecentApps {



    /**
     * Kept so hasUsageStatsAccess can create the usage manager lazily; initialize sets it.
     */
    private static Context context;

    /**
     * Maps a package name to its cached activity. loadLauncherApps and resolveLauncherActivity
     * fill it, and updateComponent later sets the label and intent.
     */
    private static Hashtable<String, ActivityEntry> componentCache;

    private static ActivityManager activityManager;
    private static PackageManager packageManager;
    /**
     * Reflected process field read as an Integer; a value of 4 selects the processes treated as
     * foreground. Reads on a missing field throw, and every caller catches the exception.
     */
    private static Field processStateField;
    /**
     * Shared query intent. After loadLauncherApps it carries ACTION_MAIN with the LAUNCHER
     * category, and resolveLauncherActivity sets its package before each query.
     */
    private static Intent launcherIntent;
    private static String ownPackage;
    private static String homePackage = "";
    private static boolean canQueryProcesses;
    /**
     * True when the process list shows more than one process, or a single one other than
     * SettingsActivity.packageName. It blocks the usage path and, below M, disables recents.
     */
    private static boolean multipleProcesses;
    private static boolean recentsEnabled;
    /**
     * True only when usage access was detected and multipleProcesses is false; it selects the
     * usage-statistics path in the lookups.
     */
    public static boolean usageAccessGranted;
    private static boolean restrictedMode = false;

    /**
     * Newest first. recentAppsByName holds the same entry objects keyed by package, so every
     * insert or removal must touch both collections.
     */
    private static ArrayList<UsageEntry> recentApps = new ArrayList<>();
    private static Hashtable<String, UsageEntry> recentAppsByName = new Hashtable<>();

    private static UsageStatsManager usageStatsManager;
    private static Comparator<UsageStats> lastUsedComparator;
    /**
     * Set only once a usage query has returned data. Until then recordRecentApp ignores calls and
     * refreshUsageStats tries loading again.
     */
    private static boolean usageTrackingActive;
    /**
     * Wall-clock time of the last accepted refresh, used for the one-second throttle.
     */
    private static long lastQueryTime = 0;

    private static int usageInterval = UsageStatsManager.INTERVAL_WEEKLY;



    /**
     * Launchable activity of a package; label stays empty and launchIntent stays null until
     * updateComponent fills them.
     */
    public static class ActivityEntry {

        public String className;
        public String label;
        public Intent launchIntent;

        public ActivityEntry(String className, String label, Intent launchIntent) {

            this.className = className;
            this.label = label;
            this.launchIntent = launchIntent;
        }
    }

    public static class UsageEntry {

        public String packageName;
        /**
         * Set only for the first home entry loaded by loadUsageStats. refreshUsageStats removes no
         * entry at or after the first pinned one for lying beyond HOME.
         */
        public boolean pinned;

        public UsageEntry(String packageName, boolean pinned) {

            this.packageName = packageName;
            this.pinned = pinned;
        }
    }

    /**
     * Task description handed to callers; the class slot of component may hold a display label
     * rather than a class name.
     */
    public static class RunningTaskInfo {

        public ComponentName component;
        public Intent intent;
        public int pid;
        public int extra;
        public String processName;
    }

    /**
     * Returns at most maxResults tasks. They come from recentApps when usage access is granted,
     * from processes whose reflected state is 4 otherwise, and the list is empty in restricted
     * mode. Each package is mapped to its cached or newly resolved launcher activity. With
     * showLabels, the ComponentName's class slot carries the label, or the class name when the
     * label is empty, so it is a display string rather than a class.
     */
    public static List<RunningTaskInfo> getRecentTasks(int maxResults, boolean showLabels) {

        RunningTaskInfo task;

        ArrayList<RunningTaskInfo> result = null;

        if (usageAccessGranted) {

            // This refresh is throttled, so a call within a second of the last refresh uses the
            // list as it stands.
            refreshUsageStats(false);

            result = new ArrayList<>(maxResults);

            int index = 0;

            for (UsageEntry entry : recentApps) {

                task = new RunningTaskInfo();

                String packageName = entry.packageName;
                ActivityEntry activityEntry = getComponentInfo(packageName);

                if (activityEntry == null) {

                    activityEntry = resolveLauncherActivity(packageName);
                }

                if (activityEntry == null) {

                    // No launchable activity found
                    task.component = new ComponentName(packageName, getDefaultActivityClass(packageName));

                } else {

                    String title = activityEntry.label.length() == 0 ? activityEntry.className : activityEntry.label;

                    task.intent = activityEntry.launchIntent;

                    // Unless showLabels is set to true, activity class
                    // name is used instead
                    if (!showLabels) {

                        title = activityEntry.className;
                    }

                    task.component = new ComponentName(packageName, title);
                }

                task.processName = entry.packageName;
                result.add(task);

                // Pre-increment stops right after the maxResults-th task is added; a maxResults of
                // zero never matches, so every entry is returned.
                if (++index == maxResults) {

                    break;
                }
            }

        } else if (restrictedMode) {

            result = new ArrayList<>(); // return empty list

        } else {

            List<ActivityManager.RunningAppProcessInfo> appList;

            int count;

            // Keep only processes whose reflected state is 4,
            // stopping once maxResults of them have been found

            appList = activityManager.getRunningAppProcesses();

            // Non-matching processes are removed from appList itself, so the first entries left
            // are matches. Example: states 4, 2, 4, 4 with maxResults 2 keep the first, remove the
            // second, keep the third and stop, leaving a, c, d; the copy loop then takes a and c.
            Iterator<ActivityManager.RunningAppProcessInfo> iter = appList.iterator();
            count = 0;

            try {

                while (iter.hasNext()) {

                    ActivityManager.RunningAppProcessInfo rap = iter.next();

                    if ((Integer) processStateField.get(rap) == 4) {

                        if (++count >= maxResults) {

                            break;
                        }

                    } else {

                        iter.remove();
                    }
                }

            } catch (Exception ex) {

                // Any exception while reading the field or removing entries gives an empty result.
                return new ArrayList<>(); // return empty list
            }

            // When the scan ran to the end, appList holds only matches, so this is the smaller of
            // maxResults and the match count.
            count = Math.min(maxResults, appList.size());

            result = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {

                ActivityManager.RunningAppProcessInfo rap = appList.get(i);

                task = new RunningTaskInfo();
                task.pid = rap.pid;
                task.processName = rap.processName;

                // Only the first package of a shared process is mapped to a task.
                String packageName = rap.pkgList[0];

                if (packageName == null) {
                    task.component = null;
                } else {
                    ActivityEntry activityEntry = componentCache.get(packageName);
                    if (activityEntry == null) {
                        activityEntry = resolveLauncherActivity(packageName);
                    }

                    if (activityEntry == null) {
                        // No launchable activity found
                        task.component = new ComponentName(packageName, getDefaultActivityClass(packageName));
                    } else {
                        String title = activityEntry.label.length() == 0 ? activityEntry.className : activityEntry.label;
                        task.intent = activityEntry.launchIntent;

                        // Unless showLabels is set to true, activity class
                        // name is used instead
                        if (!showLabels) {
                            title = activityEntry.className;
                        }
                        task.component = new ComponentName(packageName, title);
                    }
                }
                // Since i equals the current size, this appends.
                result.add(i, task);
            }
        }
        return result;
    }

    /**
     * Sets the shared services and rebuilds all state; most other methods rely on it having run.
     * updateSingleProcessState runs before updateRecentsFlag and updateRecentsMode because both
     * read multipleProcesses. The recent list is seeded only when recents are enabled.
     */
    public static void initialize(Context ctx) {

        context = ctx;
        canQueryProcesses = BackButtonHelper.isLollipop();

        activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        packageManager = ctx.getPackageManager();
        ownPackage = ctx.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }

        // Clearing first lets a repeated initialize start from an empty recent list.
        recentApps.clear();
        recentAppsByName.clear();

        // Get HOME package name

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // A null package is stored as empty, so later equals calls on homePackage have a value.
        homePackage = info.activityInfo.packageName;
        if (homePackage == null) {
            homePackage = "";
        }

        try {
            // A failed lookup is ignored; the process-based paths then fall into their exception
            // handlers.
            processStateField = Class.forName(BackButtonHelper.getName(64)).getDeclaredField(BackButtonHelper.getName(65));
            processStateField.setAccessible(true);
        } catch (Exception ex) { }

        loadLauncherApps();
        updateSingleProcessState();
        updateRecentsFlag();

        if (recentsEnabled) {
            updateRecentsMode();
            loadUsageStats();
        }
    }

    /**
     * Moves a package to the front of recentApps and inserts an entry if it is new; null stands
     * for the home package. Example: from A, B, C, recording C gives C, A, B, and recording D then
     * gives D, C, A, B. Nothing happens until usage tracking is active, and an existing entry
     * keeps its pinned flag.
     */
    public static void recordRecentApp(String packageName) {

        if (usageTrackingActive) {

            if (packageName == null) {

                packageName = homePackage;
            }

            UsageEntry entry = recentAppsByName.get(packageName);

            if (entry == null) {

                entry = new UsageEntry(packageName, false);
                recentAppsByName.put(packageName, entry);
                recentApps.add(0, entry);

            } else {

                // UsageEntry does not override equals, so this finds the very object taken from
                // the map.
                int index = recentApps.indexOf(entry);

                // Move to top

                if (index > 0) {

                    recentApps.remove(index);
                    recentApps.add(0, entry);
                }
            }
        }
    }

    /**
     * Stores a label and launch intent for a package that is already cached and ignores unknown
     * ones. Under usage access, a non-null intent also moves the package to the front of the
     * recent list.
     */
    public static void updateComponent(String packageName, String label, Intent intent) {

        if (packageName != null) {

            ActivityEntry info = componentCache.get(packageName);

            if (info != null) {

                info.label = label;
                info.launchIntent = intent;
                componentCache.put(packageName, info);

                if (intent != null) {

                    if (usageAccessGranted) {

                        recordRecentApp(packageName);
                    }
                }
            }
        }
    }

    /**
     * Removes usage rows in place for three fixed packages, and for SettingsActivity.packageName
     * when this app has no tasks. The index steps back after each removal so the row shifted into
     * that slot is checked too.
     */
    private static void filterUsageStats(List<UsageStats> recent) {

        for (int i = 0; i < recent.size(); i++) {

            String packageName = recent.get(i).getPackageName();

            if (packageName.equals("com.android.incallui") ||                       // Phone calls
                    packageName.equals("com.prineria.taskmanagershortcut") ||
                    packageName.equals("com.android.packageinstaller")) {

                recent.remove(i--);
                continue;
            }

            if (packageName.equals(SettingsActivity.packageName)) {

                // Keep it only while this app has tasks

                List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();

                if (tasks == null || tasks.size() == 0) {

                    recent.remove(i--);
                }
            }
        }
    }

    /**
     * Reconciles recentApps with a fresh newest-first usage list. Entries before the pinned one
     * that do not appear ahead of HOME are removed. When an entry is found newer in usage than the
     * previously matched entry, that earlier entry is dropped unless it is HOME, and usage rows
     * newer than every matched position are prepended. Unless forceUpdate is set, a call within a
     * second of the last one returns at once.
     */
    public static void refreshUsageStats(boolean forceUpdate) {

        if (!usageTrackingActive) {

            loadUsageStats();

            if (!usageTrackingActive) {

                return;
            }
        }

        long time = System.currentTimeMillis();

        if (!forceUpdate) {

            if (time - lastQueryTime < 1000) {

                return;
            }
        }

        lastQueryTime = time;

        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis(); // Current time
        // 86400000 ms is 24 times 60 times 60 times 1000, one day back from now.
        long startTime = currentTime - 86400000; // 24 hours

        List<UsageStats> recent = usageStatsManager.queryUsageStats(usageInterval, startTime, currentTime);

        // An empty query leaves the list untouched, though lastQueryTime has already advanced.
        if (recent == null || recent.size() == 0) {

            return;
        }

        // The comparator was created by loadUsageStats, which must have succeeded for
        // usageTrackingActive to be true here.
        Collections.sort(recent, lastUsedComparator);
        filterUsageStats(recent);

        int found = 0;
        int homeIndex = 0;
        int pinned = 0;
        int recentAppCount = recentApps.size();
        int usageCount = recent.size();

        // Find first pinned recents list entry

        for (int i = 0; i < recentAppCount; i++) {

            // With no pinned entry, pinned stays 0, so no entry counts as before pinned.
            if (recentApps.get(i).pinned) {

                pinned = i;
                break;
            }
        }

        // Find position HOME was last used

        for (int i = 0; i < usageCount; i++) {

            if (recent.get(i).getPackageName().equals(homePackage)) {

                homeIndex = i;
                found = 1;
                break;
            }
        }

        if (found == 0) {

            // With HOME absent, j never reaches homeIndex, so nothing is removed for lying beyond
            // HOME.
            homeIndex = usageCount;
        }

        // These hold the usage position of the most recent match, the smallest matched or removed
        // position, and the package of the most recent match.
        int lastUsageIndex = -1;
        int firstUsageIndex = usageCount;
        String recentPackage = "";

        // Iterate over current list

        int index = 0;

        while (index < recentAppCount) {

            // Entries before the first pinned one
            boolean beforePinned = index < pinned;
            String oldPackage = recentApps.get(index).packageName;

            int j = 0;

            while (j < usageCount) {

                // An entry before the pinned one with no match ahead of HOME reaches this point.
                // It is removed, the next entry shifts into index, and pinned is lowered so it
                // still points at the pinned entry.
                if (beforePinned && j >= homeIndex) {

                    // Beyond HOME entry

                    recentApps.remove(index);
                    recentAppsByName.remove(oldPackage);
                    --recentAppCount;
                    --pinned;

                    if (j < firstUsageIndex) {

                        firstUsageIndex = j;
                    }
                    break;
                }

                if (!oldPackage.equals(recent.get(j).getPackageName())) {

                    j++;
                    continue;
                }

                // This is true when j is below the previous match. The previous match stands
                // before index, so after its removal the current entry shifts down and index is
                // not advanced.
                if (j + 1 <= lastUsageIndex) {

                    // Example: list A, B, H (pinned) and usage B, A, H give the following: A
                    // matches at 1, then B matches at 0, which is below 1, so A is dropped and the
                    // result is B, H.
                    if (!recentPackage.equals(homePackage)) {

                        // Drop the previous entry
                        recentApps.remove(recentAppsByName.remove(recentPackage));
                        --recentAppCount;
                        --pinned;
                    }

                } else {

                    ++index;
                }

                if (j < firstUsageIndex) {

                    firstUsageIndex = lastUsageIndex = j;
                    recentPackage = oldPackage;

                } else {

                    lastUsageIndex = j;
                    recentPackage = oldPackage;
                }

                break;
            }

            // Entries whose package is missing from usage stay where they are.
            if (j == usageCount) {

                // Package not found in usage stats
                ++index;
            }
        }

        // Add new entries

        for (int i = firstUsageIndex - 1; i >= 0; i--) {

            UsageEntry entry = new UsageEntry(recent.get(i).getPackageName(), false);

            recentApps.add(0, entry);
            recentAppsByName.put(entry.packageName, entry);
        }
    }

    /**
     * Treats a non-empty usage query for the last day as proof of access, so a device with no
     * usage in that day reports false. If the manager is still missing, context must already have
     * been set by initialize.
     */
    public static boolean hasUsageStatsAccess() {

        boolean status;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            status = false;

        } else {

            // Check if 'usage access' is granted
            Calendar cal = Calendar.getInstance();

            long currentTime = cal.getTimeInMillis(); // Current time
            long startTime = currentTime - 86400000; // 24 hours

            if (usageStatsManager == null) {

                usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            }

            List<UsageStats> recent = usageStatsManager.queryUsageStats(usageInterval, startTime, currentTime);

            status = recent == null || recent.size() == 0 ? false : true;
        }

        return status;
    }

    /**
     * Returns null for packages not yet cached; callers then fall back to resolveLauncherActivity.
     */
    public static ActivityEntry getComponentInfo(String packageName) {

        return componentCache.get(packageName);
    }

    private static void updateUsageState(boolean enabled) {

        if (enabled) {

            if (multipleProcesses) {

                // 'usage access' enabled but not used while multiple processes are visible.
                // Use another mechanism for retrieving foreground process
                usageAccessGranted = false;

            } else {

                // 'usage access' enabled and can be used to retrieve foreground process.
                // Keep track of recently opened apps from now on
                usageAccessGranted = true;
            }

        } else {

            // 'usage access' disabled.
            // Use another mechanism for retrieving foreground process
            usageAccessGranted = false;
        }

        // When access is not usable, both recent collections are cleared and tracking stops.
        // recordRecentApp then ignores calls until loadUsageStats succeeds again.
        if (!usageAccessGranted) {

            recentApps.clear();
            recentAppsByName.clear();
            usageTrackingActive = false;
        }
    }

    public static boolean isRecentsEnabled() {

        return recentsEnabled;
    }

    /**
     * Returns a fixed class for two hard-coded packages and an empty string for any other.
     */
    public static String getDefaultActivityClass(String packageName) {

        String className = "";

        if (packageName.equals("com.sec.android.app.controlpanel")) {

            className = "com.sec.android.app.controlpanel.activity.JobManagerActivity";

        } else if (packageName.equals("com.sec.android.app.taskmanager")) {

            className = "com.sec.android.app.taskmanager.activity.TaskManagerActivity";
        }

        return className;
    }

    /**
     * Returns whether usage access exists, which can be true while usageAccessGranted stays false
     * because several processes are visible.
     */
    public static boolean updateRecentsMode() {

        boolean enabled;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // Before Lollipop, use another mechanism for retrieving foreground process
            enabled = false;

        } else {

            enabled = hasUsageStatsAccess();
        }

        updateUsageState(enabled);
        return enabled;
    }

    /**
     * Queries launcherIntent, which loadLauncherApps must have created, for the package's first
     * matching activity. It caches that activity under its own package name with an empty label
     * and returns null when nothing resolves. The package set here stays on the shared intent
     * until the next call.
     */
    private static ActivityEntry resolveLauncherActivity(String packageName) {

        launcherIntent.setPackage(packageName);
        List<ResolveInfo> activities = packageManager.queryIntentActivities(launcherIntent, 0);

        if (activities != null && activities.size() > 0) {

            ResolveInfo ri = activities.remove(0);

            if (ri.activityInfo == null ||
                    ri.activityInfo.packageName == null ||
                    ri.activityInfo.name == null) {

                return null;
            }

            ActivityEntry entry = new ActivityEntry(ri.activityInfo.name, "", null);
            componentCache.put(ri.activityInfo.packageName, entry);

            return entry;
        }

        return null;
    }

    /**
     * Returns the most recently used package of the last day, skipping this app and any name not
     * starting with com, or an empty string. Example: a sorted list of own package, org.x, com.y
     * gives com.y. It relies on lastUsedComparator from loadUsageStats.
     */
    public static String getForegroundPackage() {

        Calendar cal = Calendar.getInstance();
        long current = cal.getTimeInMillis();
        long start = current - 86400000;

        List<UsageStats> recent = usageStatsManager.queryUsageStats(usageInterval, start, current);
        String pack;

        if (recent == null || recent.size() == 0) {

            return "";
        }

        Collections.sort(recent, lastUsedComparator);

        for (int i = 0; i < recent.size(); i++) {

            pack = recent.get(i).getPackageName();

            if (pack.equals(ownPackage) || !pack.startsWith("com")) {

                continue;
            }

            return pack;
        }

        return "";
    }

    /**
     * Picks the foreground package from the top running task when process queries are unavailable,
     * or from usage stats when access is granted. Otherwise it takes the first process whose
     * reflected state is 4. The task and process paths report none as null, while the usage path
     * reports it as an empty string.
     */
    public static String getForegroundPackageName() {

        if (!canQueryProcesses) {

            // Use the running tasks to get the package name
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

            if (tasks.size() == 0) {

                return null;
            }

            ActivityManager.RunningTaskInfo task = tasks.get(0);

            // A task without a base activity gives null.
            return (task.baseActivity == null) ? null : task.baseActivity.getPackageName();
        }

        if (usageAccessGranted) {

            return getForegroundPackage();
        }

        // Find the first process whose reflected state is 4

        List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();

        try {

            for (ActivityManager.RunningAppProcessInfo rap : appList) {

                if ((Integer) processStateField.get(rap) == 4) {

                    return rap.pkgList[0];
                }
            }

        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Uses the same three sources as getForegroundPackageName, but returns a ComponentName built
     * from the cached or resolved launcher class. The usage path returns null when the package
     * resolves to nothing, while the process path skips such processes and tries the next match.
     */
    public static ComponentName getForegroundComponent() {

        if (!canQueryProcesses) {

            // Use the running tasks to get the component
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

            if (tasks.size() == 0) {

                return null;
            }

            return tasks.get(0).baseActivity;
        }

        if (usageAccessGranted) {

            String packageName = getForegroundPackage();

            ActivityEntry info = componentCache.get(packageName);

            if (info == null) {

                info = resolveLauncherActivity(packageName);

                if (info == null) {

                    return null;
                }
            }

            return new ComponentName(packageName, info.className);
        }

        // Find the first process whose reflected state is 4
        // and which has a launchable activity

        List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();

        try {

            for (ActivityManager.RunningAppProcessInfo rap : appList) {

                if ((Integer) processStateField.get(rap) == 4) {

                    ActivityEntry info = componentCache.get(rap.pkgList[0]);

                    if (info == null) {

                        info = resolveLauncherActivity(rap.pkgList[0]);

                        if (info == null) {

                            continue;
                        }
                    }

                    return new ComponentName(rap.pkgList[0], info.className);
                }
            }

        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Seeds recentApps from the last day's usage rows, newest first, after filtering and skipping
     * the settings app. It stops right after adding the first home entry, which alone is pinned;
     * without a home entry, every remaining row is added. Entries are appended to whatever the
     * collections already hold.
     */
    private static void loadUsageStats() {

        if (usageStatsManager == null) {

            return;
        }

        // Get list of recently opened applications

        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis(); // Current time
        long startTime = currentTime - 86400000; // 24 hours

        List<UsageStats> recent = usageStatsManager.queryUsageStats(usageInterval, startTime, currentTime);

        if (recent == null || recent.size() == 0) {

            usageTrackingActive = false;
            return;
        }

        usageTrackingActive = true;

        lastUsedComparator = new Comparator<UsageStats>() {

            @Override
            public int compare(UsageStats o1, UsageStats o2) {

                // Negating the comparison sorts newest first.
                return Long.compare(o1.getLastTimeUsed(), o2.getLastTimeUsed()) * -1;
            }
        };

        // A failed sort is ignored, and the rows stay in query order.
        try {

            // Sort by last used time (newest first)
            Collections.sort(recent, lastUsedComparator);

        } catch (Exception ex) {
        }

        filterUsageStats(recent);

        String packageName;
        boolean homeApp = false;

        // Add entries to map and list

        for (UsageStats usageStats : recent) {

            packageName = usageStats.getPackageName();

            if (packageName.equals("com.android.settings")) {

                continue;
            }

            // Do not remove the first home app

            boolean pinned = false;

            if (!homeApp && packageName.equals(homePackage)) {

                homeApp = true;
                pinned = true;
            }

            UsageEntry entry = new UsageEntry(packageName, pinned);

            recentApps.add(entry);
            recentAppsByName.put(packageName, entry);

            if (homeApp) {

                break;
            }
        }
    }

    /**
     * Example: one process named SettingsActivity.packageName gives false, and so do restricted
     * mode and an empty list. One other process, or two or more processes, give true.
     */
    private static void updateSingleProcessState() {

        if (restrictedMode) {

            multipleProcesses = false;
            return;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        int count = processes.size();

        if (count == 0) {

            multipleProcesses = false;

        } else if (count == 1) {

            if (processes.get(0).processName.equals(SettingsActivity.packageName)) {

                multipleProcesses = false;

            } else {

                multipleProcesses = true;
            }

        } else {

            multipleProcesses = true;
        }
    }

    /**
     * From M onward recents are always enabled. From Lollipop to just before M they are enabled
     * only without multiple processes, and anything older disables them. This must follow
     * updateSingleProcessState.
     */
    private static void updateRecentsFlag() {

        if (restrictedMode) {

            recentsEnabled = true; // everything enabled in restricted mode

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                recentsEnabled = true;

            } else if (multipleProcesses) {

                recentsEnabled = false;

            } else {

                recentsEnabled = true;
            }

        } else {

            recentsEnabled = false;
        }
    }

    /**
     * Fills componentCache with HOME activities and then launcher activities. A package with both
     * keeps its launcher activity, because the later put replaces the earlier one. Returns without
     * touching the cache when processes cannot be queried or no license manager instance exists.
     */
    private static void loadLauncherApps() {

        if (!canQueryProcesses) {

            return;
        }

        if (LicenseManager.getInstance() == null) {

            return;
        }

        // Create a hashmap for caching

        if (componentCache == null) {

            componentCache = new Hashtable<String, ActivityEntry>();

        } else {

            componentCache.clear(); // make sure nothing is left
        }

        // Get package names where there is a HOME activity

        launcherIntent = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> activities = packageManager.queryIntentActivities(launcherIntent, 0);

        // Cache all HOME apps

        for (ResolveInfo ri : activities) {

            if (ri.activityInfo == null) {

                continue;
            }

            componentCache.put(ri.activityInfo.packageName, new ActivityEntry(ri.activityInfo.name, "", null));
        }

        // Add all launcher apps

        launcherIntent.removeCategory(Intent.CATEGORY_HOME);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        activities = packageManager.queryIntentActivities(launcherIntent, 0);
        ResolveInfo ri;

        for (int i = 0; i < activities.size(); i++) {

            ri = activities.get(i);

            if (ri.activityInfo == null) {

                continue;
            }

            if (ri.activityInfo.packageName == null || ri.activityInfo.name == null) {

                continue;
            }

            componentCache.put(ri.activityInfo.packageName, new ActivityEntry(ri.activityInfo.name, "", null));
        }
    }
}
