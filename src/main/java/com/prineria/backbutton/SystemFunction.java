/*
 * Turns a stored integer function type (0 to 17) into a button action. The constructor parses the
 * type, looks up its display name through functionOrder and decides which overlays stay open after
 * launch. launch dispatches on the type to accessibility global actions, settings or home intents,
 * audio changes or media keys. After that it hides overlays, but only when an argument is passed,
 * and then may show the app switcher. Audio and policy services, the icon, the names and the music
 * intents are static and shared by all instances. resetState builds the music intent that the
 * pre-KitKat media path starts.
 */
package com.prineria.backbutton;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * A button action corresponding to a built-in system function.
 */
public class SystemFunction extends ButtonItem {

  /**
   * Static caches shared by every instance, filled lazily from the first context that needs them.
   */
  private static Resources resources;
  private static String[] functionNames;
  private static Drawable defaultIcon;
  private static Intent homeIntent;
  private static AudioManager audioManager;
  /**
   * A single timer for all instances; musicRepeatCommand holds what it sends when it fires, so a
   * newer call replaces a pending command.
   */
  private static RepeatingTimer musicRepeatTask;
  private static String musicRepeatCommand;
  private static Intent musicIntent;
  private static Intent musicCommandIntent;
  /**
   * Set in resetState; when true, case 7 targets the development settings activity explicitly and
   * registers it with the app switcher.
   */
  private static boolean developerSettingsAvailable;
  private static DevicePolicyManager devicePolicyManager;

  // Maps a function type to the index of its name in R.array.system_function_choices
  public static int[] functionOrder = { 0, 1, 2, 4, 5, 6, 16, 17, 11, 7, 9, 10, 12, 8, 13, 14, 15, 3 };

  /**
   * Selects the case in launch and, through functionOrder, the display name.
   */
  private int functionType;
  // Whether music was playing when play/pause was last launched
  private boolean playing = true;

  /**
   * Per-instance context used for system services, toasts, broadcasts and starting activities.
   */
  private Context context;

