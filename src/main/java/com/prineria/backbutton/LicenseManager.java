/*
 * Runs the app's licensing: it keeps one current license state, saves it in shared preferences,
 * and checks trial and paid licenses against remote endpoints on background threads. The
 * constructor wires up the helpers. A later call to restoreTrialState reads the saved state and
 * then starts a trial, re-verifies the stored activation code or opens billing. Each server
 * request first fills deviceId through the DeviceIdFetcher listener callback, sends its values as
 * GET parameters, reads at most 300 bytes and treats a leading "!" as an error code. Results pass
 * through activateLicense and setStatus, which save the state and notify StatusListeners. The
 * in-progress flags, cancelled, deviceId and lastStatus are shared between the caller's thread and
 * these worker threads, and BillingHelper reports back through onConnected and
 * handlePurchaseResult.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Acts as a process-wide instance: the constructor publishes itself in instance, and it serves
 * both as the device-id listener and as the billing purchase listener.
 */
public class LicenseManager implements DeviceIdFetcher.DeviceIdListener, BillingHelper.PurchaseListener {
    /**
     * Holds the most recently constructed manager; getInstance and isFlagSet read it, and
     * isFlagSet reports true while it is still null.
     */
    private static LicenseManager instance;

    /**
     * Created near the end of the constructor; buildFlags reads its stop and secondary counts, so
     * buildFlags must not run before construction finishes.
     */
    public SideBarSettings sideBar;

    private Activity activity;
    private Context context;
    private SharedPreferences prefs;
    private int versionCode;
    /**
     * Set by initUrls; it selects the URL and salt set and is sent as 0 or 1 in every request that
     * carries an encryptString value, and in the status request.
     */
    private boolean alternate;
    private String trialUrl, buyUrl, verifyUrl, checkUrl, purchaseUrl, statusUrl;
    private String trialSalt, validationSalt, deviceSalt, purchaseSalt;
    private DeviceIdFetcher deviceIdFetcher;

    private String deviceId; // used for sending to servers
    private DeviceIdFetcher.DeviceIdResult deviceIdSource; // used for sending to servers
    private int productId;
    private boolean initialized;
    /**
     * Stays null until the first setStatus; onConnected then treats the state as NoLicense and
     * isRestricted as unrestricted.
     */
    private ActionItem licenseStatus = null;
    /**
     * A single object that is overwritten through copyFrom before each server operation; showError
     * passes it back to setStatus, so a failed operation returns the UI to the state it had
     * before.
     */
    private ActionItem lastStatus;
    /**
     * Guarded by its own monitor in addListener, removeListener and setStatus.
     */
    private final ArrayList<StatusListener> statusListeners;
    private NetworkWaiter networkWaiter;
    /**
     * The three in-progress flags stop a second request of the same kind from starting; cancelled
     * is polled by the trial loop, and refreshing blocks overlapping refreshServerInfo runs and
     * holds back setInfoListener delivery.
     */
    private boolean cancelled, trialInProgress, activationInProgress, purchaseInProgress, refreshing;
    /**
     * Assigned in the constructor after restoreTrialState; startTrial uses the first as its
     * network wait limit and multiplies the server's trial period by the second.
     */
    private int trialTimeoutMs, trialPeriodMs;
    private ExpiryTimer expiryTimer;
    private BillingHelper billingHelper;
    /**
     * Set by startPurchase and cleared by handlePurchaseResult; while it is set, onConnected also
     * redeems a purchase when the trial is still valid.
     */
    private boolean buyRequested;

    /**
     * Static so that LicenseError constructors can read it; the constructor assigns it before any
     * LicenseError constant is used.
     */
    static Resources resources;
    /**
     * 0, 1 or 2 as worked out by updateLanguage; openBuyPage sends it both plainly and inside the
     * encryptString value.
     */
    public static int languageCode;

    /**
     * True only while the status is PaidLicenseValid with a nonzero seed value; setStatus clears
     * it for any other state.
     */
    private boolean extraLicensed;
    /**
     * Updated only after a non-empty status reply, so a failed refresh can be retried right away.
     */
    private long lastRefreshTime;
    /**
     * Cleared when a refresh starts and filled from the "-"-separated reply.
     */
    private String serverStatus = "", serverMessage = "";
    private ServerInfoListener listener;

    private BillingHelper.Purchase purchase;

    /**
     * Built lazily on the first decode call and kept for all later calls, together with bitMasks.
     */
    private Hashtable<Character, Integer> decodeTable;
    /**
     * Its decimal digits choose which alphabet positions decode overwrites and with which
     * character codes.
     */
    private int hashSeed = 72565315;
    /**
     * Filled by decode with 1 << i for i from 0 to 7, so bitMasks[j] selects bit j of a byte.
     */
    final int[] bitMasks = new int[8];

    /**
     * Receives the outcome of requestLicenseServer, either on the worker thread or, when a dialog
     * is shown, on the UI thread after it closes.
     */
    interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Called with the two parts of the status reply, from the refresh thread or directly from
     * setInfoListener on the caller's thread.
     */
    interface ServerInfoListener {
        void onServerInfo(String status, String message);
    }

    /**
     * Called from setStatus on whichever thread changes the state, which for most server results
     * is a worker thread, so UI work inside a listener needs its own thread switch.
     */
    interface StatusListener {
        void onStatusChanged(ActionItem item);
    }

    /**
     * Ordinals are saved under preference "a", so reordering or inserting constants changes how
     * saved values are read back.
     */
    public enum LicenseState {
        Checking,
        NoLicense,
        TrialLicenseValid,
        TrialLicenseInvalid,
        TrialLicenseUnknown,
        PaidLicenseValid,
        PaidLicenseInvalid,
        GetLicense;

        private static LicenseState[] VALUES = LicenseState.values();
        /**
         * Any index outside the array, such as -1 or 8, throws inside the try and falls back to
         * NoLicense.
         */
        public static LicenseState fromOrdinal(int value) {
            try {
                return VALUES[value];
            } catch (Exception e) {
                return NoLicense;
            }
        }
    }

    /**
     * Each constant carries a user-facing message; callers build error text by concatenating
     * toString results.
     */
    public enum LicenseError {
        NoError(-1),
        Error(R.string.error_code),
        NoInternetConnection(R.string.no_internet_connection),
        LicenseServerConnectionFailed(R.string.license_server_connection_failed),
        LicenseServerError(R.string.license_server_error),
        NoMoreRenewal(R.string.no_more_renewal),
        NoMoreInstallation(R.string.no_more_installation),
        LicenseNotForThisDevice(R.string.the_license_is_not_for_this_device),
        UnsupportedLicensingVersion(R.string.unsupported_licensing_version),
        CannotDetermineDeviceId(R.string.no_device_id),
        DeviceIdChanged(R.string.device_id_changed),
        TamperDetected(R.string.empty_string);

        private String message;
        /**
         * Runs once for each constant when the enum class is first used, so the static resources
         * must already be set and later language changes do not refresh the messages; -1 yields an
         * empty message.
         */
        LicenseError(int messageId) {
            if (messageId == -1)
                message = "";
            else
                message = resources.getString(messageId);
        }

        public String toString() {
            return message;
        }
    }

