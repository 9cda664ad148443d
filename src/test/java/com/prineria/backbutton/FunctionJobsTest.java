/*
 * Tests that each system (type 2) and special (type 3) item, built by ItemFactory from a code and
 * launched from the side bar, has the effect a device would show. These effects cover global
 * accessibility actions, started screens, audio changes, moved or hidden windows, notifications,
 * recent-app use and screen capture. Each test starts from a fresh process and first run set up by
 * TestSupport, then reads the outcome through Robolectric shadows. DeviceAudio applies to every
 * test. The projection, display and frame shadows join only the capture test that names them, so
 * other capture tests stop at the consent screen.
 */
package com.prineria.backbutton;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.Image;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** O6 system functions, O7 special functions and O11 screen capture, each run as SideBar runs a bound item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FunctionJobsTest.DeviceAudio.class)
public class FunctionJobsTest {
    /**
     * The bar TopOverlayService leaves after first run; run launches every item from it.
     */
    private SideBar bar;

    /** The device's part Robolectric leaves out: adjustVolume goes to the media stream. */
    @Implements(AudioManager.class)
    public static class DeviceAudio extends ShadowAudioManager {
        @Implementation
        protected void adjustVolume(int direction, int flags) {
            // Routing to the music stream lets the volume items be checked on STREAM_MUSIC: 5
            // becomes 6 after code 10, then 5 again after code 11.
            adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
        }
    }

