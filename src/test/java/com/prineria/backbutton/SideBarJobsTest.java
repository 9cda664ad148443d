/*
 * Drives the overlay windows of TopOverlayService the way a user and Android would: it starts the
 * app, closes the first-run dialogs, then sends synthetic MotionEvents to the side bar's window
 * and checks the results. overlays() finds the windows by their phone window types in the shadow
 * WindowManager, and bar() picks the side bar as the only ImageView among them. Gestures take
 * effect only after TestSupport.license grants a licence, and back needs the connected
 * accessibility service. Each test starts from a fresh process and destroys the service
 * afterwards, and a service stopped with stopSelf is destroyed by hand as Android would.
 */
package com.prineria.backbutton;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Overlay jobs O1-O5 and O12: the side bar, app launcher and app switcher windows of TopOverlayService. */
@RunWith(RobolectricTestRunner.class)
public class SideBarJobsTest {
    /**
     * These are per-move steps in pixels: W and E move x by -10 and +10, and N moves y by -10, so
     * {W, 0, 6} is a 60-pixel left swipe in six 10 ms moves.
     */
    private static final int W = -10, E = 10, N = -10;

    /** The app keeps its managers in statics, which outlive a test's application: start as a fresh process. */
    @Before
    public void freshProcess() throws Exception {
        TestSupport.newProcess();
    }

    @After
    public void stopService() {
        if (TopOverlayService.instance != null) TopOverlayService.instance.onDestroy();
    }

    /** First run with the EULA accepted, the service running and the dialogs it left closed by the user. */
    private static void start() throws Exception {
        TestSupport.firstRun();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The dialogs are closed newest first, as a user would close the one on top, and only
        // those still showing are touched; each is closed with its negative button.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && dialogs.get(i) instanceof AlertDialog)
                ((AlertDialog) dialogs.get(i)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The overlay windows in the WindowManager: side bar (ImageView), launcher and switcher. */
    private static List<View> overlays() {
        WindowManager wm = (WindowManager) TestSupport.app().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            int type = ((WindowManager.LayoutParams) view.getLayoutParams()).type;
            // Only the phone window types are kept, so dialogs and other windows are not counted
            // as overlays; a running service has exactly three.
            if (type == WindowManager.LayoutParams.TYPE_PHONE || type == WindowManager.LayoutParams.TYPE_PRIORITY_PHONE)
                views.add(view);
        }
        return views;
    }

    private static ImageView bar() {
        for (View view : overlays()) if (view instanceof ImageView) return (ImageView) view;
        // This returns null when the bar is hidden or removed, which tests use to assert it is
        // gone.
        return null;
    }

    private static WindowManager.LayoutParams barParams() {
        return (WindowManager.LayoutParams) bar().getLayoutParams();
    }

    private static void send(View view, long down, long time, int action, int x, int y) {
        // Every event of one gesture shares the same down time, so the views treat them as one
        // touch sequence.
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    /** A finger on the bar: down in its middle, then each stroke {dx, dy, steps} in 10 ms moves, then up. */
    private static void swipe(int[]... strokes) {
        View view = bar();
        long down = SystemClock.uptimeMillis(), time = down;
        int x = 27, y = 27;
        send(view, down, time, MotionEvent.ACTION_DOWN, x, y);
        for (int[] stroke : strokes)
            for (int i = 0; i < stroke[2]; i++)
                send(view, down, time += 10, MotionEvent.ACTION_MOVE, x += stroke[0], y += stroke[1]);
        send(view, down, time + 10, MotionEvent.ACTION_UP, x, y);
        // Idling lets any timers and posted actions from the gesture, such as a recognition
        // timeout, run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void tap() {
        swipe();
    }

    /** Long-presses the bar, then drags it by dy pixels and lets go. */
    private static void drag(int dy) {
        View view = bar();
        long down = SystemClock.uptimeMillis();
        send(view, down, down, MotionEvent.ACTION_DOWN, 27, 227);
        // Clock time runs past the long-press delay while the finger is still down, so the long
        // press fires before the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SettingsActivity.defaultLongPressDelay + 50));
        // The drag is sent in two moves, half the distance and then all of it, ending at the
        // release point.
        send(view, down, down + 600, MotionEvent.ACTION_MOVE, 27, 227 + dy / 2);
        send(view, down, down + 610, MotionEvent.ACTION_MOVE, 27, 227 + dy);
        send(view, down, down + 620, MotionEvent.ACTION_UP, 27, 227 + dy);
        ShadowLooper.idleMainLooper();
    }

    /** The accessibility service as Android builds and connects it once the user enables it. */
    private static AccessibilityActionService connectAccessibility() {
        AccessibilityActionService service = Robolectric.buildService(AccessibilityActionService.class).create().get();
        service.onServiceConnected();
        return service;
    }

    /** Android's part of stopSelf: the service is destroyed. */
    private static void stopServiceAsAndroid() {
        assertTrue(shadowOf(TopOverlayService.instance).isStoppedBySelf());
        // Robolectric only records stopSelf, so onDestroy is called here to remove the windows as
        // a real teardown would.
        TopOverlayService.instance.onDestroy();
    }

    @Test
    public void serviceStartAndStopAddAndRemoveTheOverlayWindowsAndTogglerStartsThemAgain() throws Exception {
        start();
        assertEquals(3, overlays().size());
        assertNotNull(bar());

        // Stopping with true must also store SideBarStart as false, which the assertion below
        // reads.
        TopOverlayService.stopOverlay(true);
        stopServiceAsAndroid();
        assertEquals(0, overlays().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).getBoolean("SideBarStart", true));

        // TogglerActivity only requests the service, so the started service has to be run before
        // its windows appear.
        Robolectric.buildActivity(TogglerActivity.class).setup();
        TestSupport.runStartedServices();
        assertNotNull(TopOverlayService.instance);
        assertEquals(3, overlays().size());

        // With the service running, TogglerActivity shows a hidden bar again instead of starting another service.
        TopOverlayService.sideBarManager.hide();
        assertNull(bar());
        Robolectric.buildActivity(TogglerActivity.class).setup();
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
        assertNotNull(bar());
        assertTrue(TopOverlayService.sideBarManager.isShown());
    }

    @Test
    public void licensedTapOnTheBarPerformsBack() throws Exception {
        start();
        AccessibilityActionService accessibility = connectAccessibility();
        tap();
        // Without a licence a tap performs no global action.
        assertEquals(Arrays.asList(), shadowOf(accessibility).getGlobalActionsPerformed());

        TestSupport.license(LicenseManager.LicenseState.TrialLicenseValid);
        tap();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(accessibility).getGlobalActionsPerformed());
        // With the launcher open, a tap closes it instead of going back.
        TopOverlayService.menuOverlay.toggle(null);
        tap();
        assertFalse(TopOverlayService.menuOverlay.isShown());
        // The tap that closed the launcher added no second back action.
        assertEquals(1, shadowOf(accessibility).getGlobalActionsPerformed().size());
    }

