/*
 * Static utilities the rest of the app calls without an instance: SHA-256 and base-32/Base64 text
 * encoding, toasts, clipboard, haptics, shortcut icons, and the stopped-side-bar notification with
 * its system fallbacks. init must run first, because postNotification, cancelNotification and
 * expandNotifications read the stored application context without a null check. postNotification
 * leaves the built notification in a public static field, where TopOverlayService picks it up.
 * encodeBase32Grouped and parseBase32ToBytes share one alphabet and one bit order, so ungrouped
 * text made by the first reads back through the second.
 */
package com.prineria.backbutton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcelable;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers shared by the services, overlays and screens.
 */
public class BackButtonHelper
{
  /**
   * The index of a character is its 5-bit value: 'A' is 0, 'Z' is 25, '2' is 26 and '7' is 31.
   * Both base-32 methods rely on this order.
   */
  private static final String base32Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
  /**
   * Used only from Android O, where a notification must belong to a channel.
   */
  private static final String notificationChannelId = "side_bar";
  /**
   * Shared by postNotification and cancelNotification, so a new post replaces the previous
   * notification and cancel removes it.
   */
  private static final int notificationId = 1;
  /**
   * Set by init and null until then.
   */
  private static Context appContext;

  /**
   * Written only by LicenseManager.decode.
   */
  public static char ch;
  /**
   * Nothing sets it; while it is null the side bar window is added.
   */
  public static Object sessionKey;
  /**
   * The last "side bar stopped" notification posted, used by TopOverlayService to go foreground.
   */
  public static Notification notification;

  /**
   * Keeps the application context for the helpers that take none.
   */
  public static void init(Context context)
  {
    // The application context lives as long as the process, so keeping it in a static field does
    // not keep the passed activity or service alive.
    appContext = context.getApplicationContext();
  }

  /**
   * Last step of the LicenseManager constructor: the second call of restoreTrialState, which
   * runs the start-up licence check.
   */
  public static void finishInit()
  {
    LicenseManager.getInstance().restoreTrialState();
  }

  /**
   * The hidden-string table is not part of this source: every entry is a neutral placeholder made
   * from its index.
   */
  public static String getName(int n)
  {
    return "n" + n;
  }

  public static String getString(int n)
  {
    return getName(n);
  }

  public static boolean isAdminActive(Context context)
  {
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // True only when this app's own AdminReceiver is an active device admin.
    return dpm.isAdminActive(new ComponentName(context, AdminReceiver.class));
  }

  /**
   * Keeps letters, digits, '-', '_' and '.', the characters fit for an id or a URL parameter.
   */
  public static String sanitize(String text)
  {
    // Other characters are dropped, not escaped: "a b/c.1" becomes "abc.1". Empty input gives
    // empty output, and null throws a NullPointerException.
    return text.replaceAll("[^A-Za-z0-9._-]", "");
  }

