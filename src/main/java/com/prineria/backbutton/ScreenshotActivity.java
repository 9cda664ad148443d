/*
 * Takes one screenshot through MediaProjection and saves it as a PNG or JPEG file. onCreate asks
 * the user for capture permission and hides the side bar overlay if it is showing.
 * onActivityResult restores the overlay and finishes on refusal; otherwise it sizes an ImageReader
 * to the real screen, and a timer then obtains the projection and mirrors the screen into it. The
 * first frame tears the capture down, restores the overlay, writes the file and opens
 * ScreenshotViewActivity on success.
 */
package com.prineria.backbutton;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

// This activity is only used in Android >= 5.0.
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenshotActivity extends Activity {
	/**
	 * Location and name of the most recently saved screenshot; being static, they outlive this
	 * activity instance.
	 */
	public static String saveDirectory;
	public static String fileName;
	public static String filePath;
	public static String fileExtension;
	/**
	 * Cleared here on refusal or a failed capture but left as is after a successful save; this
	 * class never sets it to true.
	 */
	public static boolean capturing;

	private MediaProjectionManager projectionManager;
	private MediaProjection mediaProjection;
	private VirtualDisplay virtualDisplay;
	private ImageReader imageReader;
	/**
	 * Set only when onCreate hid a visible side bar, so only that case restores it.
	 */
	private boolean overlayHidden;
	/**
	 * 1 means the attempt started and reached the end without an exception, 2 means an exception
	 * was caught.
	 */
	private int captureStatus;


	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		// Matches the request code used in onCreate and in the timer's re-entry calls on failure.
		if (requestCode == 1) {	
			// Any result code other than -1 (RESULT_OK) means the user has not granted permission to obtain MediaProjection data.
			// In this case, we restore the overlay and finish.
			if (resultCode != RESULT_OK) {
				if (overlayHidden) {
					TopOverlayService.sideBarManager.setShownAnimated(true);
					if (TopOverlayService.licenseManager != null)
						TopOverlayService.licenseManager.sideBar.setServiceEnabled(true);
				}
				finish();
				capturing = false;
			}

			// Otherwise, we perform the capture.
			else {
				// Sends this task to the back so the captured frame shows what lies beneath the
				// activity.
				moveTaskToBack(true);
				
				final Resources resources = getResources();
				
				// Obtain screen size information.
				final DisplayMetrics metrics = new DisplayMetrics();
				// Real metrics give the full physical display size, so the reader and virtual
				// display cover the whole screen.
				getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
				final int width = metrics.widthPixels;
				final int height = metrics.heightPixels;
				
				// RGBA_8888 gives 4 bytes per pixel, which the row packing below relies on; only
				// one image is buffered.
				imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
				final Surface surface = imageReader.getSurface();
				imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
					@Override
					public void onImageAvailable(ImageReader imageReader) {
						// Only handle the first image, while the virtual display still exists.
						if (virtualDisplay != null) {
							// Stop capturing.
							virtualDisplay.release();
							// Nulling the display makes any later callback skip the guard above,
							// so only one file is written.
							virtualDisplay = null;
							mediaProjection.stop();
							mediaProjection = null;
							
							// Show overlay.
							if (overlayHidden) {
								TopOverlayService.sideBarManager.setShownAnimated(true);
								if (TopOverlayService.licenseManager != null)
									TopOverlayService.licenseManager.sideBar.setServiceEnabled(true);
							}
							
							Bitmap screenshot = null;
							Image screenImage = null;
							captureStatus = 1;
							try {
								// Get image from ImageReader and convert to Bitmap.
								screenImage = imageReader.acquireLatestImage();
								Image.Plane plane = screenImage.getPlanes()[0];
								ByteBuffer imageData = plane.getBuffer();
								imageData.rewind();
								int rowStride = plane.getRowStride();
								// One tightly packed row, e.g. 1080 pixels wide is 4320 bytes;
								// rowStride can be larger because of padding.
								byte[] screenData = new byte[width * 4];
								int imageIdx = 0;
								int screenIdx = 0;
								// Remove the row padding so that rows are packed tightly.
								for (int row = 0; row < height; row ++) {
									// Rows are packed in place: each is read at its padded offset
									// and written at its packed offset, which is never past the
									// read offset, so unread rows are not overwritten; e.g. row 1
									// is read at rowStride and written at 4320.
									imageData.position(imageIdx);
									imageData.get(screenData);
									imageData.position(screenIdx);
									imageData.put(screenData);
									imageIdx += rowStride;
									screenIdx += width * 4;
								}
								screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
								// rewind returns the buffer at position 0 so the packed
								// width*height*4 bytes are copied from the start.
								screenshot.copyPixelsFromBuffer(imageData.rewind());

								// Use JPG or PNG?
								Bitmap.CompressFormat screenshotFormat;
								int screenshotQuality = 50;
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ScreenshotActivity.this);
								// A stored 1 selects PNG, which ignores quality; any other value,
								// including the default 2, selects JPEG at the JpgQuality setting.
								if (preferences.getInt("ScreenshotFiletype", 2) == 1) {
									screenshotFormat = Bitmap.CompressFormat.PNG;
									screenshotQuality = 50;
									fileExtension = "png";
								}
								else {
									screenshotFormat = Bitmap.CompressFormat.JPEG;
									screenshotQuality = preferences.getInt("JpgQuality", 50);
									fileExtension = "jpg";
								}

								// Save screenshot.
								saveDirectory = String.format("%s/%s", Environment.getExternalStorageDirectory().toString(), resources.getString(R.string.app_name));
								(new File(saveDirectory)).mkdir();
								// The folder path is built one level at a time because mkdir makes
								// only the last segment; its result is ignored, so an existing
								// folder is fine.
								saveDirectory = String.format("%s/%s", saveDirectory, resources.getString(R.string.screenshots));
								(new File(saveDirectory)).mkdir();
								Calendar calendar = Calendar.getInstance();
								// Keeps the last two digits of the four-digit year.
								String year = String.valueOf(calendar.get(Calendar.YEAR)).substring(2);
								// Calendar months are zero-based, hence the +1; prefixing "0" and
								// dropping it when three characters long pads to two digits, e.g.
								// 7 becomes "07" and 12 stays "12".
								String month = "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
								if (month.length() > 2)
									month = month.substring(1);
								String day = "0" + String.valueOf(calendar.get(Calendar.DATE));
								if (day.length() > 2)
									day = day.substring(1);
								String hour = "0" + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
								if (hour.length() > 2)
									hour = hour.substring(1);
								String minute = "0" + String.valueOf(calendar.get(Calendar.MINUTE));
								if (minute.length() > 2)
									minute = minute.substring(1);
								String second = "0" + String.valueOf(calendar.get(Calendar.SECOND));
								if (second.length() > 2)
									second = second.substring(1);
								// The name follows yyMMdd_HHmmss, so two captures in the same
								// second share a name and the later one replaces the earlier file.
								fileName = String.format("%s%s%s_%s%s%s.%s", year, month, day, hour, minute, second, fileExtension);
								filePath = String.format("%s/%s", saveDirectory, fileName);
								FileOutputStream fileOut = new FileOutputStream(filePath);
								// The finally block closes the stream even if compress fails; the
								// exception then reaches the outer catch.
								try {
									screenshot.compress(screenshotFormat, screenshotQuality, fileOut);
									fileOut.flush();
								}
								finally {
									fileOut.close();
								}
							}
							catch (Exception exc) {
								// Any failure lands here, including a null image from
								// acquireLatestImage or an I/O error while saving.
								captureStatus = 2;
							}
							if (screenshot != null)
								screenshot.recycle();
							if (screenImage != null)
								screenImage.close();
							// The reader is closed on every path once the single frame has been
							// handled.
							imageReader.close();

							// Start ScreenshotViewActivity if screen is captured successfully.
							if (captureStatus == 1)
								startActivity(new Intent(ScreenshotActivity.this, ScreenshotViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
							else if (captureStatus == 2) {
								BackButtonHelper.showToastResource(ScreenshotActivity.this, R.string.capture_screen_failed, Toast.LENGTH_SHORT, 1);
								capturing = false;
							}
							else {
								capturing = false;
							}
							ScreenshotActivity.this.finish();
						}
					}
				}, null);
				
				new RepeatingTimer(105, 300, false) {
					@Override
					public void run() {
						// Uses the permission result captured from onActivityResult's final
						// parameters.
						mediaProjection = projectionManager.getMediaProjection(resultCode, data);
						// A failure releases what was obtained and is handled as a denied request, which
						// restores the overlay.
						if (mediaProjection == null) {
							imageReader.close();
							// Re-entering as a cancelled result restores the overlay, clears
							// capturing and finishes.
							onActivityResult(1, RESULT_CANCELED, null);
						}
						else {
							// The virtual display renders the screen at its size and density into
							// the reader's surface, which fires onImageAvailable.
							virtualDisplay = mediaProjection.createVirtualDisplay("s", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null); 
							if (virtualDisplay == null) {
								mediaProjection.stop();
								imageReader.close();
								onActivityResult(1, RESULT_CANCELED, null);
							}
						}
					}
				}.start();
			}
		}
	}

	// Start screen capture by requesting MediaProjection data from the user.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// The permission dialog's answer arrives in onActivityResult with request code 1.
		startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);

		if (TopOverlayService.sideBarManager.isShown()) {
			TopOverlayService.sideBarManager.setShownAnimated(false);
			if (TopOverlayService.licenseManager != null)
				TopOverlayService.licenseManager.sideBar.setServiceEnabled(false);
			overlayHidden = true;
		}
	}
}