    @Test
    public void licensedSwipesRunTheirBoundActionsAndAnUnknownOneShowsTheError() throws Exception {
        start();
        swipe(new int[] {W, 0, 6});
        assertFalse(TopOverlayService.menuOverlay.isShown());
        // Without a licence a swipe neither opens the launcher nor shows the error toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        TestSupport.license(LicenseManager.LicenseState.TrialLicenseValid);
        swipe(new int[] {W, 0, 6});            // default binding W: toggle the app launcher
        assertTrue(TopOverlayService.menuOverlay.isShown());
        // Fifteen moves, or 150 pixels, count as a long swipe where six moves counted as a short
        // one.
        swipe(new int[] {W, 0, 15});           // default binding long W: the bar to the other side
        assertEquals(0, TopOverlayService.sideBarManager.getSideIndex());
        // The side is stored as a string, "0", matching the new side index.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).getString("SideBarLocation", ""));
        swipe(new int[] {0, N, 6});            // N is bound to nothing
        assertEquals(TestSupport.app().getString(R.string.invalid_gesture), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopSwipePostsTheStoppedNotificationAndTappingItStartsTheBarAgain() throws Exception {
        start();
        TestSupport.license(LicenseManager.LicenseState.TrialLicenseValid);
        swipe(new int[] {E, 0, 6}, new int[] {W, 0, 6});    // default binding E, W: stop the recognizer
        assertTrue(TopOverlayService.isPaused());
        assertEquals(0, overlays().size());
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The stopped notification uses id 1.
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals(TestSupport.app().getString(R.string.gesture_recognizer_stopped), shadowOf(notification).getContentText());

        // Sending the content intent starts TogglerActivity, which Robolectric records but does
        // not launch, so it is built here from that same intent.
        notification.contentIntent.send();
        Intent toggler = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(TogglerActivity.class.getName(), toggler.getComponent().getClassName());
        Robolectric.buildActivity(TogglerActivity.class, toggler).setup();
        assertFalse(TopOverlayService.isPaused());
        assertEquals(3, overlays().size());
        // Restarting the bar also cancels the stopped notification.
        assertNull(shadowOf(nm).getNotification(1));

        // Without StartByNotification the stop only shows a toast.
        nm.cancelAll();
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("StartByNotification", false).commit();
        swipe(new int[] {E, 0, 6}, new int[] {W, 0, 6});
        assertTrue(TopOverlayService.isPaused());
        // With StartByNotification off nothing is posted, and the stop is reported by a toast
        // instead.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(TestSupport.app().getString(R.string.gesture_recognizer_stopped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDragsTheBarAndItsPositionIsSavedAndRestored() throws Exception {
        start();
        int y = barParams().y;
        drag(-100);                            // finger up by 100: y counts from the bottom
        assertEquals(y + 100, barParams().y);

        TopOverlayService.stopOverlay(true);
        stopServiceAsAndroid();
        Robolectric.buildActivity(TogglerActivity.class).setup();
        TestSupport.runStartedServices();
        // The dragged position survives a full stop and restart of the service.
        assertEquals(y + 100, barParams().y);
    }

    @Test
    public void draggingPastTheTopKeepsTheBarOnScreen() throws Exception {
        start();
        drag(-1000);
        // The window y counts from the bottom, so the highest allowed y is the screen height minus
        // the bar's height, and a drag past the top clamps there.
        assertEquals(TopOverlayService.instance.getResources().getDisplayMetrics().heightPixels - bar().getHeight(), barParams().y);
    }

    @Test
    public void keyboardRotationAndScreenSizeMoveOrRescaleTheBarAndSwitcher() throws Exception {
        start();
        TopOverlayService.buttonOverlay.toggle(TopOverlayService.sideBarManager);
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("MaintainSameVerticalPosition", true).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the bar records the visible frame
        // step is the navigation bar height, the amount the bar and switcher are expected to shift
        // when the visible frame changes.
        int barY = barParams().y, switcherY = TopOverlayService.buttonOverlay.getY(), step = TopOverlayService.navigationBarHeight;

        // The visible frame shrinks (under Robolectric it follows the display height), then grows back.
        RuntimeEnvironment.setQualifiers("h300dp");
        // Dispatching a system UI visibility change makes the bar check the visible frame again.
        bar().dispatchSystemUiVisibilityChanged(0);
        assertEquals(barY - step, barParams().y);
        assertEquals(switcherY - step, TopOverlayService.buttonOverlay.getY());
        RuntimeEnvironment.setQualifiers("h470dp");
        bar().dispatchSystemUiVisibilityChanged(0);
        assertEquals(barY, barParams().y);

        // Rotation: the bar keeps its relative place on the shorter side and comes back on rotating back.
        Display display = ((WindowManager) TestSupport.app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int h = bar().getHeight(), centre = barY + h / 2;
        rotate(display, "+land", Surface.ROTATION_90);
        // The bar's top keeps its fraction of the vertical travel: the 470-pixel height becomes
        // 320 in landscape. With made-up h = 70 and a top at 200, that gives 200 / 400 * 250 =
        // 125.
        assertEquals((int) ((double) (centre - h / 2) / (470 - h) * (320 - h)), barParams().y);
        // The switcher also moves up on the shorter landscape screen.
        assertTrue(TopOverlayService.buttonOverlay.getY() < switcherY);
        rotate(display, "+port", Surface.ROTATION_0);
        assertEquals(barY, barParams().y);

        // A wider screen restarts the service with the bar rescaled: 320 to 400 pixels turns 55 into 69.
        int width = barParams().width, hiddenHeight = SettingsActivity.defaultSideBarHeight;
        rotate(display, "w400dp-h700dp", Surface.ROTATION_0);
        // The wider screen makes the service stop itself, and the restart below builds the bar
        // scaled to the new width.
        stopServiceAsAndroid();
        TestSupport.runStartedServices();
        assertEquals(Math.round(width * 400 / 320.0), barParams().width);
        assertEquals(Math.round(hiddenHeight * 400 / 320.0), PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).getInt("SideBarHeightInvisible", 0));
    }

    /** The device turns or changes its screen, and Android tells the registered receivers. */
    private static void rotate(Display display, String qualifiers, int rotation) {
        // The qualifiers change the reported display metrics, the rotation changes the Display,
        // and the broadcast plus an idle loop lets the registered receivers react before the
        // caller asserts.
        RuntimeEnvironment.setQualifiers(qualifiers);
        shadowOf(display).setRotation(rotation);
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
    }
}
