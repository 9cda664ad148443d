/*
 * Shows a single license-management dialog that mirrors license state reported by LicenseManager.
 * The constructor inflates the layout, wires the touch and click handlers, registers for status
 * and preference changes, and then applies the current status at once. onStatusChanged maps each
 * LicenseState to a summary text, a color and which of the trial, buy and enter rows are enabled,
 * and it does this work on the UI thread. The static instance blocks a second dialog; it is
 * cleared by Close, by cancel or by dispose. reportEvent sends an event number to the status URL
 * on a background thread, using the device token that DeviceIdFetcher delivers through onDeviceId.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prineria.backbutton.DeviceIdFetcher.DeviceIdListener;
import com.prineria.backbutton.DeviceIdFetcher.DeviceIdResult;
import com.prineria.backbutton.LicenseManager.LicenseState;
import com.prineria.backbutton.LicenseManager.StatusListener;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.util.Locale;

public class LicenseDialog implements DeviceIdListener, StatusListener {
	/**
	 * Non-null while a dialog exists; show builds a new one only when this is null.
	 */
	private static LicenseDialog instance;
	private Activity activity;
	private Resources resources;
	private TextView statusView, startTrialView, buyLicenseView, enterLicenseView,
		statusSummaryView, startTrialSummaryView;
	/**
	 * activeColor and defaultColor stay zero until the first onStatusChanged reads them from the
	 * inflated views; the other three are fixed ARGB values.
	 */
	private int activeColor, defaultColor, errorColor = 0xFFFF8B1E, validColor = 0xFF00CC00,
		disabledColor = 0xFF808080;
	private boolean isFirstUpdate = true;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Set by onStatusChanged on the calling thread and read by the status-row copy, the trial
	 * touch handler and the paid-edition buy dialog.
	 */
	private LicenseState licenseState = LicenseState.Checking;
	private LicenseManager licenseManager;
	/**
	 * licenseKey comes from the label of a PaidLicenseValid status, or from the first label line
	 * of a PaidLicenseInvalid status. requestToken and source are filled in by onDeviceId and used
	 * in the reportEvent URL.
	 */
	private String licenseKey, requestToken;
	/**
	 * canCopyLicense is true only for a valid paid license with a non-empty key. isRequestRunning
	 * allows one reportEvent request at a time. isPaidEdition is set by refreshStartTrialState.
	 */
	private boolean canCopyLicense, isRequestRunning, isPaidEdition;
	private LinearLayout trialLayout;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	private SharedPreferences prefs;
	private DeviceIdResult source;
	private DeviceIdFetcher deviceIdFetcher;

	/**
	 * Assigns the static instance before anything else, so a second show call made while this
	 * builds returns early.
	 */
	private LicenseDialog(final Activity activity) {
		instance = this;
		this.activity = activity;
		resources = activity.getResources();
		licenseManager = LicenseManager.getInstance();
		licenseManager.openBilling();
		dialogBuilder = new AlertDialog.Builder(this.activity);
		// The title gets a "__" suffix when the manager is in its alternate mode.
		String s = licenseManager.isAlternate() ? "__" : "";
		dialogBuilder.setTitle(resources.getString(R.string.license_manager) + s);
		View v = LayoutInflater.from(this.activity).inflate(R.layout.license_manager, null);
		LinearLayout statusLayout = (LinearLayout)v.findViewById(R.id.linearlayoutStatus);
		trialLayout = (LinearLayout)v.findViewById(R.id.linearlayoutStartTrial);
		statusView = (TextView)v.findViewById(R.id.textViewLicenseStatus);
		startTrialView = (TextView)v.findViewById(R.id.textViewStartTrial);
		buyLicenseView = (TextView)v.findViewById(R.id.textViewBuyLicense);
		enterLicenseView = (TextView)v.findViewById(R.id.textViewEnterLicense);
		statusSummaryView = (TextView)v.findViewById(R.id.textViewLicenseStatusSummary);
		startTrialSummaryView = (TextView)v.findViewById(R.id.textViewStartTrialSummary);
		renewButton = (Button)v.findViewById(R.id.buttonRenewLicense);
		// Only changes to preference "i" matter here, because that flag decides whether the buy
		// row offers a license or the paid edition.
		prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (key.equals("i")) {
					refreshStartTrialState();
				}
			}
		};
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		// Runs after prefs is assigned. Without prefs, the read would fail into the catch and the
		// flag would default to false.
		refreshStartTrialState();
		statusView.setEnabled(false);
		statusLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Copying is offered only when a valid paid license has a key to copy. The
				// clipboard text is the localized prefix followed by the key.
				if ((licenseState == LicenseState.PaidLicenseValid) && canCopyLicense) {
					BackButtonHelper.copyToClipboard(LicenseDialog.this.activity, "1", LicenseDialog.this.resources.getString(R.string.license_for_app) + licenseKey);
					Toast.makeText(LicenseDialog.this.activity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Highlights both trial texts on press. Both ACTION_UP and ACTION_CANCEL restore the
		// colors and ask LicenseManager for a trial. It returns false, so the event is not
		// consumed.
		trialLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					startTrialView.setBackgroundColor(0xFF155477);
					startTrialSummaryView.setBackgroundColor(0xFF155477);
				}
				else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
					startTrialView.setBackgroundColor(0xFF1D2E3C);
					startTrialSummaryView.setBackgroundColor(0xFF1D2E3C);
					licenseManager.startTrial(true, LicenseState.NoLicense);					
				}
				return false;
			}
		});
		renewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle("");
				alertDialogBuilder.setMessage(resources.getString(R.string.renew_the_license_content));
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// A seed value of zero sends the user to a purchase. Any other value
						// submits the renewal for the current licenseKey through
						// checkDeviceRequest.
						LicenseChecker licenseChecker = new LicenseChecker(2, licenseKey, licenseManager.isAlternate());
						if (licenseChecker.getSeedValue() == 0) {
							licenseManager.startPurchase(activity);
						}
						else {
							licenseManager.checkDeviceRequest(licenseChecker, resources.getString(R.string.renew_the_license), true);
						}
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.cancel, null);
				alertDialogBuilder.create();
				alertDialogBuilder.show();
			}
		});
		// One listener is shared by the status, buy and enter rows. It highlights on press and
		// restores on cancel or release, and it acts by view id only on ACTION_UP. It returns
		// false so the views still get their normal handling.
		View.OnTouchListener listener = new View.OnTouchListener() {
			public boolean onTouch(final View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(0xFF155477);
				}
				else if (action == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundColor(0xFF1D2E3C);
				}
				else if (action == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(0xFF1D2E3C);
					switch (v.getId()) {
						case R.id.textViewLicenseStatus:
							// Is nothing here for now.
							break;
						case R.id.textViewBuyLicense:
							// Outside the paid edition, the buy row opens the payment-method
							// picker. Inside it, the row offers the Play Store page, and the extra
							// line is shown only when a valid paid license is already held.
							if (!isPaidEdition) {
								showPaymentMethods();
							}
							else {
								AlertDialog.Builder dialog = new AlertDialog.Builder(LicenseDialog.this.activity);
								dialog.setTitle(R.string.buy_the_paid_edition);
								View dialogView = LayoutInflater.from(activity).inflate(R.layout.buy_a_license, null);
								TextView textViewBuy3 = (TextView)dialogView.findViewById(R.id.textViewBuy3);
								if (licenseState == LicenseState.PaidLicenseValid) {
									textViewBuy3.setVisibility(View.VISIBLE);
								}
								else {
									textViewBuy3.setVisibility(View.GONE);
								}
								dialog.setView(dialogView);
								dialog.setPositiveButton(R.string.go_to_play_store, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(String.format("market://details?id=%s", "com.example.backbutton2")));
										try {
											activity.startActivity(intent);
										}
										catch (Exception e) {
											Toast.makeText(activity, R.string.cannot_start_google_play_store, Toast.LENGTH_LONG).show();
										}
										// Reports event 1 after trying to open the store, even
										// when the launch failed; cancel and back report event 0.
										reportEvent(1);
									}
								});
								dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										reportEvent(0);
									}
								});
								dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										// Reports only on the release of the back key. Returning
										// false lets the dialog still close as usual.
										if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
											reportEvent(0);
										}
										return false;
									}
								});
								dialog.create().show();
							}
							break;
						case R.id.textViewEnterLicense:
							AlertDialog.Builder dialog = new AlertDialog.Builder(LicenseDialog.this.activity);
							dialog.setTitle(R.string.enter_a_license);
							final View dialogView = LayoutInflater.from(activity).inflate(R.layout.enter_license, null);
							final EditText editText = (EditText)dialogView.findViewById(R.id.editText);
							final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							dialog.setView(dialogView);
							dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Editable e = editText.getText();
									if (e == null) {
										return;
									}
									// The input is uppercased and trimmed, so " ab-12 " is
									// submitted as "AB-12". Blank input submits nothing, and an
									// empty status string shows no result dialog.
									String encodedString = e.toString().toUpperCase().trim();
									if (encodedString.length() > 0) {
										LicenseChecker licenseChecker = licenseManager.activateLicense(encodedString, true);
										encodedString = licenseChecker.getStatus().toString();
										if (encodedString.length() > 0) {
											DialogUtils.showDialog(activity, null, encodedString, null, resources.getString(R.string.close));
										}
									}
									// The keyboard is hidden whether or not anything was
									// submitted.
									imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
								}
							});
							dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
								}
							});
							final AlertDialog alert = dialog.create();
							alert.show();
							// Set after show so that alert has a window whose soft-input mode can
							// be changed when the field gains focus.
							editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								public void onFocusChange(View v, boolean hasFocus) {
									if (hasFocus) { // Request virtual keyboard shown.
										alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
									}
								}
							});
							break;
					}
				}
				return false;
			}
		};
		statusView.setOnTouchListener(listener);
		buyLicenseView.setOnTouchListener(listener);
		enterLicenseView.setOnTouchListener(listener);
		dialogBuilder.setView(v);
		// Close removes the status listener and clears instance. Cancel only clears instance, so
		// the preference listener stays registered until dispose.
		dialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				licenseManager.removeListener(LicenseDialog.this);
				instance = null;
			}
		});
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				instance = null;
			}
		});
		dialogBuilder.create();
		// Registers first and then applies any status already known, so the summary does not wait
		// for the next change.
		licenseManager.addListener(this);
		ActionItem ai = licenseManager.getLicenseStatus();
		if (ai != null) {
			onStatusChanged(ai);
		}
	}

	/**
	 * Removes both listeners and clears instance; it does nothing when no dialog exists.
	 */
	public static void dispose() {
		if (instance != null) {
			instance.licenseManager.removeListener(instance);
			instance.prefs.unregisterOnSharedPreferenceChangeListener(instance.prefsListener);
			instance = null;
		}
	}

	/**
	 * Skips the call while an earlier request is still running. It reuses the shared
	 * DeviceIdFetcher and asks it to fetch again, or creates one, and subscribes so that
	 * onDeviceId can fill requestToken and source.
	 */
	private void reportEvent(final int nEventID) {
		if (isRequestRunning) {
			return;
		}
		isRequestRunning = true;
		try {
			deviceIdFetcher = DeviceIdFetcher.getInstance();
			if (deviceIdFetcher == null) {
				deviceIdFetcher = new DeviceIdFetcher(activity);
			}
			else {
				deviceIdFetcher.fetch();
			}
			// requestToken and source used in the URL come from onDeviceId.
			deviceIdFetcher.addListener(this);
			new Thread(new Runnable() {
				public void run() {
					// The request is sent only when NetworkWaiter reports a connection. The locale
					// string is empty when the configuration has no locale.
					if ((new NetworkWaiter(activity)).isConnected()) {
						Locale l = activity.getResources().getConfiguration().locale;
						String s = l == null ? "" : l.toString();
						try {
							int alt = licenseManager.isAlternate() ? 1 : 0;
							// Parameters: a is the event number, b the locale, c the request
							// token, d the ordinal of the device-id source, and e is 1 in
							// alternate mode and 0 otherwise.
							HttpURLConnection conn = (HttpURLConnection)(new URL(String.format("%s?a=%s&b=%s&c=%s&d=%s&e=%s", licenseManager.getStatusUrl(),
								nEventID, s, requestToken, source.ordinal(), alt)).openConnection());
							conn.setAllowUserInteraction(false);
							conn.setRequestMethod("GET");
							conn.setConnectTimeout(5000);
							conn.setReadTimeout(5000);
							conn.connect();
							// Reading the response code completes the GET; the body is never read,
							// and any failure is swallowed.
							conn.getResponseCode();
							conn.disconnect();
						}
						catch (Exception e) {
						}
					}
					// Cleared on the worker thread after the attempt, whether or not it was sent,
					// so the next event can go out.
					isRequestRunning = false;
				}
			}).start();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Does nothing while a dialog already exists or when no activity is given.
	 */
	public static void show(Activity activity) {
		if ((instance == null) && (activity != null)) {
			instance = new LicenseDialog(activity);
			instance.dialogBuilder.show();
		}
	}

	/**
	 * Shown only in the PaidLicenseInvalid case; every status update hides it first.
	 */
	private Button renewButton;

	/**
	 * Enabled text uses the captured activeColor and disabled text uses the fixed grey. For the
	 * start-trial text it also toggles the touchable trialLayout and colors the summary light grey
	 * when enabled, or the same disabled grey otherwise.
	 */
	private void applyTextState(TextView textView, boolean enabled) {
		int color = enabled ? activeColor : disabledColor;
		textView.setTextColor(color);
		textView.setEnabled(enabled);
		if (textView == startTrialView) {
			trialLayout.setEnabled(enabled);
			color = enabled ? 0xFFAAAAAA : color;
			startTrialSummaryView.setTextColor(color); 
		}
	}

	private void setTrialViewsEnabled(boolean enabled) {
		applyTextState(startTrialView, enabled);
		applyTextState(buyLicenseView, enabled);
		applyTextState(enterLicenseView, enabled);
	}

	/**
	 * Queries launcher activities in the com.android.vending package and returns true when at
	 * least one resolves.
	 */
	public static boolean isPlayStoreAvailable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent("android.intent.action.MAIN", null)
			.addCategory("android.intent.category.LAUNCHER");
		intent.setPackage("com.android.vending");
		java.util.List<ResolveInfo> list = packageManager.queryIntentActivities (intent, 0);
		return (list != null) && !(list.size() == 0);
	}

	/**
	 * Reports only whether the process could be started; the process's output and exit code are
	 * never read.
	 */
	public static boolean canExecuteCommand(String command) {
		boolean executedSuccesfully;
		try {
			Runtime.getRuntime().exec(command);
			executedSuccesfully = true;
		}
		catch (Exception e) {
			executedSuccesfully = false;
		}
		return executedSuccesfully;
	}

	/**
	 * Expects a string with three parts separated by "-", starting with the year, and drops a
	 * leading zero from month and day, so "03" becomes "3" while "10" is kept. In a non-Chinese
	 * locale, month 3 indexes short month 3-1=2, giving "Mar 7, <year>" for day "07". Chinese
	 * locales join the three numbers with the fixed characters in the format string.
	 */
	private String formatExpiryDate(String date) {
		Configuration config = activity.getResources().getConfiguration();
		Locale currentLocale = config.locale;
		boolean isChinese = (currentLocale == null) ? false : currentLocale.getLanguage().compareToIgnoreCase("zh") == 0;
		String[] dateFragments = date.split("-");
		if (dateFragments[1].charAt(0) == '0') {
			dateFragments[1] = dateFragments[1].substring(1, 2);
		}
		if (dateFragments[2].charAt(0) == '0') {
			dateFragments[2] = dateFragments[2].substring(1, 2);
		}
		return isChinese ?
			String.format("%s\u5E74%s\u6708%s\u65E5", dateFragments[0], dateFragments[1], dateFragments[2]) :
			String.format("%s %s, %s", new DateFormatSymbols().getShortMonths()[Integer.valueOf(dateFragments[1])-1], dateFragments[2], dateFragments[0]);
	}

	/**
	 * Returns true if the Superuser package file exists. Otherwise it returns true when any of the
	 * three "which su" commands can be launched.
	 */
	public static boolean isDeviceRooted() {
		try {
			if ((new File("/system/app/Superuser.apk")).exists()) {
				return true;
			}
		}
		catch (Exception e) {
		}
		return canExecuteCommand("/system/xbin/which su") || canExecuteCommand("/system/bin/which su") || canExecuteCommand("which su");
	}

	/**
	 * True only when the recorded installer of the app package is com.android.vending; a null
	 * installer gives false.
	 */
	public static boolean isInstalledFromPlayStore(Context context){
		String installer = context.getPackageManager().getInstallerPackageName(SettingsActivity.packageName);
		return installer != null && installer.equals("com.android.vending");
	}

	/**
	 * Hides the note for Chinese locales. Each payment image shades on press, restores on cancel,
	 * and on release closes the picker and opens its payment activity. The handlers return true,
	 * so the images get no click events of their own. Server info is refreshed after the dialog is
	 * shown.
	 */
	private void showPaymentMethods() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(R.string.buy_a_license);
		View dialogView = LayoutInflater.from(activity).inflate(R.layout.select_payment_methods, null);
		dialog.setView(dialogView);
		final ImageView alipayButton = (ImageView)dialogView.findViewById(R.id.imageViewAlipay);
		final ImageView payPalButton = (ImageView)dialogView.findViewById(R.id.imageViewPayPal);
		if (licenseManager != null) {
			final String language = licenseManager.getLocaleCode(false).toLowerCase();
			if (language.contains("zh")) {
				TextView textViewNote = (TextView)dialogView.findViewById(R.id.textViewNote);
				textViewNote.setVisibility(View.GONE);
			}
		}
		dialog.setNegativeButton(R.string.cancel, null);
		final AlertDialog alert = dialog.create();
		alipayButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					alipayButton.setBackgroundColor(0xFFDDDDDD);
				}
				else if (action == MotionEvent.ACTION_UP) {
					alert.cancel();
					activity.startActivity(new Intent(activity, PaymentActivity.class));
				}
				else if (action == MotionEvent.ACTION_CANCEL) {
					alipayButton.setBackgroundColor(0xFFEEEEEE);
				}
				return true;
			}
		});
		payPalButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					payPalButton.setBackgroundColor(0xFFDDDDDD);
				}
				else if (action == MotionEvent.ACTION_UP) {
					alert.cancel();
					activity.startActivity(new Intent(activity, PayPalActivity.class));
				}
				else if (action == MotionEvent.ACTION_CANCEL) {
					payPalButton.setBackgroundColor(0xFFEEEEEE);
				}
				return true;
			}
		});
		alert.show();
		licenseManager.refreshServerInfo();
	}

	/**
	 * The stored flag "i", or an install from the Play Store, marks the paid edition, and the buy
	 * row then offers the paid edition. Otherwise the row offers a license and is disabled. A
	 * failing preference read counts as false. The view update is posted to the UI thread because
	 * the preference listener can run from the constructor or from a change callback.
	 */
	private void refreshStartTrialState() {
		boolean state = false;
		try {
			state = prefs.getBoolean("i", false);
		}
		catch (Exception e) {
		}
		final int i;
		if (!state && !isInstalledFromPlayStore(activity)) {
			isPaidEdition = false;
			i = R.string.buy_a_license;
		}
		else {
			isPaidEdition = true;
			i = R.string.buy_the_paid_edition;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				buyLicenseView.setText(i);
				applyTextState(buyLicenseView, isPaidEdition);
			}
		});
	}

	/**
	 * Unsubscribes after the first result, so each reportEvent registration takes exactly one
	 * token.
	 */
	@Override
	public void onDeviceId(String requestToken, DeviceIdResult source) {
		this.requestToken = requestToken;
		this.source = source;
		deviceIdFetcher.removeListener(this);
	}

	/**
	 * licenseState changes immediately on the caller's thread, while the views are updated on the
	 * UI thread. The first run captures the layout's own text colors before any of them are
	 * changed.
	 */
	@Override
	public void onStatusChanged(final ActionItem ai) {
		licenseState = ai.type;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (isFirstUpdate) {
					activeColor = statusView.getCurrentTextColor();
					defaultColor = statusSummaryView.getCurrentTextColor();
					isFirstUpdate = false;
				}
				String s = "";
				int color = defaultColor;
				renewButton.setVisibility(View.GONE);
				// Checking and GetLicense disable all three rows. NoLicense enables them all and
				// shows the error color.
				if (ai.type == LicenseState.Checking) {
					s = resources.getString(R.string.checking);
					setTrialViewsEnabled(false);
				}
				else if (ai.type == LicenseState.NoLicense) {
					color = errorColor;
					s = resources.getString(R.string.no_license);
					setTrialViewsEnabled(true);
				}
				else if ((ai.type == LicenseState.TrialLicenseValid) || (ai.type == LicenseState.TrialLicenseInvalid) ||
					(ai.type == LicenseState.TrialLicenseUnknown)) {
					startTrialView.setTextColor(0xFF444444);
					applyTextState(startTrialView, false);
					applyTextState(buyLicenseView, true);
					applyTextState(enterLicenseView, true);
					s = resources.getString(R.string.trial_license);
					if (ai.type == LicenseState.TrialLicenseValid) {
						color = validColor;
						s += String.format(resources.getString(R.string.will_expire_on), formatExpiryDate(ai.label));
					}
					else {
						color = errorColor;
						if (ai.type == LicenseState.TrialLicenseInvalid) {
							s += String.format(resources.getString(R.string.already_expired_on), formatExpiryDate(ai.label));
						}
						else {
							s += resources.getString(R.string.failed_to_validate);
							// A non-empty label is put on its own line after the failure text.
							s += (ai.label.length() > 0 ? "\n" : "") + ai.label;
							applyTextState(startTrialView, true);
						}
					}
				}
				else if (ai.type == LicenseState.PaidLicenseValid) {
					// An empty key shows a plain "licensed" text and disables copying. A key is
					// shown with a copy hint, and the buy row stays enabled only in the paid
					// edition.
					licenseKey = ai.label;
					if (licenseKey.length() == 0) {
						s = resources.getString(R.string.licensed);
						canCopyLicense = false;
						applyTextState(buyLicenseView, true);
					}
					else {
						s = resources.getString(R.string.license) + "  " + licenseKey;
						s += resources.getString(R.string.click_to_copy_to_clipboard);
						canCopyLicense = true;
						if (isPaidEdition) {
							applyTextState(buyLicenseView, true);
						}
						else {
							applyTextState(buyLicenseView, false);
						}
					}
					applyTextState(startTrialView, false);
					applyTextState(enterLicenseView, false);
				}
				else if (ai.type == LicenseState.PaidLicenseInvalid) {
					// The label carries the key on its first line and is shown whole as the
					// summary.
					String[] a = ai.label.split("\n");
					licenseKey = a[0];
					s = ai.label;
					color = errorColor;
					renewButton.setVisibility(View.VISIBLE);
					applyTextState(startTrialView, false);
					applyTextState(buyLicenseView, true);
					applyTextState(enterLicenseView, true);
				}
				else if (ai.type == LicenseState.GetLicense) {
					s = resources.getString(R.string.retrieving_the_license);
					if (ai.label.length() > 0) {
						color = errorColor;
						s += " " + ai.label;
					}
					setTrialViewsEnabled(false);
				}
				// A state matched by no branch leaves the summary empty in defaultColor.
				statusSummaryView.setTextColor(color);
				statusSummaryView.setText(s);
			}
		});
	}
}
