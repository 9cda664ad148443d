/*
 * Shows the post-capture screen for the file at ScreenshotActivity.filePath, with its name and
 * size in the caption, and lets the user view, edit, share or delete it. Viewing and editing go
 * through startImageIntent; sharing uses a chooser. The static isVisible is true from onCreate
 * until onDestroy, which also clears ScreenshotActivity.capturing. Back starts a media scan and
 * finishes the activity only once that scan completes.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ScreenshotViewActivity extends Activity {
	public static boolean isVisible;
	private File screenshotFile;

	/**
	 * The MIME type is image/jpeg when the shared extension is "jpg" and image/png otherwise. If
	 * no app handles the intent, a toast names the missing viewer or editor.
	 */
	private void startImageIntent(String action) { // Action can be "android.intent.action.VIEW" or "android.intent.action.EDIT".
		Intent intent = new Intent(action);
		Uri uri = Uri.fromFile(screenshotFile);
		if (ScreenshotActivity.fileExtension.equals("jpg")) {
			intent.setDataAndType(uri, "image/jpeg");
		}
		else {
			intent.setDataAndType(uri, "image/png");
		}
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivityForResult(intent, 0);
		}
		catch (Exception e) {
			BackButtonHelper.showToastResource(this, action.equals(Intent.ACTION_VIEW) ? R.string.no_default_image_viewer : R.string.no_default_image_editor, Toast.LENGTH_LONG, 1);
		}
	}

	/**
	 * The file is deleted and the screen closed only when the confirmation ends positively; the
	 * checkbox result is ignored.
	 */
	public void DeleteButtonClicked(View view) {
		CheckBoxDialog.CheckBoxDialogListener listener = new CheckBoxDialog.CheckBoxDialogListener() {
			public void onResult(boolean isPositiveResult, boolean checkBoxTicked) {
				if (isPositiveResult) {
					screenshotFile.delete();
					finish();
				}
			}
		};
		CheckBoxDialog dialog = new CheckBoxDialog(this, listener, -1, R.string.confirm_delete_screenshot, -1, R.string.action_remove, R.string.cancel, true);
		dialog.show();
	}

	public void EditButtonClicked(View view) {
		startImageIntent(Intent.ACTION_EDIT);
	}

	public void ShareButtonClicked(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Builds the URI from ScreenshotActivity.filePath, the same path screenshotFile was made
		// from in onCreate.
		Uri uri = Uri.fromFile(new File(ScreenshotActivity.filePath));
		if (ScreenshotActivity.fileExtension.equals("jpg")) {
			intent.setType("image/jpeg");
		}
		else {
			intent.setType("image/png");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.screenshot));
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent , null));
	}

	public void ViewButtonClicked(View view) {
		startImageIntent(Intent.ACTION_VIEW);
	}

	@Override
	public void onBackPressed() { // Finishes once the media scanner has indexed the screenshot.
		MediaScannerConnection.scanFile(this, new String[] {ScreenshotActivity.filePath}, null,
			new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					finish();
				}
			});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isVisible = true;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With FLAG_NOT_TOUCH_MODAL, touches outside this window go to the windows behind it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		setContentView(R.layout.post_capture_screen);
		TextView textViewCaption = (TextView)findViewById(R.id.textViewCaption);
		screenshotFile = new File(ScreenshotActivity.filePath);
		long fileLength = screenshotFile.length();
		String formatString;
		float size;
		// Files of 1 MB or more show two decimals, so 1572864 bytes gives "1.50 MB". Smaller files
		// use integer division before the float conversion, so 1536 bytes gives "1 KB".
		if (fileLength >= 0x100000) { // 1 MB.
			size = ((float)fileLength) / (1024L * 1024L);
			formatString = "%s  %.2f MB";
		}
		else {
			size = fileLength / 1024L;
			formatString = "%s  %.0f KB";
		}
		// The caption is left unchanged when no file name is set.
		if (ScreenshotActivity.fileName != null) {
			textViewCaption.setText(String.format(formatString, ScreenshotActivity.fileName, size));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ScreenshotActivity.capturing = false;
		isVisible = false;
	}
}
