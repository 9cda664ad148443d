/*
 * Keeps a per-app list, persisted in the "autostoplist" preferences, that decides whether the side
 * bar is shown or hidden for the app in the foreground. Each stored entry ends in a flag, and
 * flagsByPackage maps each package to its flag. onForegroundChanged and the periodic
 * checkForegroundPackage look up the current package: unlisted apps show the bar, and listed apps
 * hide it, except that a true flag shows it while the overlay detector reports not shown. The
 * OverlayDetector callbacks update overlayShown, and syncOverlay creates the detector only while
 * some entry has a true flag.
 */
package com.prineria.backbutton;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class SideBarSettings implements OverlayDetector.VisibilityListener {
    /**
     * An empty string forces the next check to act, since no real package equals it.
     */
    private String lastPackage = "";
    private SideBar sideBar;
    private boolean serviceEnabled;
    /**
     * hasEntries is true when at least one entry has a true flag. listening gates whether detector
     * callbacks trigger a check, and lastOverlayShown pairs with lastPackage, so a change in
     * either one causes a new evaluation.
     */
    private boolean hasEntries, listening, overlayShown, lastOverlayShown;
    private ArrayList<String> storedEntries;
    private SharedPreferences prefs;
    /**
     * Maps a package name to its flag; its size gives getStopCount and decides whether the timer
     * runs.
     */
    private Hashtable<String, Boolean> flagsByPackage;
    private Context context;
    private String ownPackage;
    private RepeatingTimer checkTimer;

    @Override
    public void onShown() {
        // The detector's state is recorded first so the check below sees it.
        overlayShown = true;
        if (listening) {
            checkForegroundPackage();
        }
    }

    @Override
    public void onHidden() {
        overlayShown = false;
        if (listening) {
            checkForegroundPackage();
        }
    }

    private void checkForegroundPackage() {
        if (this.serviceEnabled) {
            String currentPackage = RecentApps.getForegroundPackageName();
            // Acts only when the package or the overlay state differs from the last evaluation, so
            // repeated timer ticks on the same app do nothing.
            if (currentPackage != null && (!currentPackage.equals(lastPackage) || lastOverlayShown != overlayShown)) {
                lastPackage = currentPackage;
                lastOverlayShown = overlayShown;
                Boolean overlayFlag = flagsByPackage.get(currentPackage);
                if (overlayFlag != null) {
                    // A listed package with a true flag and overlayShown false shows the bar. The
                    // same package with overlayShown true, or any listed package with a false
                    // flag, hides it.
                    if (overlayFlag && !this.overlayShown) {
                        if (!sideBar.isShown()) {
                            BackButtonHelper.cancelNotification();
                            sideBar.show();
                        }
                    } else if (sideBar.isShown()) {
                        if (SideBar.startByNotification) BackButtonHelper.postNotification();
                        sideBar.hide();
                    }
                } else if (!sideBar.isShown()) {
                    // An unlisted package gets the bar back.
                    BackButtonHelper.cancelNotification();
                    sideBar.show();
                }
            }
        }
    }

    private void resetLastPackage() {
        // Clearing lastPackage makes the next timer tick evaluate again, even on the same app.
        lastPackage = "";
        updateTimer();
    }

    private void updateTimer() {
        // Polls only when the service is on, the list is not empty and the interval is at least
        // one second. An interval of 0, the default, keeps the timer stopped.
        if (this.serviceEnabled && flagsByPackage.size() > 0 && checkTimer.delayMillis >= 1000) {
            checkTimer.start();
        } else {
            checkTimer.stop();
        }
    }

    public SideBarSettings(Context context) {
        this.context = context;
        listening = true;
        ownPackage = context.getPackageName();
        prefs = context.getSharedPreferences("autostoplist", Context.MODE_PRIVATE);
        flagsByPackage = new Hashtable<String, Boolean>();
        storedEntries = new ArrayList<String>();
        loadEntries();
        // The stored interval is in seconds, while the timer keeps milliseconds.
        final int delayMillis = PreferenceManager.getDefaultSharedPreferences(context).getInt("AutoStopListCheckInterval", 0) * 1000;
        // The timer is not started here; setServiceEnabled or setCheckInterval start it through
        // updateTimer.
        checkTimer = new RepeatingTimer(100, delayMillis, true) {
            @Override
            public void run() {
                checkForegroundPackage();
            }
        };
    }

    private void saveEntries() {
        // Rewrites the whole store: it clears it, then writes the entries under keys "0", "1" and
        // so on in list order. That unbroken numbering is what loadEntries reads until the first
        // missing key.
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.clear();
                final Iterator<String> iterator = storedEntries.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    editor.putString(String.valueOf(index), iterator.next());
                    index++;
                }
                editor.commit();
            }
        }
    }

    public void setCheckInterval(int checkIntervalSec) {
        // Converts seconds to milliseconds, so 5 becomes 5000; values below 1 stop the timer.
        checkTimer.delayMillis = checkIntervalSec * 1000;
        updateTimer();
    }

    public void onForegroundChanged(String fullPackageName) {
        // Ignores null and this app's own package, which leaves the bar as it is.
        if (serviceEnabled && fullPackageName != null && !fullPackageName.equals(ownPackage)) {
            // The bar is fetched from TopOverlayService on first use; if it does not exist yet,
            // the change is dropped and lastPackage is left unchanged.
            if (sideBar == null) {
                sideBar = TopOverlayService.sideBarManager;
                if (sideBar == null) return;
            }
            // Recording the package here stops the next timer check from repeating this
            // evaluation.
            lastPackage = fullPackageName;
            lastOverlayShown = overlayShown;

            final Boolean overlayFlag = flagsByPackage.get(fullPackageName);

            if (overlayFlag != null) {
                if (overlayFlag && !overlayShown) {
                    if (!sideBar.isShown()) {
                        BackButtonHelper.cancelNotification();
                        sideBar.show();
                    }
                } else if (sideBar.isShown()) {
                    if (SideBar.startByNotification) {
                        BackButtonHelper.postNotification();
                    }
                    sideBar.hide();
                }
            } else if (!sideBar.isShown()) {
                BackButtonHelper.cancelNotification();
                sideBar.show();
            }
        }
    }

    public void addEntry(String packagename, String label) {
        // This app's own package is refused with a toast.
        if (packagename.equals(ownPackage)) {
            BackButtonHelper.showToastResource(context, R.string.failed_to_add_to_stop_list,
                    Toast.LENGTH_LONG, 1);
            return;
        } else {
            // The flag is the current overlay state. For a package already listed, the map's flag
            // is replaced, but its stored entry text stays as it was and nothing is saved.
            final Boolean oldValue = flagsByPackage.put(packagename, overlayShown);
            if (oldValue == null) {
                // Stored as "package-label-flag", so "com.a-Mail-1" for a package com.a with label
                // Mail and a true flag.
                storedEntries.add(String.format("%s-%s-%s", packagename, label, overlayShown ? "1" : "0"));
                saveEntries();
                SettingsActivity.updateAppCountSummary();
            }

            BackButtonHelper.showToastResource(context, R.string.added_to_stop_list,
                    Toast.LENGTH_LONG, 1);
        }

        // Resetting and then evaluating at once makes the new entry take effect for the current
        // app.
        resetLastPackage();

        onForegroundChanged(packagename);

        // Refreshes the edit screen if it is open.
        if (AutoStopListActivity.instance != null) {
            AutoStopListActivity.instance.reloadApps();
        }
    }

    public void setEntries(ArrayList<String> newEntries, ArrayList<String> newPackages) {
        // Replaces everything. Entries and packages are read in pairs by index, so newPackages
        // must be at least as long as newEntries.
        flagsByPackage.clear();
        storedEntries.clear();
        hasEntries = false;

        for (int i = 0; i < newEntries.size(); i++) {
            String entry = newEntries.get(i);
            storedEntries.add(entry);

            // The last character of an entry is its flag
            boolean overlayShown = false;
            // Only a trailing '1' sets the flag, so for "com.a-com.a.Main-0" the package maps to
            // false.
            if (entry.charAt(entry.length() - 1) == '1') {
                overlayShown = true;
                hasEntries = true;
            }
            flagsByPackage.put(newPackages.get(i), overlayShown);
        }
        // Resets the poll state and saves, but does not call syncOverlay;
        // AutoStopListActivity.onDestroy calls it separately.
        resetLastPackage();
        saveEntries();
        SettingsActivity.updateAppCountSummary();
    }

    public int getStopCount() {
        return flagsByPackage.size();
    }

    /**
     * The number of entries whose flag is 1 (fullscreen only).
     */
    public int getSecondaryCount() {
        int count = 0;
        for (Boolean flag : flagsByPackage.values()) {
            if (flag) count++;
        }
        return count;
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    public void setLastPackage(String packageName) {
        lastPackage = packageName;
    }

    public void setServiceEnabled(boolean enabled) {
        serviceEnabled = enabled;
        sideBar = TopOverlayService.sideBarManager;
        updateTimer();
    }

    public ArrayList<String> getEntries() {
        // Returns the live list rather than a copy, so changes made by a caller alter this
        // object's state without being saved.
        return storedEntries;
    }

    public int getCheckInterval() {
        return checkTimer.delayMillis;
    }

    /**
     * Does nothing without a running TopOverlayService instance. Otherwise it creates the
     * detector, with this object as its listener, when hasEntries is true, and releases and clears
     * it when hasEntries is false.
     */
    public void syncOverlay() {
        if (TopOverlayService.instance != null) {
            if (hasEntries) {
                if (TopOverlayService.screenOverlay == null) {
                    TopOverlayService.screenOverlay = new OverlayDetector(TopOverlayService.instance, this);
                }
            } else {
                if (TopOverlayService.screenOverlay != null) {
                    TopOverlayService.screenOverlay.release();
                    TopOverlayService.screenOverlay = null;
                }
            }
        }
    }

    /**
     * Reads keys "0", "1" and so on until the first missing or empty value, rebuilding the map,
     * the list and hasEntries. It returns false only when prefs is null.
     */
    public boolean loadEntries() {
        if (prefs != null) {
            boolean overlayShown;
            flagsByPackage.clear();
            storedEntries.clear();
            hasEntries = false;
            int i = 0;
            while (true) {
                String entry = prefs.getString(String.valueOf(i), "");
                if (entry.length() == 0) {
                    break;
                }

                final String[] parts = entry.split("-");
                overlayShown = false;
                // An entry with an empty package is skipped but still advances the index. Entries
                // without a third part get flag false; the flag is the last part.
                if (parts[0].length() > 0) {
                    if (parts.length >= 3) {
                        overlayShown = parts[parts.length - 1].equals("1");
                        if (overlayShown) {
                            hasEntries = true;
                        }
                    }
                    flagsByPackage.put(parts[0], overlayShown);
                    storedEntries.add(entry);
                }

                i++;
            }
            SettingsActivity.updateAppCountSummary();
            // Ends by creating or releasing the detector to match hasEntries.
            syncOverlay();
            return true;
        }
        return false;
    }
}