  /**
   * SHA-256 of the UTF-8 bytes.
   */
  public static byte[] digestString(String text)
  {
    try
    {
      // The result is always 32 bytes. Fixing the charset keeps the digest the same on every
      // device whatever its default charset, and every Java platform must support SHA-256.
      return MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * One-way digest as lower-case hex text.
   */
  public static String encryptString(String text)
  {
    StringBuilder sb = new StringBuilder();
    // The mask turns a negative byte into 0..255, so each byte gives exactly two digits and the
    // text is always 64 characters long; for example, byte -1 gives "ff".
    for (byte b : digestString(text))
      sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  public static String bytesToString(byte[] bytes)
  {
    // Uses '-' and '_' in place of '+' and '/', and adds no line breaks and no '=' padding, so the
    // text fits in a URL or a file name; for example, 32 bytes give 43 characters.
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  public static String buildToken(Context context, String nonce)
  {
    // Deterministic: the same package and nonce always give the same 64-character hex token.
    return encryptString(context.getPackageName() + nonce);
  }

  /**
   * Base-32 text (A-Z, 2-7) of the first bits of data, least significant bit first, so that a
   * little-endian number keeps its low bits (5 bits of a byte give one character). sep is put
   * between groups of group characters; 0 means no groups. Every caller passes false for both
   * flags and nothing shows their meaning, so they change nothing.
   */
  public static String encodeBase32Grouped(byte[] data, int bits, boolean flag1, String sep, int group, boolean flag2)
  {
    StringBuilder sb = new StringBuilder();
    // Writes one character per 5 bits, so bits 8 gives 2 characters and the last one holds only 3
    // bits. For example, data {0x21} with bits 8 reads bits 0-4 as 1,0,0,0,0, which is 1 ('B'),
    // then bits 5-7 as 1,0,0, which is also 1 ('B'), giving "BB".
    for (int i = 0; i < bits; i += 5)
    {
      // i / 5 is the index of the character about to be written. With group 4 and sep "-", the
      // separator goes before characters 4, 8 and so on, never before the first character or after
      // the last.
      if (group > 0 && i > 0 && (i / 5) % group == 0)
        sb.append(sep);
      int value = 0;
      // The i + j < bits bound stops at the requested bit count, so a short last character gets
      // zero high bits. bits must not exceed data.length * 8, or the byte index runs past the
      // array.
      for (int j = 0; j < 5 && i + j < bits; j++)
        value |= ((data[(i + j) / 8] >> ((i + j) % 8)) & 1) << j;
      sb.append(base32Alphabet.charAt(value));
    }
    return sb.toString();
  }

  /**
   * The inverse of encodeBase32Grouped for ungrouped text: the first bits of the text as bytes,
   * at least 4 of them. A character outside the alphabet gives zero bits.
   */
  public static byte[] parseBase32ToBytes(String text, int bits, boolean flag)
  {
    // The array is never shorter than 4 bytes; for example, bits 10 gives (10 + 7) / 8 = 2, which
    // is raised to 4. Bytes beyond the decoded bits stay zero.
    byte[] result = new byte[Math.max(4, (bits + 7) / 8)];
    // Stops at whichever runs out first, the bit count or the text, so text that is too short
    // leaves the remaining bits zero.
    for (int i = 0; i < bits && i / 5 < text.length(); i++)
    {
      // indexOf gives -1 for a character outside the alphabet and 0 for 'A'. Neither adds any
      // bits, which the value > 0 test below makes explicit.
      int value = base32Alphabet.indexOf(text.charAt(i / 5));
      // Reverses the encoder's order: bit i % 5 of the character goes to bit i % 8 of byte i / 8.
      // For example, "BB" with bits 8 sets bits 0 and 5, giving {0x21, 0, 0, 0}.
      if (value > 0 && ((value >> (i % 5)) & 1) != 0)
        result[i / 8] |= 1 << (i % 8);
    }
    return result;
  }

  public static void sleep(long ms)
  {
    try
    {
      // An interrupt ends the sleep early and is swallowed, which also clears the thread's
      // interrupt status. The caller cannot tell whether the full time passed.
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
    }
  }

  public static void copyToClipboard(Context context, String label, String text)
  {
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    // Replaces whatever was on the clipboard before.
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
  }

  public static boolean isLollipop()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Shows the toast n times, at least once.
   */
  public static void showToast(Context context, String text, int duration, int n)
  {
    // The i == 0 test forces one toast even when n is 0 or negative: n 3 gives 3 toasts, and n 0
    // gives 1.
    for (int i = 0; i == 0 || i < n; i++)
      Toast.makeText(context, text, duration).show();
  }

  public static void showToastResource(Context context, int resId, int duration, int n)
  {
    // resId must name a string resource, or getString throws.
    showToast(context, context.getString(resId), duration, n);
  }

  /**
   * Posts the "side bar stopped" notification; a tap on it starts the side bar again through
   * TogglerActivity.
   */
  public static void postNotification()
  {
    // Relies on init having run; appContext is read here without a check.
    NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // From Android O a notification whose channel does not exist is not shown, so the channel is
      // created first. Low importance means the notification makes no sound.
      manager.createNotificationChannel(new NotificationChannel(notificationChannelId,
          appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(appContext, notificationChannelId);
    }
    else
      builder = new Notification.Builder(appContext);
    Intent intent = new Intent(appContext, TogglerActivity.class);
    // Needed because the activity is started from outside any activity task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    // FLAG_IMMUTABLE exists only from API 23, so it is added only there. Request code 0 with
    // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      flags |= PendingIntent.FLAG_IMMUTABLE;
    builder.setSmallIcon(R.drawable.android);
    builder.setContentTitle(appContext.getString(R.string.app_name));
    builder.setContentText(appContext.getString(R.string.gesture_recognizer_stopped));
    builder.setContentIntent(PendingIntent.getActivity(appContext, 0, intent, flags));
    // Stored before posting, so TopOverlayService can use the same object to go foreground.
    notification = builder.getNotification();
    manager.notify(notificationId, notification);
  }

  public static void cancelNotification()
  {
    NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    // Uses the same id as postNotification; cancelling when nothing is posted does nothing.
    manager.cancel(notificationId);
  }

  /**
   * Fallback of system function 3 (notifications): expands the notification panel through the
   * status bar service.
   */
  public static void expandNotifications()
  {
    try
    {
      // "statusbar" has no public constant or API, so the service is looked up by name and its
      // method is called by reflection.
      Object statusBar = appContext.getSystemService("statusbar");
      // The panel method has a different name before API 17, so the name is chosen by API level.
      String method = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "expandNotificationsPanel" : "expand";
      // Any failure, such as a null service, a missing method or a refused permission, is caught
      // and ignored, so the call may simply do nothing.
      statusBar.getClass().getMethod(method).invoke(statusBar);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Fallback of system function 5 (recents): apps have no call for the system's recent apps, so
   * the app's own app switcher is shown when the overlay service runs.
   */
  public static void showAppSwitcher()
  {
    // buttonOverlay is null while the overlay service is not running, and then nothing is shown.
    if (TopOverlayService.buttonOverlay != null)
      TopOverlayService.buttonOverlay.show(null);
  }

  public static void giveFeedback(View view, boolean longPress)
  {
    // LONG_PRESS gives the stronger long-press pattern, and VIRTUAL_KEY gives the short key-tap
    // pattern.
    view.performHapticFeedback(longPress ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.VIRTUAL_KEY);
  }

  /**
   * Base64 (default flags) of the bitmap as PNG; null gives null.
   */
  public static String bitmapToBase64(Bitmap bitmap)
  {
    if (bitmap == null)
      return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG is lossless, so the quality value 100 has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    // Default flags add line breaks and '=' padding, unlike the compact text from bytesToString.
    return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
  }

  public static String bitmapToString(Bitmap bitmap)
  {
    return bitmapToBase64(bitmap);
  }

  /**
   * The icon of a shortcut result: the bitmap extra, else the icon resource loaded from its
   * package; null if there is neither.
   */
  public static Bitmap loadShortcutIcon(Context context, Intent intent)
  {
    if (intent == null)
      return null;
    // A bitmap in the extra takes priority over a resource reference.
    Bitmap icon = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
    if (icon != null)
      return icon;
    Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
    // The instanceof test also rules out a missing extra and an extra of another type.
    if (extra instanceof Intent.ShortcutIconResource)
    {
      Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
      try
      {
        // Throws if the package is not installed; the catch below turns that into a null result.
        Resources resources = context.getPackageManager().getResourcesForApplication(iconResource.packageName);
        // resourceName is a full "package:type/name" name, so no type or package is passed.
        int id = resources.getIdentifier(iconResource.resourceName, null, null);
        return BitmapFactory.decodeResource(resources, id);
      }
      catch (Exception e)
      {
      }
    }
    return null;
  }

  /**
   * True when no action is bound to a tap, so that a tap on the side bar means back.
   */
  public static boolean isActivated()
  {
    // Only a null from getActionById(0) counts; any bound action, whatever it is, makes this
    // false.
    return AppInitializer.getActionById(0) == null;
  }

  /**
   * Called when the overlay service starts. No caller shows what it should do, so it does
   * nothing.
   */
  public static void runPeriodicTask(Context context)
  {
  }
}