    /** The device's screen capture, which Robolectric does not give: a granted consent hands a projection. */
    @Implements(MediaProjectionManager.class)
    public static class DeviceProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Only RESULT_OK yields a projection; a denied consent gives null.
            return resultCode == Activity.RESULT_OK ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    /** The projection draws one frame of the screen into the given surface. */
    @Implements(MediaProjection.class)
    public static class DeviceProjection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Locking and posting one empty canvas delivers a single frame, so an ImageReader
            // behind the surface has one image to read.
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            return Shadow.newInstanceOf(VirtualDisplay.class);
        }

        /**
         * No-op, so the capture code can stop the projection without a real device.
         */
        @Implementation
        protected void stop() {}
    }

    @Implements(VirtualDisplay.class)
    public static class DeviceDisplay {
        /**
         * No-op, so the capture code can release the display without a real device.
         */
        @Implementation
        protected void release() {}
    }

    /** The frame's pixels: one plane of 4 bytes a pixel, rows padded as a device pads them. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class DeviceFrame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // Each row is 16 bytes longer than width × 4; for example, width 100 gives stride 416.
            // Code that steps by width × 4 instead of the stride would read misplaced pixels.
            final int stride = getWidth() * 4 + 16;
            // allocate zero-fills the buffer, so the frame is all black and fully transparent.
            final ByteBuffer pixels = ByteBuffer.allocate(stride * getHeight());
            return new Image.Plane[] {new Image.Plane() {
                public int getRowStride() { return stride; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }

    @Before
    public void start() throws Exception {
        // A new process and a first run before every test keep static state, such as
        // ScreenshotActivity.capturing and the overlays, from carrying over between tests.
        TestSupport.newProcess();
        TestSupport.firstRun();
        // Read after firstRun, which creates the bar.
        bar = TopOverlayService.sideBarManager;
    }

    /** Builds the item as a stored binding is built (type 2 system, 3 special) and runs it from the bar. */
    private void run(int type, int code) {
        // The code is passed as text, in the form a stored binding holds it.
        ButtonItem item = ItemFactory.createItem(TopOverlayService.instance, type, String.valueOf(code));
        item.launch(bar);
        // Runs whatever the item posted to the main thread before the test checks its effects.
        ShadowLooper.idleMainLooper();
    }

    private static List<View> windows(WindowManager wm) {
        // The views currently added through this WindowManager, used to count overlay windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The post-capture panel's row of buttons: view, edit, share, delete. */
    private static ViewGroup buttons(ScreenshotViewActivity panel) {
        // Depends on the layout: the button row is the second child of the caption's parent.
        return (ViewGroup) ((ViewGroup) panel.findViewById(R.id.textViewCaption).getParent()).getChildAt(1);
    }

    private AccessibilityActionService connectAccessibility() {
        AccessibilityActionService service = Robolectric.buildService(AccessibilityActionService.class).create().get();
        // Called by hand, as the system would call it on connection; without it the functions find
        // no accessibility service.
        service.onServiceConnected();
        return service;
    }

    @Test
    public void accessibilityFunctionsPerformTheirGlobalActions() {
        AccessibilityActionService service = connectAccessibility();
        // back, lock (accessibility), notifications, quick settings, recents, power dialog, split screen
        for (int code : new int[] {0, 17, 3, 4, 5, 9, 13}) run(2, code);
        // The global actions are expected in the same order as the codes were launched.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
                AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void withoutAccessibilityServiceAToastSaysSo() {
        // Code 4, quick settings, needs the accessibility service, which this test does not
        // connect.
        run(2, 4);
        assertEquals(TopOverlayService.instance.getString(R.string.no_accessibility_permission), ShadowToast.getTextOfLatestToast());
        run(2, 5);   // recents falls back to the app switcher, which stays shown
        assertTrue(TopOverlayService.buttonOverlay.isVisible());
    }

    @Test
    public void intentFunctionsStartTheirScreensAndLockUsesDeviceAdmin() {
        // Codes 1, 6 and 7 start home, data roaming settings and developer settings, as the
        // assertions below show in reverse order.
        run(2, 1);
        run(2, 6);
        run(2, 7);
        // Robolectric hands started activities back last first
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(TestSupport.app()).getNextStartedActivity().getAction());
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(TestSupport.app()).getNextStartedActivity().getAction());
        assertTrue(shadowOf(TestSupport.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        DevicePolicyManager dpm = (DevicePolicyManager) TestSupport.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once the app's admin is active, code 2 locks the device, and the keyguard then reports
        // it as locked.
        shadowOf(dpm).setActiveAdmin(new ComponentName(TestSupport.app(), AdminReceiver.class));
        run(2, 2);
        assertTrue(((KeyguardManager) TestSupport.app().getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
    }

    @Test
    public void audioFunctionsChangeVolumeRingerAndSendMediaKeys() {
        AudioManager audio = (AudioManager) TestSupport.app().getSystemService(Context.AUDIO_SERVICE);
        // Sets a known starting point: music at 5 and the ringer on normal.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        run(2, 10);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        run(2, 11);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Code 8 moves the ringer from normal to vibrate.
        run(2, 8);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Code 12 toggles mute; the first press mutes the music stream.
        run(2, 12);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0); // a muted stream reads 0 on a device
        run(2, 12);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Unmuting a stream at volume 0 raises it to 1, so it can be heard again.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Three codes produce the five key events asserted below, so at least one code sends more
        // than one key; the list keeps the order in which they were sent.
        for (int code : new int[] {14, 15, 16}) run(2, code);
        List<Integer> keys = new ArrayList<>();
        for (KeyEvent event : shadowOf(audio).getDispatchedMediaKeyEvents()) keys.add(event.getKeyCode());
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY), keys);
    }

    @Test
    public void specialFunctionsMoveShowAndHideTheBar() {
        WindowManager wm = (WindowManager) TestSupport.app().getSystemService(Context.WINDOW_SERVICE);
        // The side index is 0 or 1, so toggling the side gives 1 - side.
        int side = bar.getSideIndex(), windows = windows(wm).size();
        run(3, 0); // toggle side
        assertEquals(1 - side, bar.getSideIndex());
        boolean visible = bar.isVisible();
        run(3, 1); // toggle visibility
        assertEquals(!visible, bar.isVisible());
        run(3, 7); // hide briefly
        assertFalse(bar.isShown());
        // Advancing the main looper by 2.5 seconds runs the delayed step that shows the bar again
        // after code 7 hid it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(bar.isShown());
        run(3, 10); // move to topmost
        assertEquals(TestSupport.app().getString(R.string.gesture_launcher_moved_to_topmost), ShadowToast.getTextOfLatestToast());
        // The window count stays the same, so the move adds no window and leaves none behind.
        assertEquals(windows, windows(wm).size());
        run(3, 8); // a second bar on the other side
        // Code 8 adds exactly one window for the second bar.
        assertEquals(windows + 1, windows(wm).size());
    }

    @Test
    public void specialFunctionsOpenTheOverlaysAndScreens() {
        run(3, 5); // toggle switcher
        assertTrue(TopOverlayService.buttonOverlay.isVisible());
        // A second press hides the switcher again.
        run(3, 5);
        assertFalse(TopOverlayService.buttonOverlay.isVisible());
        run(3, 4); // toggle launcher
        assertTrue(TopOverlayService.menuOverlay.isShown());
        run(3, 3); // gesture list
        assertEquals(OptionsActivity.class.getName(), shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getClassName());
        run(3, 11); // capture screen
        assertEquals(ScreenshotActivity.class.getName(), shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getClassName());
        // The static flag is already set as soon as the capture screen is started.
        assertTrue(ScreenshotActivity.capturing);
        run(3, 11); // a second press while capturing starts nothing
        // While the flag is set, a second press starts no activity and shows a toast instead.
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
        assertEquals(TestSupport.app().getString(R.string.capture_screen_in_process), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopRecognizerPausesTheOverlaysAndSaysSo() {
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // StartByNotification is on after first run, so stopping posts the notification whose tap
        // starts the bar again.
        run(3, 2);
        assertTrue(TopOverlayService.isPaused());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // Resuming and clearing the notifications lets the second case start from a running bar
        // with no notification.
        TopOverlayService.resumeOverlays();
        nm.cancelAll();
        // commit writes synchronously, so the next run already sees the setting turned off.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("StartByNotification", false).commit();
        run(3, 2);
        assertTrue(TopOverlayService.isPaused());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // The stop is also reported by a toast.
        assertEquals(TestSupport.app().getString(R.string.gesture_recognizer_stopped), ShadowToast.getTextOfLatestToast());
    }

    /** The device's part: an installed app with a launcher entry, used at the given time (usage access granted). */
    private static void usedApp(String pkg, long time) {
        // Adds the activity pkg.Main with a MAIN/LAUNCHER filter, so the app can be started by its
        // launch intent.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(TestSupport.app().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(TestSupport.app().getPackageManager()).addIntentFilterForActivity(main, filter);
        UsageStatsManager usage = (UsageStatsManager) TestSupport.app().getSystemService(Context.USAGE_STATS_SERVICE);
        // Adds a weekly usage entry last used at time, first seen one second earlier.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_WEEKLY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(time - 1000).setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    @Test
    public void previousAppAndAutoStopListUseTheRecentApps() throws Exception {
        long now = System.currentTimeMillis();
        // Mail is the most recent app, maps comes next and the launcher is the oldest.
        usedApp("com.example.mail", now - 1000);
        usedApp("com.example.maps", now - 2000);
        usedApp("com.android.launcher", now - 3000);
        assertTrue(SettingsActivity.checkUsageAccess());
        // The previous app is the second most recent, so maps starts rather than mail.
        run(3, 6); // previous app
        assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"),
                shadowOf(TestSupport.app()).getNextStartedActivity().getComponent());
        run(3, 9); // add the current app to the auto-stop list
        assertEquals(TestSupport.app().getString(R.string.added_to_stop_list), ShadowToast.getTextOfLatestToast());
        assertEquals(1, TopOverlayService.licenseManager.sideBar.getEntries().size());
        // One entry is stored for the current app, mail, and it starts with the package name and a
        // dash.
        assertTrue(TopOverlayService.licenseManager.sideBar.getEntries().get(0).startsWith("com.example.mail-"));
    }

    @Test
    public void screenCaptureAsksForConsentAndADenialRestoresTheBar() {
        // Starting a capture hides the bar until the consent result arrives.
        run(3, 11);
        Intent start = shadowOf(TestSupport.app()).getNextStartedActivity();
        ScreenshotActivity capture = Robolectric.buildActivity(ScreenshotActivity.class, start).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        assertFalse(bar.isShown()); // hidden so it is not captured
        // A denied consent, RESULT_CANCELED with no data, ends the capture: the bar comes back,
        // the activity finishes and the flag clears.
        shadowOf(capture).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(bar.isShown());
        assertTrue(capture.isFinishing());
        assertFalse(ScreenshotActivity.capturing);
    }

    /**
     * Only this test installs the projection shadows, so only here does a granted consent produce
     * a frame to save.
     */
    @Test
    @Config(shadows = {DeviceProjectionManager.class, DeviceProjection.class, DeviceDisplay.class, DeviceFrame.class})
    public void screenCaptureSavesTheScreenAndOpensThePanel() {
        run(3, 11);
        ScreenshotActivity capture = Robolectric.buildActivity(ScreenshotActivity.class,
                shadowOf(TestSupport.app()).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(capture).getNextStartedActivityForResult();
        // An empty Intent is enough as data, because DeviceProjectionManager checks only the
        // result code.
        shadowOf(capture).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // 500 ms of main-looper time gives the frame time to be read and saved and the panel time
        // to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        File file = new File(ScreenshotActivity.filePath);
        assertTrue(file.length() > 0);
        // The file name is six digits, an underscore, six digits and ".jpg", as in
        // 261216_050000.jpg.
        assertTrue(ScreenshotActivity.fileName.matches("\\d{6}_\\d{6}\\.jpg"));
        assertEquals(ScreenshotViewActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bar.isShown());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void capturePanelViewsEditsSharesAndDeletes() throws Exception {
        // the capture's saved file, written here as a capture leaves it
        File file = new File(TestSupport.app().getCacheDir(), "261216_050000.jpg");
        // 3000 bytes is 2.93 KB by 1024, and the caption shows it as 2 KB.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[3000]); }
        ScreenshotActivity.filePath = file.getPath();
        ScreenshotActivity.fileName = file.getName();
        ScreenshotActivity.fileExtension = "jpg";
        ScreenshotViewActivity panel = Robolectric.buildActivity(ScreenshotViewActivity.class).setup().get();
        // The caption is the file name, two spaces, then the size.
        assertEquals("261216_050000.jpg  2 KB", ((TextView) panel.findViewById(R.id.textViewCaption)).getText().toString());
        ViewGroup buttons = buttons(panel);
        for (String action : new String[] {Intent.ACTION_VIEW, Intent.ACTION_EDIT}) {
            // View is child 0 of the row and edit is child 1.
            buttons.getChildAt(action.equals(Intent.ACTION_VIEW) ? 0 : 1).performClick();
            Intent intent = shadowOf(panel).getNextStartedActivity();
            assertEquals(action, intent.getAction());
            assertEquals(Uri.fromFile(file), intent.getData());
            // The MIME type follows fileExtension "jpg".
            assertEquals("image/jpeg", intent.getType());
        }
        buttons.getChildAt(2).performClick(); // share
        // Share starts an intent that carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(panel).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        buttons.getChildAt(3).performClick(); // delete, confirmed
        // Delete asks for confirmation first; the positive button removes the file and finishes
        // the panel.
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertTrue(panel.isFinishing());
    }

    @Test
    public void capturePanelWithoutAnImageViewerSaysSo() throws Exception {
        File file = new File(TestSupport.app().getCacheDir(), "shot.png");
        file.createNewFile();
        ScreenshotActivity.filePath = file.getPath();
        ScreenshotActivity.fileExtension = "png";
        ScreenshotViewActivity panel = Robolectric.buildActivity(ScreenshotViewActivity.class).setup().get();
        // With checkActivities on, starting an activity that no app handles throws, as it would on
        // a device.
        shadowOf(TestSupport.app()).checkActivities(true); // no app on this device views images
        buttons(panel).getChildAt(0).performClick(); // view
        // The panel reports the failure with a toast and leaves the file in place.
        assertEquals(TestSupport.app().getString(R.string.no_default_image_viewer), ShadowToast.getTextOfLatestToast());
        assertTrue(file.exists());
    }
}