  /**
   * Raising from zero first unmutes; if the stream was muted at level 5, unmuting reads back 5, a
   * toast shows and nothing is raised. If the level was truly 0, it stays 0 and the raise below
   * takes it to 1.
   */
  private void adjustVolume(int direction) {
    if (audioManager == null) audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (direction == AudioManager.ADJUST_RAISE && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
      else audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
      // If unmuting restored some volume, stop here; otherwise raise the volume below
      if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
        BackButtonHelper.showToastResource(context, R.string.unmute_media, Toast.LENGTH_SHORT, 1);
        return;
      }
    }
    // On M and later the level changes silently, and a second ADJUST_SAME call with FLAG_SHOW_UI
    // shows the volume panel; older versions do both in one call.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) audioManager.adjustVolume(direction, AudioManager.FLAG_SHOW_UI);
    else {
      audioManager.adjustVolume(direction, 0);
      audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }
  }

  @SuppressWarnings("deprecation")
  private void sendMediaKey(final String command) {
    if (audioManager == null) audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (command.equals("togglepause")) {
        // Toggle chooses pause while music is active and play otherwise.
        int keyCode = audioManager.isMusicActive() ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY;
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
      }
      else {
        int keyCode = command.equals("next") ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        if (!audioManager.isMusicActive()) {
          // Start playback if nothing is playing after switching track
          audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        }
      }
    }
    else {
      if (audioManager.isMusicActive() || AppSwitcherOverlay.isMusicPlayerRunning()) sendMusicCommand(command);
      else {
        // Start the music player and send the command once after a delay
        context.startActivity(musicIntent);
        // start does nothing while the timer runs, so stop comes first. Each press restarts the
        // 2000 ms delay, and presses within that window send only the latest command, once.
        if (musicRepeatTask == null) {
          musicRepeatTask = new RepeatingTimer(200, 2000, false) {
            @Override
            public void run() { sendMusicCommand(musicRepeatCommand); }
          };
        }
        musicRepeatCommand = command;
        musicRepeatTask.stop();
        musicRepeatTask.start();
      }
    }
  }

  /**
   * One intent is reused; putExtra overwrites the previous command on each call.
   */
  private void sendMusicCommand(String command) {
    if (musicCommandIntent == null)
      musicCommandIntent = new Intent("com.android.music.musicservicecommand");
    musicCommandIntent.putExtra("command", command); // "togglepause", "next" or "previous"
    context.sendBroadcast(musicCommandIntent);
  }

  /**
   * Resets all previous state.
   */
  public static void resetState() {
    // Clearing the names makes the next constructor reload them from resources.
    functionNames = null;
    musicIntent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
    musicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    musicIntent.putExtra("command", "play");
    developerSettingsAvailable = BackButtonHelper.isLollipop();
  }

  /**
   * Falls back to BackButtonHelper.expandNotifications when the accessibility service is absent or
   * the notifications action reports failure.
   */
  private void triggerPrimaryAction() {
    if (AccessibilityActionService.instance == null ||
        !AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS))
      BackButtonHelper.expandNotifications();
  }

  /**
   * False when the recents action did not run; launch then shows the fallback after its close step.
   */
  private boolean triggerSecondaryAction() {
    return AccessibilityActionService.instance != null &&
        AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
  }

  /**
   * lockNow throws when the app lacks device-admin rights; the catch then shows a toast, but only
   * if the overlay service instance exists.
   */
  private void lockScreen() {
    if (devicePolicyManager == null)
      devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    try {
      devicePolicyManager.lockNow();
    }
    catch (Exception e) {
      if (TopOverlayService.instance != null)
        BackButtonHelper.showToastResource(TopOverlayService.instance, R.string.no_lock_screen_permission, Toast.LENGTH_SHORT, 1);
    }
  }

  /**
   * Normal mode switches to vibrate; any other mode, silent or vibrate, switches back to normal.
   */
  private void toggleRinger() {
    if (audioManager == null) audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int messageId;
    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
      audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
      messageId = R.string.mute;
    }
    else {
      audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
      messageId = R.string.unmute;
    }
    BackButtonHelper.showToastResource(context, messageId, Toast.LENGTH_SHORT, 1);
  }

  /**
   * Mutes when the music stream is above zero. Otherwise it unmutes, and if the level is still 0
   * it sets it to 1 so unmuting is audible.
   */
  private void toggleMediaMute() {
    if (audioManager == null) audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int messageId;
    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
      else audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
      messageId = R.string.mute_media;
    }
    else {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
      else audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
      if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
      messageId = R.string.unmute_media;
    }
    BackButtonHelper.showToastResource(context, messageId, Toast.LENGTH_SHORT, 1);
  }

  /**
   * For example, the value "6" gives functionOrder[6] = 16, so the name is functionNames[16].
   */
  SystemFunction(Context context, int id, String value) {
    super(id, value);
    this.context = context;
    if (resources == null) {
      resources = context.getResources();
    }
    // The value must be a decimal integer from 0 to 17. Anything else throws when parsed or when
    // looked up in functionOrder.
    functionType = Integer.valueOf(value);
    if (defaultIcon == null)
      defaultIcon = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.android));
    icon = defaultIcon;
    if (functionNames == null) {
      functionNames = resources.getStringArray(R.array.system_function_choices);
    }
    this.key = functionNames[functionOrder[functionType]];
    // These functions keep the overlays open after being launched
    if (functionType == 0 ||
        functionType == 2 ||
        functionType == 8 ||
        functionType == 10 ||
        functionType == 11 ||
        functionType == 14 ||
        functionType == 15 ||
        functionType == 16) {
      // With both flags false, the close step in launch leaves the menu and button overlays shown
      // for these types.
      closeMenu = false;
      closeButton = false;
    }
    if (functionType == 10 ||
        functionType == 11 ||
        functionType == 15 ||
        functionType == 16) {
      // Only case 14 reads the media state; it updates this field from isMusicActive before each
      // toggle.
      playing = false;
    }
  }

  @Override
  public ButtonItem duplicate() {
    return copy();
  }

  /**
   * Any exception from a case or the close step is swallowed, so a failed action simply does
   * nothing visible.
   */
  @Override
  public void launch(Object argument) {
    boolean recentsFallback = false;
    try {
      switch (functionType) {
        case 0 :
          // Back is performed only when neither the menu nor an unpinned button overlay was
          // hidden.
          if (!TopOverlayService.menuOverlay.hideIfShown() && !TopOverlayService.buttonOverlay.hideIfUnpinned())
            AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_BACK);
        break;
        case 1 :
          if (homeIntent == null) {
            homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
              .setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
          }
          // With usage access, usage stats are refreshed and a null recent app is recorded before
          // going home.
          if (RecentApps.usageAccessGranted) {
            RecentApps.refreshUsageStats(true);
            RecentApps.recordRecentApp(null);
          }
          context.startActivity(homeIntent);
         break;
        case 2 :
          lockScreen();
        break;
        case 3 :
          triggerPrimaryAction();
        break;
        case 4 :
          AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
        break;
        case 5 :
          // The fallback flag is set only when the recents action did not run.
          recentsFallback = !triggerSecondaryAction();
        break;
        case 6 :
          Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        break;
        case 7 :
          intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          if (developerSettingsAvailable) {
            intent.setComponent(new ComponentName("com.android.settings",
              "com.android.settings.Settings$DevelopmentSettingsActivity"));
            // A clone is registered, so the entry stays separate from the intent that is started
            // next.
            AppSwitcherOverlay.instance.addEntry((Intent) intent.clone());
          }
          context.startActivity(intent);
        break;
        case 8 :
          toggleRinger();
        break;
        case 9 :
          AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
        break;
        case 10 :
          adjustVolume(AudioManager.ADJUST_RAISE);
        break;
        case 11 :
          adjustVolume(AudioManager.ADJUST_LOWER);
        break;
        case 12 :
          toggleMediaMute();
        break;
        case 13 :
          AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
        break;
        case 14 :
          // audioManager may not be initialised yet
          if (audioManager == null) audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
          // This records whether music was playing before the toggle is sent.
          if (audioManager.isMusicActive()) playing = true;
          else playing = false;
          sendMediaKey("togglepause");
        break;
        case 15 :
          sendMediaKey("previous");
        break;
        case 16 :
          sendMediaKey("next");
        break;
        case 17 :
          AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
        break;
        default :
      }
      // A null argument skips the close step, leaving both overlays as they are.
      if (argument != null) {
        // Hide the overlays as configured for this action
        if (closeButton && TopOverlayService.buttonOverlay.isVisible()) TopOverlayService.buttonOverlay.hide();

        if (closeMenu && TopOverlayService.menuOverlay != null && TopOverlayService.menuOverlay.isShown())
          TopOverlayService.menuOverlay.hide();
      }
      // The recents fallback shows the app switcher, so it runs after the close step above.
      if (recentsFallback) BackButtonHelper.showAppSwitcher();
    } catch (Exception e) {
      // Ignored
    }
  }

  /**
   * Returns a copy of this instance.
   * @return A copy of this instance.
   */
  public SystemFunction copy() {
    // The constructor recomputes flags from the name; copyTo then copies base fields, and
    // functionType is set last so the copy keeps this instance's type.
    SystemFunction copy = new SystemFunction(context, id, name);
    copyTo(copy);
    copy.functionType = functionType;
    return copy;
  }
}