    /**
     * Steps run in order: helpers and resources first, then state restore, language, URLs and
     * finally the sidebar settings and the BackButtonHelper finishing step.
     */
    public LicenseManager(Activity activity, Context context, int productCode) {
        // Published first so that static lookups made during the rest of construction already see
        // this manager.
        instance = this;
        this.activity = activity;
        this.context = context;
        productId = productCode;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        BackButtonHelper.init(context);
        RecentApps.initialize(context);
        // An existing shared fetcher is reused and asked to fetch again; otherwise a new one is
        // created from the context.
        deviceIdFetcher = DeviceIdFetcher.getInstance();
        if (deviceIdFetcher == null)
            deviceIdFetcher = new DeviceIdFetcher(context);
        else
            deviceIdFetcher.fetch();
        // Must precede any LicenseError use, because the enum constructors resolve their messages
        // through this field.
        resources = context.getResources();
        // On this first call the method only sets initialized and returns, so it never reaches
        // setStatus or networkWaiter, which are created only below; a later call performs the real
        // restore.
        restoreTrialState();
        updateLanguage();
        initUrls(false);
        // A placeholder that lets copyFrom and showError work before any real status exists.
        lastStatus = new ActionItem(LicenseState.NoLicense, "");
        statusListeners = new ArrayList<>();
        networkWaiter = new NetworkWaiter(context);
        // 2,097,152 ms, about 35 minutes, is how long a non-silent trial waits for a network
        // before it reports TrialLicenseUnknown.
        trialTimeoutMs = 2097152;
        // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        trialPeriodMs = 24 * 60 * 60 * 1000;

        try {
            // The installed package's versionCode is sent with every server request; if the lookup
            // fails, 0 is sent instead.
            PackageInfo pinfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (Exception e) {
            versionCode = 0;
        }
        sideBar = new SideBarSettings(this.context);
        BackButtonHelper.finishInit();
    }

    /**
     * Applies pendingStatus first, which is usually lastStatus so the pre-operation state comes
     * back, and then, only when async is true and the activity is still alive, posts a dialog to
     * the UI thread. Each call in this class passes true. Any exception is swallowed, so a failure
     * to show the dialog still leaves the status restored.
     */
    private void showError(final LicenseError errorCode, final String supportNumber, final String title, boolean async, ActionItem pendingStatus) {
        if (pendingStatus != null)
            setStatus(pendingStatus);
        try {
            if (async) {
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The support text is appended after a space, for example the text
                                // that follows "!-" in a server reply after the NoMoreInstallation
                                // message.
                                String msg = errorCode.toString() + " " + supportNumber;
                                DialogUtils.showDialog(activity, title, msg, "", resources.getString(R.string.close));
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * With a connection, the stored code is checked at once; offline, the saved state is shown as
     * it is and the check runs once a network appears.
     */
    private void verifyStoredLicense(LicenseState existingStatus) {
        if (networkWaiter.isConnected()) {
            checkStoredLicense();
        } else { // no internet connection
            // The offline path uses only the locally stored activation code and LicenseChecker,
            // with no server call.
            String activationCode = prefs.getString("c", "");
            LicenseChecker lc = new LicenseChecker(productId, activationCode, alternate);
            String licenseKey = lc.getFormattedKey();
            // A saved paid-valid state keeps its key text only when the seed value is nonzero; any
            // other state gets the invalid-license and wait-for-internet lines appended.
            if (existingStatus == LicenseState.PaidLicenseValid) {
                if (lc.getSeedValue() == 0)
                    licenseKey = "";
                else
                    extraLicensed = true;
            } else
                licenseKey = String.format("%s\n%s, %s", licenseKey,resources.getString(R.string.invalid_license),resources.getString(R.string.wait_for_internet));
            setStatus(new ActionItem(existingStatus, licenseKey));
            // Waits with no time limit; whatever awaitConnection returns, including after
            // cancelWait from cancelPending, checkStoredLicense runs next.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    networkWaiter.awaitConnection(-1);
                    checkStoredLicense();
                }
            }).start();
        }
    }

    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Reads the "ns" preference that markFlagSet writes; with no instance it reports true.
     */
    public static boolean isFlagSet() {
        return (instance == null ? true : instance.prefs.getBoolean("ns", false));
    }

    /**
     * Sanitizes the model, keeps at most its first 20 characters (a 25-character model loses its
     * last 5), then URL-encodes it; if the charset is rejected, the unencoded text is returned.
     */
    public static String getDeviceModel() {
        String model = BackButtonHelper.sanitize(Build.MODEL);
        model = model.substring(0, Math.min(model.length(), 20));
        try {
            model = URLEncoder.encode(model, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
        }
        return model;
    }

    /**
     * Checks one embedded signature against two one-byte messages with the BC provider.
     * Signature.verify resets the object to its state after initVerify, so the second check covers
     * only the byte 2. Outcomes: both pass gives 2, only the first passes gives 6, only the second
     * passes gives 0, neither passes gives 4, and any exception gives 0. Purchase and trial
     * requests send the value as a parameter.
     */
    public static int verifySignature() {
        int result = 2;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
            PublicKey rsaPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(android.util.Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCeudFyzXwmke6Y3mhTMbGQ0NakDQdj5CfoXgDFno+rLdKZNgkVmUHafWeIrBkgis6+LRQ+0SEvJ4kE7NoUeKwnAbGzSyjQgxZ8fyUxDGv452CvXah1WfgAHyTjpTdQLdKtJlyHGf2MHVia0X2e3xTNZie1IyfhTYwrJWK+qc79DwIDAQAB", android.util.Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA", "BC");
            byte[] sig = android.util.Base64.decode("Kh+4PLo5MJYId9oeMjDSGiGl8TMwHWr/Ay/xFsOrVNFjdTBknYNtLPbX0TkAr/t5oxwVJ7aXRw2UFLWRdTIE61IIP875jHs3JeQcjbTAXTGwZptb3jLu+ClsuZQ66O+ZtcAif2YG0FT/vdgZqxoP4WHVWWyZ8lyY1V9dIFblRT0=", android.util.Base64.DEFAULT);
            signature.initVerify(rsaPublicKey);
            signature.update(new byte[] { (byte)1 });
            if (!signature.verify(sig))
                result = 0;
            signature.update(new byte[] { (byte)2 });
            if (!signature.verify(sig))
                result += 4;
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * Uses commit rather than apply, so a read that follows at once, such as the isFlagSet test in
     * checkStoredLicense, already sees true.
     */
    private void markFlagSet() {
        prefs.edit().putBoolean("ns", true).commit();
    }

    /**
     * Re-derives the license state from the stored activation code and publishes it, sending the
     * server request that the code's status calls for.
     */
    private void checkStoredLicense() {
        LicenseState licenseState;
        String activationCode = prefs.getString("c", "");
        LicenseChecker lc = new LicenseChecker(productId, activationCode, alternate);
        String licenseKey = lc.getFormattedKey();
        String moreInfo = "";
        // An empty stored code means no license, and no server call is made.
        if (activationCode.length() == 0)
            licenseState = LicenseState.NoLicense;
        else if (lc.getStatus() == LicenseChecker.LicenseStatus.Valid) {
            licenseState = LicenseState.PaidLicenseValid;
            // A zero seed value hides the key text, and only a nonzero seed marks the extra
            // license.
            if (lc.getSeedValue() == 0)
                licenseKey = "";
            else
                extraLicensed = true;
            setStatus(new ActionItem(licenseState, licenseKey));
            // Only the first successful check after the flag is cleared asks the server to confirm
            // the device, and only for a nonzero seed.
            if (!isFlagSet()) {
                markFlagSet();
                if (lc.getSeedValue() != 0)
                    checkDeviceRequest(lc, resources.getString(R.string.retrieving_the_license), false);
            }
            return;
        } else {
            licenseState = LicenseState.PaidLicenseInvalid;
            // The stored text is a bare key without activation: activateLicense with notify saves
            // its formatted form and asks the server for a device activation through
            // checkDeviceRequest.
            if (lc.getStatus() == LicenseChecker.LicenseStatus.NoActivationCode)
                activateLicense(licenseKey, true);
            else {
                // A zero-seed code that does not validate clears the key text and opens billing so
                // that a store purchase can replace it.
                if (lc.getSeedValue() == 0) {
                    licenseKey = "";
                    licenseState = LicenseState.PaidLicenseInvalid;
                    openBilling();
                } else
                    moreInfo = "\n" + lc.getStatus().toString();
            }
        }
        setStatus(new ActionItem(licenseState, licenseKey + moreInfo));
    }

    /**
     * zh with country CN gives 1, any other zh gives 2, and everything else gives 0; a null locale
     * throws inside the try, and the catch also sets 0.
     */
    private void updateLanguage() {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            languageCode = 0;
        }
        try {
            if (locale.getLanguage().compareToIgnoreCase("zh") == 0) {
                if (locale.getCountry().compareToIgnoreCase("cn") == 0)
                    languageCode = 1;
                else
                    languageCode = 2;
            } else
                languageCode = 0;
        } catch (Exception e) {
            languageCode = 0;
        }
    }

    /**
     * Returns String.hashCode of the device's ANDROID_ID; a null result or a lookup failure hashes
     * the empty string instead. Requests send it as their hash parameter.
     */
    private int getAndroidIdHash() {
        String persistentAndroidId = "";
        try {
            persistentAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (persistentAndroidId == null) {
                persistentAndroidId = "";
            }
        } catch (Exception e) {
        }
        return persistentAndroidId.hashCode();
    }

    /**
     * Packs state into a bit set: 1 accessibility service connected, 2 device admin active, 4
     * sidebar hidden, 8 sidebar location "2", 16 recognizable directions "0", 32 stops present, 64
     * secondary items present, 128 recents enabled. For example, a connected service with recents
     * enabled gives 1 + 128 = 129.
     */
    private int buildFlags() {
        int f = (AccessibilityActionService.connected ? 1 : 0);
        if (BackButtonHelper.isAdminActive(context))
            f += 2;
        if (prefs.getBoolean("SideBarHidden", false))
            f += 4;
        if (prefs.getString("SideBarLocation", "1").equals("2"))
            f += 8;
        if (prefs.getString("RecognizableDirections", "1").equals("0"))
            f += 16;
        if (sideBar.getStopCount() > 0)
            f += 32;
        if (sideBar.getSecondaryCount() > 0)
            f += 64;
        if (RecentApps.isRecentsEnabled())
            f += 128;

        return f;
    }

    /**
     * Parses the code with LicenseChecker and acts on its status. Valid and
     * LicenseNotForThisDevice codes are saved and published; a NoActivationCode key is saved and,
     * with notify, sent to the server. Any other status changes neither preferences nor status.
     * The checker is returned so that callers can inspect the outcome.
     */
    public LicenseChecker activateLicense(String activationCode, boolean notify) {
        LicenseState licenseState;
        String licenseKey;
        String moreInfo = "";
        LicenseChecker lc = new LicenseChecker(productId, activationCode, alternate);
        LicenseChecker.LicenseStatus status = lc.getStatus();
        if (status == LicenseChecker.LicenseStatus.Valid || status == LicenseChecker.LicenseStatus.LicenseNotForThisDevice) {
            // Cancels any running trial or network wait before the new paid state is stored, so
            // that a trial result cannot overwrite it afterwards.
            cancelPending();
            prefs.edit().putString("c", activationCode).commit();
            // A valid code shows its formatted key only when the seed value is nonzero and sets
            // extraLicensed in that case; a zero seed shows an empty key.
            if (status == LicenseChecker.LicenseStatus.Valid) {
                licenseState = LicenseState.PaidLicenseValid;
                if (lc.getSeedValue() == 0)
                    licenseKey = "";
                else {
                    licenseKey = lc.getFormattedKey();
                    extraLicensed = true;
                }
            } else {
                // A code for another device is still saved, but it is published as invalid with
                // the checker's status text under the key.
                licenseState = LicenseState.PaidLicenseInvalid;
                licenseKey = lc.getFormattedKey();
                moreInfo = "\n" + lc.getStatus().toString();
            }
            setStatus(new ActionItem(licenseState, licenseKey + moreInfo));
        } else if (status == LicenseChecker.LicenseStatus.NoActivationCode) {
            // Saved even before the server confirms it, so checkStoredLicense finds it again on
            // the next start.
            prefs.edit().putString("c", activationCode).commit();
            if (notify)
                checkDeviceRequest(lc, resources.getString(R.string.enter_a_license), false);
        }
        return lc;
    }

    /**
     * Turns a string from the custom 64-character alphabet back into bytes, 5 bits per character;
     * null input gives null.
     */
    public String decode(String code) {
        if (code == null)
            return null;
        // The table and bitMasks are built once, on the first call.
        if (decodeTable == null)
        {
            decodeTable = new Hashtable<Character, Integer>();
            String alphabetStr = "uzb#q2h<fU|B_>oKwn'[~Me&-rHF}X7?sGpS0]9V^%{Jd(:tx8Qm!1Wj`ka@;Z=g";
            // The absolute seed's decimal digits are read in pairs: digits 0–1 minus 36, taken as
            // an absolute value, give a position, and digits 2–3 give the character code written
            // there, with related codes in the following positions; digits 4–7 do the same for a
            // second run.
            String hashStr = String.valueOf(Math.abs(hashSeed));
            char[] alphabetChars = alphabetStr.toCharArray();
            int p1 = Math.abs(Integer.valueOf(hashStr.substring(0, 2))-36);
            int p2 = Integer.valueOf(hashStr.substring(2, 4));
            if (p1+1 < alphabetStr.length()) {
                alphabetChars[p1] = (char) p2;
                alphabetChars[p1+1] = (char) (p2 + 1);
                alphabetChars[p1+2] = (char) (p2 + 3);
            }
            p1 = Math.abs(Integer.valueOf(hashStr.substring(4, 6))-36);
            p2 = Integer.valueOf(hashStr.substring(6, 8));
            if (p1+1 < alphabetStr.length()) {
                alphabetChars[p1] = (char) p2;
                alphabetChars[p1+1] = (char) (p2 + 1);
                alphabetChars[p1+2] = (char) (p2 + 2);
            }
            // Maps each character to its index; if a character appears twice, the later index
            // wins.
            for (int i = 0; i < alphabetChars.length; ++i)
                decodeTable.put(alphabetChars[i], i);
            for (int i = 0; i <= 7; ++i)
                bitMasks[i] = 1 << i;
        }

        // Rounds the bit count down to whole bytes: 8 characters give 40 bits and 5 bytes, while
        // 10 characters give 50 bits, cut to 48 bits and 6 bytes, so the last 2 bits are dropped.
        int stringPower = (code.length() * 5 / 8) * 8;
        BitSet bs = new BitSet(stringPower);
        int byteCount = (int)(Math.ceil(stringPower / 8.0));
        byte[] bytes = new byte[byteCount];
        for (int i = 0; i < code.length(); ++i) {
            char ch = code.charAt(i);
            Integer it = decodeTable.get(ch);
            // Any character outside the table stops decoding, is stored in BackButtonHelper.ch and
            // gives null.
            if (it == null) {
                BackButtonHelper.ch = ch;
                return null;
            } else {
                int b = (int)it;
                // Each 5-bit value is stored highest bit first at positions i*5 to i*5+4; for
                // example, index 19 (binary 10011) sets i*5, i*5+3 and i*5+4.
                for (int j = 0; j <= 4; ++j)
                    if ((bitMasks[4-j] & b) > 0)
                        bs.set(i*5 + j);
            }
        }

        // Bytes are assembled low bit first, so bit p = i*8+j adds 1 << j; adding 128 for j = 7
        // wraps the byte to a negative value that has the same bit pattern.
        for (int i = 0; i < byteCount; ++i) {
            bytes[i] = 0;
            for (int j = 0; j <= 7; ++j) {
                int p = i*8 + j;
                if (p > stringPower-1) continue;
                if (bs.get(p))
                    bytes[i] += bitMasks[j];
            }
        }

        // The bytes are read with the platform's default charset.
        return (new String(bytes));
    }

    /**
     * Compact form removes underscores and keeps 4 characters ("en_US" gives "enUS"); the long
     * form keeps up to 5 ("en_US_POSIX" gives "en_US"); a null locale gives "xxxx".
     */
    public String getLocaleCode(boolean compact) {
        Locale locale = context.getResources().getConfiguration().locale;
        String code;
        if (locale == null)
            code = "xxxx";
        else {
            code = locale.toString();
            if (compact) {
                code = code.replace("_", "");
                if (code.length() > 4)
                    code = code.substring(0, 4);
            } else {
                if (code.length() > 5)
                    code = code.substring(0, 5);
                if (!code.contains("_"))
                    code = code.substring(0, 4);
            }
        }
        return code;
    }
    /**
     * Reconciles the billing service's purchases with the current state; openBilling and
     * startPurchase also call it directly. Nothing happens while a purchase is being processed.
     */
    @Override
    public void onConnected() {
        if (!purchaseInProgress) {
            // Only the first returned purchase is sent to the server.
            ArrayList<BillingHelper.Purchase> purchases = billingHelper.queryPurchases();
            LicenseState licenseState = (licenseStatus == null ? LicenseState.NoLicense : licenseStatus.type);
            if (purchases.size() > 0) {
                // A purchase is redeemed when no paid license is valid: for no license, an expired
                // or unknown trial, an invalid paid license, or a valid trial after the user
                // pressed buy.
                if (licenseState == LicenseState.NoLicense || (licenseState == LicenseState.TrialLicenseValid && buyRequested) || licenseState == LicenseState.TrialLicenseInvalid || licenseState == LicenseState.TrialLicenseUnknown || licenseState == LicenseState.PaidLicenseInvalid) {
                    handlePurchaseResult(purchases.get(0), 0, null);
                }
            } else if (licenseState == LicenseState.NoLicense || (!isFlagSet() && (licenseState == LicenseState.TrialLicenseValid || licenseState == LicenseState.TrialLicenseInvalid || licenseState == LicenseState.TrialLicenseUnknown)))
                startTrial(true, licenseState);
            // After the billing check, a feedback email that SettingsActivity was holding back
            // resumes if that activity is open.
            if (SettingsActivity.instance != null)
                SettingsActivity.instance.resumePendingFeedbackEmail();
        }
    }

    /**
     * Moves the dialogs and context to the new activity, re-reads the language and registers the
     * network monitor with it; stopNetworkMonitor is the matching unregister.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        context = activity;
        updateLanguage();
        networkWaiter.register(context);
    }

    /**
     * Asks the verify endpoint for this device's license on a worker thread and reports success to
     * callback. isRenewal 1 becomes mode 0 when a valid paid license is already shown. Calls made
     * while an activation is running are ignored.
     */
    public void requestLicenseServer(final Activity activity, final ResultCallback callback, final int isRenewal) {
        if (!activationInProgress) {
            // Stops any trial or network wait first, so their status updates do not mix with this
            // request.
            cancelPending();
            activationInProgress = true;
            new Thread(new Runnable() {
                public void run() {
                    final int mode = (isRenewal == 1 && licenseStatus.type == LicenseState.PaidLicenseValid ? 0 : isRenewal);
                    String error = "";
                    String response = "";
                    // deviceId is cleared first, so an empty value afterwards means no id arrived.
                    deviceId = "";
                    deviceIdFetcher.fetch();
                    deviceIdFetcher.addListener(LicenseManager.this);
                    boolean failed = false;
                    URL url = null;
                    // The loop decrements before each attempt, so there are at most two requests,
                    // 5.5 seconds apart.
                    int retries = 2;

                    try {
                        // addListener is expected to call onDeviceId before it
                        // returns. deviceId is read right away, so a result delivered later is not
                        // used.
                        if (deviceId.length() == 0) {
                            error = LicenseError.Error.toString() + LicenseError.CannotDetermineDeviceId.toString();
                            throw new Exception();
                        }

                        if (!networkWaiter.isConnected()) {
                            error = LicenseError.NoInternetConnection.toString();
                            throw new Exception();
                        }

                        // Parameter a carries encryptString of the salted concatenation of the
                        // values sent plainly after it; the order inside the format must match the
                        // order the endpoint expects.
                        int fullVersionHash = getAndroidIdHash();
                        String urlString = String.format("%s?a=%s&b=%s&c=%s&d=%s&e=%s&f=%s&g=%s",
                                verifyUrl,
                                BackButtonHelper.encryptString(String.format("%s" + "%s" + "%s" + "%s" + "%s" + "%s" + "%s", productId, deviceSalt, deviceId, fullVersionHash, versionCode, (alternate ? 1 : 0), mode)),
                                deviceId,
                                fullVersionHash, productId, versionCode, (alternate ? 1 : 0), mode);

                        url = new URL(urlString);
                    } catch (Exception e) {
                        failed = true;
                    }

                    while (!failed) {
                        --retries;
                        error = "";
                        try {
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setAllowUserInteraction(false);
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(15000);
                            connection.connect();
                            int responseCode = connection.getResponseCode();
                            if (responseCode == 200) {
                                byte[] buffer = new byte[300];
                                InputStream ins = connection.getInputStream();
                                int size = ins.read(buffer);
                                if (size == -1) {
                                    error = LicenseError.LicenseServerError.toString();
                                } else
                                    response = new String(buffer, 0, size);
                                ins.close();
                            } else
                                error = LicenseError.LicenseServerConnectionFailed.toString();
                            connection.disconnect();
                            // Only the first attempt retries, after a transport or empty-body
                            // error or a reply of "!5"; the second attempt always ends the loop.
                            if ((error.length() > 0 || response.equals("!5")) && retries > 0) {
                                BackButtonHelper.sleep(5500);
                                continue;
                            }
                            break;
                        } catch (Exception e) {
                            // An exception ends the loop at once with no further retry.
                            failed = true;
                        }
                    }

                    // a failed request always reports an error
                    if (failed && error.length() == 0)
                        error = LicenseError.LicenseServerConnectionFailed.toString();
                    boolean success;
                    if (error.length() > 0)
                        success = false;
                    else {
                        // A "!" reply carries a code: "2" means unsupported version, "5" means no
                        // license record, and anything else is shown after the generic error text,
                        // so "!7" shows that text followed by 7.
                        if (response.startsWith("!")) {
                            response = response.substring(1);
                            success = false;
                            if (response.equals("2"))
                                error = LicenseError.UnsupportedLicensingVersion.toString();
                            else if (response.equals("5"))
                                error = resources.getString(R.string.no_license_record_found);
                            else
                                error = resources.getString(R.string.error_code) + response;
                        } else {
                            // Any other reply is taken as an activation code and judged by
                            // LicenseChecker.
                            final LicenseChecker lc = new LicenseChecker(productId, response, alternate);
                            if (lc.getStatus() == LicenseChecker.LicenseStatus.Valid) {
                                success = true;
                                activateLicense(response, false);
                                error = "";
                            } else if (lc.getStatus() == LicenseChecker.LicenseStatus.NoActivationCode) {
                                success = true;
                                // A bare key counts as success: it is shown in the dialog and also
                                // copied to the clipboard on the UI thread.
                                error = resources.getString(R.string.license_received_successfully) + "\n\n" + lc.getLicenseKey();
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        BackButtonHelper.copyToClipboard(activity, "2", resources.getString(R.string.license_for_app) + lc.getLicenseKey());
                                    };
                                });
                            } else {
                                success = false;
                                error = resources.getString(R.string.license_applied_unsuccessfully) + "\n" + lc.getStatus().toString() + "\n" + response;
                                // A rejected code is still passed to activateLicense, which saves
                                // it when its status is LicenseNotForThisDevice.
                                activateLicense(response, false);
                            }
                        }
                    }
                    // With a message to show, the callback waits until the dialog is closed or
                    // cancelled; it then runs on the UI thread with the success flag captured
                    // here.
                    if (error.length() > 0) {
                        try {
                            final String message = error;
                            final boolean finalSuccess = success;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                    alert.setTitle(R.string.get_purchased_license);
                                    alert.setMessage(message);
                                    alert.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            callback.onResult(finalSuccess);
                                        }
                                    });
                                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            callback.onResult(finalSuccess);
                                        }
                                    });
                                    alert.create();
                                    alert.show();
                                }
                            });
                        } catch (Exception e) {}
                    } else
                        callback.onResult(success);
                    // Cleared once the dialog has been posted, not when it is dismissed, so a new
                    // request can start while the dialog is still open.
                    activationInProgress = false;
                }
            }).start();
        }
    }

    /**
     * Like attachActivity, but it changes only the context, so dialogs keep using the activity set
     * earlier.
     */
    public void attachContext(Context context) {
        this.context = context;
        updateLanguage();
        networkWaiter.register(this.context);
    }

    /**
     * Redeems a store purchase with the purchase endpoint on a worker thread. A null purchase is
     * parsed from an activity result and counts as new. Calls made while a purchase is being
     * processed are ignored.
     */
    public void handlePurchaseResult(BillingHelper.Purchase purchase, int resultCode, Intent data) {
        if (!purchaseInProgress) {
            purchaseInProgress = true;
            final boolean isNew;
            buyRequested = false;
            cancelPending();
            // The current status is saved so that showError can bring it back if redemption fails.
            if (licenseStatus != null)
                lastStatus.copyFrom(licenseStatus);
            this.purchase = purchase;
            if (this.purchase == null) {
                this.purchase = billingHelper.parsePurchase(resultCode, data);
                // An activity result that holds no purchase leaves everything unchanged and clears
                // the guard.
                if (this.purchase == null) {
                    purchaseInProgress = false;
                    return;
                }
                isNew = true;
            } else
                isNew = false;
            new Thread(new Runnable() {
                public void run() {
                    boolean retry = true;
                    LicenseError error;
                    final String title = resources.getString(R.string.get_purchased_license);
                    String response = "";
                    try {
                        // Offline, GetLicense with a connect hint is shown and the thread waits
                        // with no time limit.
                        if (!networkWaiter.isConnected()) {
                            setStatus(new ActionItem(LicenseState.GetLicense, resources.getString(R.string.connect_internet)));
                            networkWaiter.awaitConnection(-1);
                        }

                        deviceId = "";
                        deviceIdFetcher.fetch();
                        deviceIdFetcher.addListener(LicenseManager.this);
                        if (deviceId.length() == 0) {
                            showError(LicenseError.CannotDetermineDeviceId, "", title, true, lastStatus);
                            purchaseInProgress = false;
                            return;
                        }

                        // GetLicense marks redemption in progress; setStatus does not save it, so
                        // a restart restores the earlier state.
                        setStatus(new ActionItem(LicenseState.GetLicense, ""));

                        String localeCode = getLocaleCode(true);
                        String devicemodel = getDeviceModel();
                        // The purchase data and signature go out as given, followed by an
                        // encryptString value of the salted device values and a set of plain
                        // device and app parameters.
                        URL url = new URL(String.format("%s?a=%s&b=%s&c=%s&d=%s&e=%s&g=%s&h=%s&j=%s&l=%s&m=%s&n=%s&o=%s&p=%s&q=%s",
                                purchaseUrl,
                                LicenseManager.this.purchase.purchaseData,
                                LicenseManager.this.purchase.signature,
                                BackButtonHelper.encryptString(String.format("%s" + "%s" + "%s" + "%s" + "%s" + "%s" + "%s" + "%s", purchaseSalt, deviceId, productId, localeCode, Build.VERSION.SDK_INT, (isNew ? 1 : 0), versionCode, (alternate ? 1 : 0))),
                                deviceId, productId, localeCode, Build.VERSION.SDK_INT, (isNew ? 1 : 0), versionCode, (alternate ? 1 : 0), buildFlags(), AppInitializer.getState(), devicemodel, verifySignature()));

                        // Retries every 10 seconds without limit while replies are non-200 or
                        // empty; exceptions such as connection timeouts leave the loop through the
                        // catch instead.
                        do {
                            error = LicenseError.NoError;
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setAllowUserInteraction(false);
                            connection.setRequestMethod("GET");
                            // 150,000 ms, that is 150 seconds, for both connecting and reading.
                            connection.setConnectTimeout(150000);
                            connection.setReadTimeout(150000);
                            connection.connect();
                            int responseCode = connection.getResponseCode();
                            if (responseCode == 200) {
                                byte[] buffer = new byte[300];
                                InputStream ins = connection.getInputStream();
                                int size = ins.read(buffer);
                                if (size == -1)
                                    error = LicenseError.LicenseServerError;
                                else
                                    response = new String(buffer, 0, size);
                                ins.close();
                            } else
                                error = LicenseError.LicenseServerConnectionFailed;
                            connection.disconnect();
                            if (error == LicenseError.NoError)
                                retry = false;
                            else
                                BackButtonHelper.sleep(10000);
                        } while (retry);
                    } catch (Exception e) {
                        error = LicenseError.LicenseServerConnectionFailed;
                    }

                    if (error != LicenseError.NoError) {
                        showError(error, "", title, true, lastStatus);
                        purchaseInProgress = false;
                    } else {
                        // "!-" reports that no installations are left, with the rest of the reply
                        // as support text; "!1" and "!2" start a silent trial from NoLicense;
                        // other codes are shown with the text that follows "!".
                        if (response.charAt(0) == '!') {
                            char ch = response.charAt(1);
                            if (ch == '-')
                                showError(LicenseError.NoMoreInstallation, response.substring(2), title, true, lastStatus);
                            else if (ch == '1' || ch == '2')
                                startTrial(true, LicenseState.NoLicense);
                            else {
                                String temp = response.substring(1);
                                showError(LicenseError.Error, temp, title, true, lastStatus);
                            }
                        } else {
                            // A plain reply is an activation code; if it is not valid, lastStatus
                            // comes back along with a server error.
                            LicenseChecker lc = activateLicense(response, false);
                            if (lc.getStatus() != LicenseChecker.LicenseStatus.Valid)
                                showError(LicenseError.LicenseServerError, "", title, true, lastStatus);
                        }
                        purchaseInProgress = false;
                    }
                }
            }).start();
        }
    }
    /**
     * Publishes a new state: it clears extraLicensed unless the state is paid-valid, saves the
     * ordinal except for the transient Checking and GetLicense, and notifies every listener on the
     * calling thread while holding the list's lock.
     */
    public void setStatus(ActionItem item) {
        licenseStatus = item;
        if (item.type != LicenseState.PaidLicenseValid)
            extraLicensed = false;
        if (item.type != LicenseState.Checking && item.type != LicenseState.GetLicense)
            prefs.edit().putInt("a", item.type.ordinal()).commit();
        synchronized (statusListeners) {
            for (int i = 0; i < statusListeners.size(); ++i)
                statusListeners.get(i).onStatusChanged(item);
        }
    }

    /**
     * Sends one request, with no retry, to the check endpoint to confirm that lc's license belongs
     * to this device. Checking is shown meanwhile, and any failure restores the status saved here
     * through showError. A plain reply is applied with activateLicense.
     */
    public void checkDeviceRequest(final LicenseChecker lc, final String title, final boolean isRenewal) {
        cancelPending();
        if (licenseStatus != null)
            lastStatus.copyFrom(licenseStatus);
        setStatus(new ActionItem(LicenseState.Checking, ""));
        new Thread(new Runnable() {
            public void run() {
                LicenseError error = LicenseError.NoError;
                String response = "";
                deviceId = "";
                deviceIdFetcher.fetch();
                deviceIdFetcher.addListener(LicenseManager.this);
                // A missing device id or a missing connection ends the request before any network
                // call.
                if (deviceId.length() == 0) {
                    showError(LicenseError.CannotDetermineDeviceId, "", title, true, lastStatus);
                    return;
                } else if (!networkWaiter.isConnected()) {
                    showError(LicenseError.NoInternetConnection, "", title, true, lastStatus);
                    return;
                }

                // A new 8-byte nonce from SecureRandom goes out as parameter h, together with a
                // token from buildToken for the same nonce.
                byte[] random = new byte[8];  // 64 bits
                new SecureRandom().nextBytes(random);
                String r = BackButtonHelper.bytesToString(random);
                String token = BackButtonHelper.buildToken(context, r);
                try {
                    URL url = new URL(String.format("%s?a=%s&h=%s&i=%s&b=%s&c=%s&d=%s&e=%s&f=%s&g=%s",
                            checkUrl,
                            BackButtonHelper.encryptString(String.format("%s" + "%s" + "%s" + "%s" + "%s" + "%s" + "%s", productId, deviceSalt, lc.getSeedValue(), deviceId, versionCode, (alternate ? 1 : 0), (isRenewal ? 1 : 0))),
                            r,
                            token,
                            lc.getSeedValue(), productId, deviceId, versionCode, (alternate ? 1 : 0), (isRenewal ? 1 : 0)));

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setAllowUserInteraction(false);
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        byte[] buffer = new byte[300];
                        InputStream ins = connection.getInputStream();
                        int size = ins.read(buffer);
                        ins.close();
                        // A zero-length or end-of-stream read counts as a server error rather than
                        // an empty reply.
                        if (size <= 0)
                            error = LicenseError.LicenseServerError;
                        else
                            response = new String(buffer, 0, size);
                    } else
                        error = LicenseError.LicenseServerConnectionFailed;
                    connection.disconnect();
                } catch (Exception e) {
                    error = LicenseError.LicenseServerConnectionFailed;
                }

                if (error != LicenseError.NoError)
                    showError(error, "", title, true, lastStatus);
                else {
                    // "!-" means no renewals are left, "!x" shows the key as not for this device,
                    // "!2" and "!5" mean an unsupported version, and any other code is shown as an
                    // error.
                    if (response.charAt(0) == '!') {
                        char ch = response.charAt(1);
                        if (ch == '-') {
                            showError(LicenseError.NoMoreRenewal, response.substring(2), title, true, lastStatus);
                        } else if (ch == 'x')
                            setStatus(new ActionItem(LicenseState.PaidLicenseInvalid,
                                    lc.getFormattedKey() + "\n" + LicenseError.LicenseNotForThisDevice.toString()));
                        else {
                            String temp = response.substring(1);
                            if (temp.equals("2") || temp.equals("5"))
                                showError(LicenseError.UnsupportedLicensingVersion, "", title, true, lastStatus);
                            else
                                showError(LicenseError.Error, temp, title, true, lastStatus);
                        }
                    } else
                        activateLicense(response, false);
                }
            }
        }).start();
    }
    /**
     * A new listener receives the current status at once, outside the lock, so it does not miss a
     * state that was set earlier.
     */
    public void addListener(StatusListener listener) {
        if (listener != null) {
            synchronized (statusListeners) {
                statusListeners.add(listener);
            }
            if (licenseStatus != null)
                listener.onStatusChanged(licenseStatus);
        }
    }

    /**
     * The stored info is delivered at once unless a refresh is running; in that case the refresh
     * thread delivers it when it finishes.
     */
    public void setInfoListener(ServerInfoListener listener) {
        this.listener = listener;
        if (!refreshing && listener != null)
            listener.onServerInfo(serverStatus, serverMessage);
    }

    @Override
    public void onDeviceId(String result, DeviceIdFetcher.DeviceIdResult source) {
        // The source is sent as an ordinal in trial and status requests.
        deviceId = result;
        deviceIdSource = source;
        // Only the first result is taken. Later requests register again through addListener.
        deviceIdFetcher.removeListener(this);
    }

    /**
     * Asks the trial endpoint for this device's trial state on a worker thread. Silent mode makes
     * one attempt and shows failures as dialogs that restore lastStatus. Non-silent mode shows
     * errorState, waits for a network and retries up to 10 times, 60 seconds apart, ending in
     * TrialLicenseUnknown.
     */
    public void startTrial(final boolean silent, final LicenseState errorState) {
        // cancelPending stops any earlier trial and clears trialInProgress, so this call always
        // starts a new trial; cancelled is then reset for the new run.
        cancelPending();
        cancelled = false;
        if (!trialInProgress) {
            trialInProgress = true;
            // Committed before the thread starts, so the isFlagSet test inside the thread already
            // sees true.
            markFlagSet();
            final String title = resources.getString(R.string.start_a_trial);
            // The saved trial start date is shown while waiting and is restored when a non-silent
            // attempt fails.
            final String trialStartString = prefs.getString("b", "");
            if (licenseStatus != null)
                lastStatus.copyFrom(licenseStatus);
            new Thread(new Runnable() {
                public void run() {
                    LicenseError error;
                    String response;
                    ActionItem status;
                    if (!networkWaiter.isConnected()) {
                        if (silent) {
                            showError(LicenseError.NoInternetConnection, "", title, true, lastStatus);
                            trialInProgress = false;
                            return;
                        } else {
                            // A network wait that times out switches the state to unknown and then
                            // waits with no limit; a cancelled wait, or cancellation during that
                            // second wait, ends the trial without a result.
                            setStatus(new ActionItem(errorState, trialStartString));
                            NetworkWaiter.ConnectionState waitResult = networkWaiter.awaitConnection(trialTimeoutMs);
                            if (waitResult == NetworkWaiter.ConnectionState.Timeout) {
                                status = new ActionItem(LicenseState.TrialLicenseUnknown, resources.getString(R.string.no_internet_connection));
                                setStatus(status);
                                networkWaiter.awaitConnection(-1);
                                if (cancelled) {
                                    trialInProgress = false;
                                    return;
                                }
                            } else if (waitResult == NetworkWaiter.ConnectionState.Cancelled) {
                                trialInProgress = false;
                                return;
                            }
                        }
                    }

                    setStatus(new ActionItem(LicenseState.Checking, ""));

                    deviceId = "";
                    // Unlike the other requests, this one fetches with a preference flag of true.
                    deviceIdFetcher.fetchPreferring(true);
                    deviceIdFetcher.addListener(LicenseManager.this);

                    if (deviceId.length() == 0) {
                        if (silent)
                            showError(LicenseError.CannotDetermineDeviceId, "", title, true, lastStatus);
                        else
                            setStatus(new ActionItem(LicenseState.TrialLicenseUnknown, resources.getString(R.string.no_device_id)));
                        trialInProgress = false;
                        return;
                    }

                    // The first device id seen is saved under "d". When the flag is not set, the
                    // id is replaced and the old start date is sent as parameter u. Otherwise a
                    // different id stops the trial with DeviceIdChanged.
                    String temp = prefs.getString("d", "");
                    String nextParam = "";
                    if (temp.length() == 0) {
                        prefs.edit().putString("d", deviceId).commit();
                    } else if (!isFlagSet()) {
                        prefs.edit().putString("d", deviceId).commit();
                        nextParam = "&u=" + trialStartString;
                    } else if (!temp.equals(deviceId)) {
                        if (silent)
                            showError(LicenseError.DeviceIdChanged, "", title, true, lastStatus);
                        else
                            setStatus(new ActionItem(LicenseState.TrialLicenseUnknown, resources.getString(R.string.device_id_changed)));
                        trialInProgress = false;
                        return;
                    }
                    byte[] random = new byte[8];  // 64 bits
                    new SecureRandom().nextBytes(random);
                    String r = BackButtonHelper.bytesToString(random);
                    String token = BackButtonHelper.buildToken(context, r);
                    // Allows 10 attempts in non-silent mode; silent mode leaves the loop after the
                    // first.
                    int counter = 10;
                    String localeCode = getLocaleCode(true);
                    String devicemodel = getDeviceModel();
                    int usageValue = SideBar.getGestureCount();
                    // Uses the live gesture count, falling back to the saved "u" preference when
                    // it is 0.
                    int sideLoc = (usageValue == 0 ? prefs.getInt("u", 0) : usageValue);
                    do {
                        // cancelPending from another call stops the loop before its next attempt.
                        if (cancelled) {
                            trialInProgress = false;
                            return;
                        }
                        --counter;
                        response = "";
                        error = LicenseError.NoError;

                        try {
                            // Parameter a is the plain nonce and b is encryptString over the
                            // salted values, which include the nonce; q carries the token built
                            // for the same nonce.
                            URL url = new URL(String.format("%s?a=%s&b=%s&q=%s&c=%s&d=%s&e=%s&f=%s&g=%s&h=%s&i=%s&j=%s&k=%s&l=%s&m=%s&n=%s&o=%s&p=%s&s=%s&t=%s%s",
                                    trialUrl,
                                    r,
                                    BackButtonHelper.encryptString(
                                            String.format("%s" + "%s" + "%s" + "%s" + "%s" + "%s" + "%s" + "%s" + "%s", productId, Build.VERSION.SDK_INT, trialSalt, r, localeCode,
                                                    deviceIdSource.ordinal(), deviceId, versionCode, (alternate ? 1 : 0))
                                    ),
                                    token,
                                    deviceId,
                                    productId,
                                    deviceIdSource.ordinal(),
                                    versionCode,
                                    localeCode,
                                    Build.VERSION.SDK_INT,
                                    (alternate ? 1 : 0),
                                    versionCode,
                                    buildFlags(),
                                    devicemodel,
                                    AppInitializer.getState(),
                                    (isInAppBilling() ? 1 : 0),
                                    sideLoc,
                                    verifySignature(),
                                    (LicenseDialog.isPlayStoreAvailable(context) ? 1 : 0),
                                    LicenseDialog.isInstalledFromPlayStore(context),
                                    nextParam
                            ));

                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setAllowUserInteraction(false);
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(150000);
                            connection.setReadTimeout(150000);
                            connection.connect();
                            int responseCode = connection.getResponseCode();
                            if (responseCode == 200) {
                                byte[] buffer = new byte[300];
                                InputStream ins = connection.getInputStream();
                                int size = ins.read(buffer);
                                ins.close();
                                if (size <= 0)
                                    error = LicenseError.LicenseServerError;
                                else
                                    response = new String(buffer, 0, size);
                            } else
                                error = LicenseError.LicenseServerConnectionFailed;
                            connection.disconnect();
                        } catch (Exception e1) {
                            error = LicenseError.LicenseServerConnectionFailed;
                        }

                        // Silent mode reports the error and stops; non-silent mode waits 60
                        // seconds and tries again while attempts remain.
                        if (error != LicenseError.NoError) {
                            if (silent) {
                                showError(error, "", title, true, lastStatus);
                                trialInProgress = false;
                                return;
                            }
                            else
                                BackButtonHelper.sleep(60000);
                        } else {
                            try {
                                // A plain reply is laid out as: characters 0–9 the start date,
                                // 25–26 a two-digit period, and 10–24 plus 27 onward a check value
                                // that must equal encryptString of date, period, nonce and
                                // validationSalt. A reply shorter than 27 characters throws and is
                                // handled as a bad response.
                                if (response.charAt(0) != '!') {
                                    String startDate = response.substring(0, 10);
                                    temp = response.substring(25, 27);
                                    int trialPeriod = Integer.valueOf(temp);
                                    String date = response.substring(10, 25) + response.substring(27);
                                    temp = String.format("%s%s%s%s", startDate, temp, r, validationSalt);
                                    temp = BackButtonHelper.encryptString(temp);
                                    if (date.compareTo(temp) == 0) {
                                        prefs.edit().putString("b", startDate).commit();
                                        LicenseState licenseState;
                                        // The period counts units of trialPeriodMs, so "07" sets
                                        // an alarm 7 × 86,400,000 = 604,800,000 ms away, and "00"
                                        // marks the trial invalid. The long cast keeps periods of
                                        // 25 or more units from overflowing int.
                                        if (trialPeriod > 0) {
                                            licenseState = LicenseState.TrialLicenseValid;
                                            if (expiryTimer == null)
                                                expiryTimer = new ExpiryTimer(context);
                                            expiryTimer.scheduleAlarm((long) trialPeriod * trialPeriodMs);
                                        } else
                                            licenseState = LicenseState.TrialLicenseInvalid;
                                        status = new ActionItem(licenseState, startDate);
                                        setStatus(status);
                                    }
                                    // A reply whose check value does not match changes nothing and
                                    // ends the trial; the state set before the request stays in
                                    // place.
                                    trialInProgress = false;
                                    return;
                                } else {
                                    // Only the character after "!" is read: "2" means unsupported
                                    // version and "9" shows the rest of the reply, while other
                                    // codes are shown as errors in silent mode or trigger a
                                    // 60-second wait and retry otherwise.
                                    temp = response.substring(1, 2);
                                    if (silent) {
                                        if (temp.equals("2"))
                                            showError(LicenseError.UnsupportedLicensingVersion, "", title, true, lastStatus);
                                        else if (temp.equals("9"))
                                            showError(LicenseError.TamperDetected, response.substring(2), title, true, lastStatus);
                                        else
                                            showError(LicenseError.Error, temp, title, true, lastStatus);
                                    } else {
                                        if (temp.equals("2")) {
                                            status = new ActionItem(LicenseState.TrialLicenseUnknown, LicenseError.UnsupportedLicensingVersion.toString());
                                            setStatus(status);
                                            trialInProgress = false;
                                            return;
                                        } else if (temp.equals("9")) {
                                            status = new ActionItem(LicenseState.TrialLicenseUnknown, response.substring(2));
                                            setStatus(status);
                                            trialInProgress = false;
                                            return;
                                        } else {
                                            status = new ActionItem(errorState, trialStartString);
                                            setStatus(status);
                                            BackButtonHelper.sleep(60000);
                                        }
                                    }
                                }
                            } catch (Exception e) { // bad response
                                // Any parsing failure is a bad response: silent mode shows error
                                // 14, and non-silent mode restores errorState and retries after 60
                                // seconds.
                                if (silent)
                                    showError(LicenseError.Error, String.valueOf(14), title, true, lastStatus);
                                else {
                                    setStatus(new ActionItem(errorState, trialStartString));
                                    BackButtonHelper.sleep(60000);
                                }
                            }
                        }
                    } while (!silent && counter > 0);

                    // Reached when non-silent attempts run out, or when a silent run ends with an
                    // error code.
                    if (!silent)
                        setStatus(new ActionItem(LicenseState.TrialLicenseUnknown, ""));
                    trialInProgress = false;
                }
            }).start();
        }
    }
    /**
     * Starts a store purchase for item "1" after it confirms that a device id is available;
     * buyRequested lets onConnected redeem the purchase even during a valid trial.
     */
    public void startPurchase(Activity activity) {
        buyRequested = true;
        deviceId = "";
        deviceIdFetcher.fetch();
        deviceIdFetcher.addListener(this);
        if (deviceId.length() == 0)
            DialogUtils.showDialog(activity, R.string.buy_a_license, R.string.no_device_id, R.string.close, -1);
        else {
            int result = billingHelper.launchPurchase(activity, "1");
            if (result != 0) {
                // Result 7 is handled as a license the user already owns: onConnected runs at once
                // and redeems the existing purchase.
                if (result == 7) {
                    Toast.makeText(context, R.string.already_bought_license, Toast.LENGTH_LONG).show();
                    onConnected();
                } else
                    Toast.makeText(context, R.string.cannot_start_google_play_billing, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void stopNetworkMonitor(Context context) {
        networkWaiter.unregister(context);
    }

    public void removeListener(StatusListener listener) {
        synchronized (statusListeners) {
            statusListeners.remove(listener);
        }
    }

    /**
     * Rebuilds every endpoint and salt from BackButtonHelper names, so calling it again never
     * stacks suffixes. Both sets share base 12 and per-endpoint suffixes; the alternate set also
     * inserts part 13 after the base and appends the extra salt parts 8 to 11.
     */
    public void initUrls(boolean alternate) {
        this.alternate = alternate;
        trialSalt = BackButtonHelper.getName(2);
        validationSalt = BackButtonHelper.getName(3);
        purchaseSalt = BackButtonHelper.getName(4);
        deviceSalt = BackButtonHelper.getName(5);
        String m = BackButtonHelper.getName(12);
        String n = BackButtonHelper.getName(13);
        // Every endpoint starts from the same base before its own suffix is added below.
        trialUrl = buyUrl = verifyUrl = checkUrl = purchaseUrl = statusUrl = m;
        if (this.alternate) {
            trialUrl += n;
            buyUrl = purchaseUrl = verifyUrl = checkUrl = statusUrl = trialUrl;
            trialSalt += BackButtonHelper.getName(8);
            validationSalt += BackButtonHelper.getName(9);
            purchaseSalt += BackButtonHelper.getName(10);
            deviceSalt += BackButtonHelper.getName(11);
        }
        trialUrl += BackButtonHelper.getName(14);
        buyUrl += BackButtonHelper.getName(15);
        purchaseUrl += BackButtonHelper.getName(31);
        verifyUrl += BackButtonHelper.getName(16);
        checkUrl += BackButtonHelper.getName(17);
        statusUrl += BackButtonHelper.getName(30);
    }

    /**
     * Fetches the server status line at most once every 60 seconds after a successful fetch, on a
     * worker thread that waits with no time limit for a connection through its own NetworkWaiter.
     */
    public void refreshServerInfo() {
        if (!refreshing) {
            final long now = System.currentTimeMillis();
            if (now - lastRefreshTime >= 60000) {
                refreshing = true;
                serverMessage = "";
                serverStatus = "";
                new Thread(new Runnable() {
                    public void run() {
                        NetworkWaiter nw = new NetworkWaiter(context);
                        nw.awaitConnection(-1);
                        deviceId = "";
                        deviceIdFetcher.fetch();
                        deviceIdFetcher.addListener(LicenseManager.this);
                        try {
                            String localeCode = getLocaleCode(true);
                            String parms = String.format("%s?a=2&b=%s&c=%s&d=%s&e=%s",
                                    statusUrl, localeCode, deviceId, deviceIdSource.ordinal(), (isAlternate() ? 1 : 0));
                            URL url = new URL(parms);
                            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                            connection.setAllowUserInteraction(false);
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(150000);
                            connection.setReadTimeout(150000);
                            connection.connect();
                            int responseCode = connection.getResponseCode();
                            if (responseCode == 200) {
                                byte[] buffer = new byte[300];
                                InputStream ins = connection.getInputStream();
                                int size = ins.read(buffer);
                                ins.close();
                                if (size > 0) {
                                    lastRefreshTime = now;
                                    // A reply such as "OK-hello" gives status "OK" and message
                                    // "hello"; any further "-" parts are ignored.
                                    String[] messages = new String(buffer, 0, size).split("-");
                                    if (messages.length >= 1)
                                        serverStatus = messages[0];
                                    if (messages.length >= 2)
                                        serverMessage = messages[1];
                                    if (listener != null)
                                        listener.onServerInfo(serverStatus, serverMessage);
                                }
                            }
                            connection.disconnect();
                        } catch (Exception e) {
                        }
                        // Cleared even after a failure; the listener is notified only on success.
                        refreshing = false;
                    }
                }).start();
            }
        }
    }

    /**
     * Opens the web purchase page in a browser as a new task; its URL holds an encryptString value
     * over the salted device values, followed by the same values plainly. If no device id is
     * available, a dialog is shown instead, and a failure to open the page is ignored.
     */
    public void openBuyPage(Context context) {
        deviceId = "";
        deviceIdFetcher.fetch();
        deviceIdFetcher.addListener(this);
        if (deviceId.length() == 0)
            DialogUtils.showDialog(context, R.string.pay_now, R.string.no_device_id, R.string.close, -1);
        else {
            // Uses the long locale form, for example "en_US", unlike the compact form that the
            // other requests send.
            String localeCode = getLocaleCode(false);
            int fullVersionHash = getAndroidIdHash();
            String devicemodel = getDeviceModel();
            String url = String.format("%s?a=%s&b=%s&c=%s&d=%s&e=%s&f=%s&g=%s&h=%s&i=%s&j=%s&k=%s&l=%s",
                buyUrl,
                BackButtonHelper.encryptString(String.format("%s" + "%s" + "%s" + "%s" + "%s" + "%s" + "%s" + "%s", productId, purchaseSalt, languageCode, localeCode, deviceId, fullVersionHash, versionCode, (alternate ? 1 : 0))),
                deviceId,
                fullVersionHash, productId, languageCode, localeCode, versionCode, (!alternate ? 0 : 1), Build.VERSION.SDK_INT, devicemodel, buildFlags(), AppInitializer.getState());

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            } catch (Exception e) {}
        }
    }
    /**
     * Chooses the startup action from the saved state; the first call, made by the constructor,
     * only marks the manager initialized.
     */
    public void restoreTrialState() {
        if (!initialized) {
            initialized = true;
            return;
        }
        LicenseState state = LicenseState.fromOrdinal(prefs.getInt("a", LicenseState.NoLicense.ordinal()));
        // A valid or unknown trial is rechecked non-silently; an expired trial is rechecked only
        // when the what's-new screen is due, and otherwise stays expired and opens billing.
        if (state == LicenseState.TrialLicenseValid || state == LicenseState.TrialLicenseUnknown)
            startTrial(false, state);
        else if (state == LicenseState.TrialLicenseInvalid) {
            if (SettingsActivity.showWhatsNew)
                startTrial(false, state);
            else {
                String trialStart = prefs.getString("b", "");
                setStatus(new ActionItem(LicenseState.TrialLicenseInvalid, trialStart));
                openBilling();
            }
        } else if (state == LicenseState.PaidLicenseValid || state == LicenseState.PaidLicenseInvalid)
            verifyStoredLicense(state);
        else {
            // Among the values setStatus saves, this branch sees only NoLicense: it shows that
            // state and starts a silent trial when billing does not request a bind.
            setStatus(new ActionItem(state, ""));
            if (!openBilling())
                startTrial(true, state);
        }
    }
    /**
     * Stops trial work: it marks it cancelled, frees the trial guard and wakes any thread waiting
     * in networkWaiter with a cancelled result.
     */
    public void cancelPending() {
        cancelled = true;
        trialInProgress = false;
        networkWaiter.cancelWait();
    }

    /**
     * Creates the billing helper on first use; when it is already connected, purchases are
     * reconciled at once through onConnected. Returns whether a service bind was requested.
     */
    public boolean openBilling() {
        if (billingHelper == null)
            billingHelper = new BillingHelper(context, this);
        else if (billingHelper.isServiceConnected())
            onConnected();
        return billingHelper.isBindRequested();
    }

    public boolean isBillingActive() {
        return (billingHelper == null ? false : billingHelper.isServiceConnected());
    }

    public void releaseBilling() {
        if (billingHelper != null) {
            billingHelper.disconnect();
            billingHelper = null;
        }
    }

    public ActionItem getLicenseStatus() {
        return licenseStatus;
    }

    /**
     * Restricted means any known state other than Checking, a valid trial or a valid paid license;
     * before the first status, nothing is restricted.
     */
    public boolean isRestricted() {
        boolean result = false;
        if (licenseStatus != null) {
            LicenseState s = licenseStatus.type;
            if (s != LicenseState.Checking && s != LicenseState.TrialLicenseValid && s != LicenseState.PaidLicenseValid)
                result = true;
        }
        return result;
    }

    /**
     * Without a billing helper, the saved "i" preference answers; otherwise the helper refreshes
     * its purchase state.
     */
    public boolean isInAppBilling() {
        return (billingHelper == null ? prefs.getBoolean("i", false) : billingHelper.refreshPurchased());
    }

    public boolean isActivating() {
        return activationInProgress;
    }

    public boolean isAlternate() {
        return alternate;
    }

    public int getProductId() {
        return productId;
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    /**
     * True only while the current status is a valid paid license whose seed value is nonzero.
     */
    public boolean hasExtraLicense() {
        return extraLicensed;
    }
}
