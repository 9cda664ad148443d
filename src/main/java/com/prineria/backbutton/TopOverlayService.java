/*
 * Service that owns the floating overlays (side bar, app launcher, app switcher button and overlay
 * detector) through static fields, so receivers and activities can pause, resume or stop them.
 * onCreate loads display metrics and the license manager, then builds the overlays; onDestroy
 * tears them down and nulls the statics. A configuration receiver rescales stored sizes and
 * restarts the service when the shorter screen side changes, and otherwise forwards rotations.
 * License status from LicenseManager is cached and replayed to whichever TopOverlayListener
 * registers.
 */
package com.prineria.backbutton;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class TopOverlayService extends Service implements LicenseManager.StatusListener  {
    interface TopOverlayListener {
        void onLicenseChanged(ActionItem status);
    }

    /**
     * Set in onCreate and cleared in onDestroy; stopOverlay, pauseOverlays and resumeOverlays do
     * nothing while it is null.
     */
    public static TopOverlayService instance;

    public static SideBar sideBarManager;
    public static AppLauncher menuOverlay;
    public static AppSwitcherOverlay buttonOverlay;
    public static OverlayDetector screenOverlay;

    public static LicenseManager licenseManager;

    public static int navigationBarHeight;

    private static TopOverlayListener listener;
    /**
     * Last status received in onStatusChanged; setListener replays it, and onDestroy clears it.
     */
    private static ActionItem licenseStatus;
    /**
     * True between pauseOverlays and resumeOverlays; the guards make a second call to either one
     * do nothing.
     */
    private static boolean paused;

    /**
     * Preference key written false at the start of onCreate and true at its end, so it stays false
     * if creation stops partway.
     */
    public static String serviceStartedKey = "TopOverlayServiceStartedSuccessfully";

    private SharedPreferences prefs;
    private Display display;
    private int lastRotation;
    private int screenWidth;

    /**
     * Hides each overlay that exists and turns off the license side bar's service flag;
     * resumeOverlays restores the same items in roughly reverse order.
     */
    public static void pauseOverlays() {
        if (instance == null || paused) return;

        if (sideBarManager != null) sideBarManager.hide();
        if (menuOverlay != null) menuOverlay.removeWindow();
        if (buttonOverlay != null) buttonOverlay.detach();
        if (screenOverlay != null) screenOverlay.hide();
        if (licenseManager != null && licenseManager.sideBar != null) licenseManager.sideBar.setServiceEnabled(false);
        paused = true;
    }

    public static void setListener(TopOverlayListener newListener) {
        listener = newListener;
        if (listener != null && licenseStatus != null) listener.onLicenseChanged(licenseStatus);
    }

    /**
     * userInitiated clears the SideBarStart preference that onCreate sets, while the configuration
     * restart passes false so that flag survives. The notification is cancelled before stopSelf
     * leads to onDestroy.
     */
    public static void stopOverlay(boolean userInitiated) {
        if (instance != null) {
            if (userInitiated) PreferenceManager.getDefaultSharedPreferences(instance).edit().putBoolean("SideBarStart", false).commit();

            BackButtonHelper.cancelNotification();
            instance.stopSelf();
        }
    }

    public static void resumeOverlays() {
        if (instance == null || !paused) return;

        if (menuOverlay != null) menuOverlay.restoreWindow();
        if (buttonOverlay != null) buttonOverlay.attach();
        if (screenOverlay != null) screenOverlay.show();
        if (sideBarManager != null) sideBarManager.show();
        if (licenseManager != null && licenseManager.sideBar != null) licenseManager.sideBar.setServiceEnabled(true);
        paused = false;
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * Uses the shorter display side, so rotation alone never counts as a change. With no stored
     * width (0) it only records the width and returns false. A different width rescales each
     * stored size and position by new over old; for example, going from 1080 to 720 turns a
     * SideBarWidth of 30 into 20. It then reloads the arrow drawables and returns true.
     */
    private boolean checkScreenChange() {
        boolean screenChanged = false;
        DisplayMetrics metrics = new DisplayMetrics();

        // getRealMetrics, available from Jelly Bean MR1, reports the full display including system
        // decorations; older releases only give the app area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealMetrics(metrics);
        else
            display.getMetrics(metrics);

        int width = metrics.widthPixels;
        if (width > metrics.heightPixels) width = metrics.heightPixels;

        // Initialize screenWidth
        if (screenWidth == 0) {
            screenWidth = width;
            prefs.edit().putInt("ScreenWidth", screenWidth).commit();
        }
        else if (width != screenWidth) {
            double ratio = width / (double)screenWidth;
            screenWidth = width;

            // Adjust sideBar/appSwticher positions
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("ScreenWidth", screenWidth);

            int oldValue = prefs.getInt("SideBarWidth", SettingsActivity.defaultSideBarWidth);
            editor.putInt("SideBarWidth", (int)Math.round(oldValue * ratio));

            oldValue = prefs.getInt("SideBarHeightVisible", SettingsActivity.defaultSideBarWidth);
            editor.putInt("SideBarHeightVisible", (int)Math.round(oldValue * ratio));

            oldValue = prefs.getInt("SideBarHeightInvisible", SettingsActivity.defaultSideBarHeight);
            editor.putInt("SideBarHeightInvisible", (int)Math.round(oldValue * ratio));

            oldValue = prefs.getInt("DistanceFromEdge", SettingsActivity.defaultDistanceFromEdge);
            editor.putInt("DistanceFromEdge", (int)Math.round(oldValue * ratio));

            // Live overlay positions take priority over stored ones, and the side bar centre falls
            // back to the width when nothing is stored.
            oldValue = (sideBarManager == null) ? prefs.getInt(SideBar.sideBarYKey, width) : sideBarManager.getCenterY();
            editor.putInt(SideBar.sideBarYKey, (int)Math.round(oldValue * ratio));

            int oldY;
            if (buttonOverlay == null)
                oldY = prefs.getInt(AppSwitcherOverlay.yPositionKey, 200);
            else {
                oldY = buttonOverlay.getY();
                // A getY result of -1 means the button has no live position, so the stored one is
                // scaled instead.
                if (oldY == -1) oldY = prefs.getInt(AppSwitcherOverlay.yPositionKey, 200);
            }
            editor.putInt(AppSwitcherOverlay.yPositionKey, (int)Math.round(oldY * ratio));

            editor.commit();

            // Refresh drawables
            GestureSequence.ArrowDrawables.load(this, true);

            screenChanged = true;
        }

        return screenChanged;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void recreateMenuOverlay() {
        if (menuOverlay != null) menuOverlay.destroy();
        menuOverlay = new AppLauncher(this);
    }

    /**
     * A new screen width restarts the whole service so every overlay is rebuilt from the rescaled
     * preferences. Otherwise only a real rotation change reaches the side bar and the app
     * switcher.
     */
    public BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().compareToIgnoreCase(Intent.ACTION_CONFIGURATION_CHANGED) == 0 ) {
                if (checkScreenChange()) {
                    stopOverlay(false);
                    startService(new Intent(instance, TopOverlayService.class));
                    return;
                }

                int rotation = display.getRotation();
                if (rotation != lastRotation) {
                    lastRotation = rotation;
                    if (sideBarManager != null) sideBarManager.onConfigurationChanged();
                    if (buttonOverlay != null) buttonOverlay.onScreenRotated();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean(serviceStartedKey, false).commit();

        instance = this;

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        lastRotation = display.getRotation();

        // Loading the stored width before checkScreenChange lets a width change that happened
        // while the service was stopped rescale the preferences at start-up.
        screenWidth = prefs.getInt("ScreenWidth", 0);
        checkScreenChange();

        // navigationBarHeight becomes 0 when the platform defines no such dimension.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        else
            navigationBarHeight = 0;

        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealMetrics(metrics);
        else
            display.getMetrics(metrics);

        // Only size.y is used below, to place the app switcher button; before Honeycomb MR2 it
        // comes from the deprecated getHeight.
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            display.getSize(size);
        else
            size.y = display.getHeight();  // deprecated

        SettingsActivity.initDisplayMetrics(metrics);
        AppInitializer.initialize(this);
        GestureSequence.ArrowDrawables.load(this, false);

        // An existing LicenseManager is reused by attaching this context to it; otherwise a new
        // one is created.
        licenseManager = LicenseManager.getInstance();
        if (licenseManager == null) licenseManager = new LicenseManager(null, this, 2);
        else licenseManager.attachContext(this);

        // Up to Android N the service also starts DummyService and goes foreground with the shared
        // notification, if one exists, and cancels that notification after registering as a
        // license listener.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            startService(new Intent(this, DummyService.class));
            if (BackButtonHelper.notification != null) startForeground(1, BackButtonHelper.notification);
        }

        licenseManager.addListener(this);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) BackButtonHelper.cancelNotification();

        menuOverlay = new AppLauncher(this);
        // The button gets three fifths of the screen height minus 55 using integer division; a
        // height of 1920 gives 1152 - 55 = 1097.
        buttonOverlay = new AppSwitcherOverlay(this, ((size.y / 5) * 3)- 55);
        sideBarManager = new SideBar(this, true, null, true, null);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configReceiver, filter);

        // Records that the overlay is running; stopOverlay(true) sets this back to false.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("SideBarStart", true).commit();

        licenseManager.sideBar.setServiceEnabled(true);
        licenseManager.sideBar.syncOverlay();

        BackButtonHelper.runPeriodicTask(this);

        ScreenshotActivity.capturing = false;

        // If the menu window failed to attach, the overlay permission is requested.
        if (menuOverlay != null && !menuOverlay.isWindowAttached())
            SettingsActivity.requestOverlayPermissionIfNeeded();

        // paused is static and can carry over from an earlier instance, so it is reset here.
        paused = false;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(serviceStartedKey, true).commit();
    }

    /**
     * Undoes onCreate: it unregisters the configuration receiver, destroys each overlay and nulls
     * its static, and detaches from the license manager. Clearing instance turns the static
     * helpers into no-ops, and the metrics flag is reset.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(configReceiver);

        if (sideBarManager != null) {
            sideBarManager.destroy();
            sideBarManager = null;
        }

        if (licenseManager != null) {
            licenseManager.removeListener(this);
            licenseManager.releaseBilling();
            licenseManager.stopNetworkMonitor(this);
            licenseManager.sideBar.setServiceEnabled(false);
        }
        licenseStatus = null;

        if (menuOverlay != null) {
            menuOverlay.destroy();
            menuOverlay = null;
        }

        if (buttonOverlay != null) {
            buttonOverlay.destroy();
            buttonOverlay = null;
        }

        if (screenOverlay != null) {
            screenOverlay.release();
            screenOverlay = null;
        }

        instance = null;
        SettingsActivity.metricsInitialized = false;

        stopForeground(true);
    }

    /**
     * Every status is cached, including null, but only non-null ones are forwarded to the
     * listener.
     */
    @Override
    public void onStatusChanged(ActionItem status) {
        licenseStatus = status;
        if (listener != null && status != null) listener.onLicenseChanged(status);
    }
}
