/*
 * Produces one device id string and its kind, and hands both to registered listeners.
 * fetchPreferring tries two sources in a chosen order: a serial-based id, which falls back to the
 * Android settings id where the serial field is missing, and a number built from the digits of a
 * string obtained through reflection. The second source runs only if the first yields nothing. The
 * constructor fetches once and records itself as the static instance, and addListener calls each
 * new listener at once with the current result.
 */
package com.prineria.backbutton;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DeviceIdFetcher {
    private Context context;
    private static DeviceIdFetcher instance;

    public static DeviceIdFetcher getInstance() {
        return instance;
    }

    private String deviceId;
    private DeviceIdResult idType;

    enum DeviceIdResult {
        None, IMEI, SERIAL
    }

    private final ArrayList<DeviceIdListener> listeners;

    interface DeviceIdListener {
        public void onDeviceId(String deviceId, DeviceIdResult type);
    }

    public DeviceIdFetcher(Context context) {
        instance = this;
        deviceId = "";
        this.context = context;
        listeners = new ArrayList<DeviceIdListener>();
        fetch();
        notifyListeners();
    }

    /**
     * Appends the device model to the serial, passes the result through BackButtonHelper.sanitize
     * and cuts it to at most 25 characters. The fixed serial value checked below counts as no
     * serial.
     */
    private void loadSerial() {
        deviceId = "";
        try {
            deviceId = Build.SERIAL;
            if (deviceId.equalsIgnoreCase("0123456789ABCDEF")) deviceId = "";
        } catch (NoSuchFieldError ex) {
            // The Android settings id stands in only when the SERIAL field itself is absent.
            deviceId = loadAndroidId();
        }

        if (deviceId.length() > 0) {
            deviceId += LicenseManager.getDeviceModel();
            deviceId = BackButtonHelper.sanitize(deviceId);
            deviceId = deviceId.substring(0, Math.min(deviceId.length(), 25));
            idType = DeviceIdResult.SERIAL;
        } else {
            idType = DeviceIdResult.None;
        }
    }

    /**
     * Returns "" on API level 8 or below, on any lookup failure, for null, and for the one fixed
     * value rejected below.
     */
    private String loadAndroidId() {
        String androidId = "";
        if (Build.VERSION.SDK_INT <= 8) return androidId;
        try {
            androidId = Settings
                    .Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            androidId = "";
        }

        if (androidId == null || androidId.equalsIgnoreCase("9774d56d682e549c")) {
            androidId = "";
        }

        return androidId;
    }

    private void loadImei() {
        try {
            // The class, method and service names come from BackButtonHelper.getName. Any failure,
            // including a null string, ends in the catch with no id.
            final Class<?> c = Class.forName(BackButtonHelper.getName(19));
            final Method m = c.getMethod(BackButtonHelper.getName(20));
            String imei = (String) m.invoke(context.getSystemService(BackButtonHelper.getName(21)));
            // Collect the decimal digits into a number
            int pow = 0;
            double multiplier;
            long comb = 0;
            // Walks from the last character, giving each digit the next power of ten and skipping
            // any other character, so "35-12" becomes 3512. Each step forms the sum in double and
            // narrows it back to long.
            for (int i = imei.length() - 1; i >= 0; i--) {
                final int value = imei.charAt(i);
                if (value >= '0' && value <= '9') {
                    multiplier = value - '0';
                    comb += multiplier * Math.pow(10, pow);
                    pow++;
                }
            }
            // A string with no digits, or only zeros, gives 0 and counts as no id.
            if (comb > 0) {
                // The number's eight big-endian bytes are turned into the id string.
                final ByteBuffer bb = ByteBuffer.allocate(8);
                bb.putLong(comb);
                deviceId = BackButtonHelper.bytesToString(bb.array());
                idType = DeviceIdResult.IMEI;
            } else {
                deviceId = "";
                idType = DeviceIdResult.None;
            }
        } catch (Exception de) {
            deviceId = "";
            idType = DeviceIdResult.None;
        }
    }

    private void notifyListeners() {
        // The lock keeps listeners added or removed on other threads from changing the list during
        // the loop.
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onDeviceId(deviceId, idType);
            }
        }
    }

    public void addListener(DeviceIdListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        // Called outside the lock, so a new listener gets the current id at once, possibly "" with
        // type None.
        listener.onDeviceId(deviceId, idType);
    }

    /**
     * With preferUniqueId the serial source goes first. Each branch runs the other source only
     * when the first leaves the type at None.
     */
    public void fetchPreferring(final boolean preferUniqueId) {
        if (preferUniqueId) {
            loadSerial();
            if (idType == DeviceIdResult.None) loadImei();
        } else {
            loadImei();
            if (idType == DeviceIdResult.None) loadSerial();
        }
    }

    public void fetch() {
        // LicenseManager.isFlagSet decides which source is tried first.
        fetchPreferring(LicenseManager.isFlagSet());
    }

    public void removeListener(DeviceIdListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
