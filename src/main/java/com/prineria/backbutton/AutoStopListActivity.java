/*
 * Lets the user view and edit the app list kept in LicenseManager's sideBar settings. onCreate
 * loads the stored entries into a static list of AppEntry rows, resolving each one to a launcher
 * icon and label, and shows them sorted by label in a ListView. New apps are added through
 * LauncherActivity, which acts as a picker and returns its selection to onActivityResult. Removal
 * is a mode, toggled by long-press, the sidebar buttons or the menu items, in which each row shows
 * a delete control. Each row's checkbox edits a per-app flag, and saveAppList writes the list back
 * after a pick, when removal mode ends, and in onDestroy.
 */
package com.prineria.backbutton;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AutoStopListActivity extends Activity {
    private AppListAdapter adapter;
    /**
     * Static, so the rows outlive a single activity instance; reloadApps clears it before each
     * load, so entries do not pile up when the activity is recreated.
     */
    private static ArrayList<AppEntry> apps;
    private ListView listView;
    private MenuItem removeMenuItem, addMenuItem;
    /**
     * True while rows show their delete controls. It is saved across recreation and reapplied in
     * onCreateOptionsMenu, once the menu items exist.
     */
    private boolean removalInProcess;
    private PackageManager packageManager;
    private Intent launcherIntent;
    private Intent excludeIntent;
    private Resources resources;
    private ArrayList<String> excludeList;
    private String baseTitle;
    private ImageButton removeButton, addButton;
    private View.OnTouchListener touchListener;
    /**
     * True only when the ButtonLocation preference is "0" and the device runs Honeycomb or later.
     * It chooses menu items instead of the in-layout sidebar buttons for add and remove.
     */
    private static boolean useActionBar;
    /**
     * Set in onCreate and cleared in onDestroy; SideBarSettings.addEntry uses it to reload this
     * screen when an app is added from elsewhere.
     */
    public static AutoStopListActivity instance;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only removal mode is saved, because onCreate rebuilds the list from the settings.
        savedInstanceState.putBoolean("RemovalInProcess", removalInProcess);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(null);
        setContentView(R.layout.edit_auto_stop_app_list);
        addButton = (ImageButton) findViewById(R.id.action_add);
        removeButton = (ImageButton) findViewById(R.id.action_remove);
        listView = (ListView) findViewById(R.id.listView);
        final LinearLayout sidebar = (LinearLayout) findViewById(R.id.edit_stop_use_list_linearlayout);
        resources = getResources();
        packageManager = getPackageManager();
        launcherIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to "1", so when no choice is stored the sidebar buttons are used.
        String buttonPref = prefs.getString("ButtonLocation", "1");
        if (buttonPref.compareTo("0") == 0) {
            useActionBar = true;
        } else {
            useActionBar = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(false);
            }
        } else {
            // Before Honeycomb there is no action bar, so the sidebar buttons are forced whatever
            // the preference says.
            useActionBar = false;
        }

        baseTitle = getTitle().toString();
        if (apps == null) {
            apps = new ArrayList<AppEntry>();
        }

        // reloadApps fills apps before the adapter exists, so loadEntries skips
        // notifyDataSetChanged on this first load.
        reloadApps();
        adapter = new AppListAdapter(this, R.layout.edit_auto_stop_app_list_item, apps);
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                if (removalInProcess) {
                    exitRemovalMode();
                } else {
                    enterRemovalMode();
                }
                return true;
            }
        });

        if (useActionBar) {
            sidebar.setVisibility(View.GONE);
        } else {
            sidebar.setVisibility(View.VISIBLE);
            // One listener serves both sidebar buttons: it tints the button on press, restores the
            // tint on release and dispatches by view id. Returning false leaves the event to the
            // view's own handling.
            touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    final int action = motionEvent.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        view.setBackgroundColor(0xFF155477);
                    } else if (action == MotionEvent.ACTION_UP) {
                        if (!useActionBar) {
                            BackButtonHelper.giveFeedback(view, false);
                        }
                        view.setBackgroundColor(0xFF334C61);
                        int id = view.getId();
                        if (id == R.id.action_add) launchExcludePicker();
                        else if (id == R.id.action_remove) toggleRemovalMode();
                    }
                    return false;
                }
            };
            addButton.setOnTouchListener(touchListener);
            removeButton.setOnTouchListener(touchListener);
        }

        // The mode is only read here; onCreateOptionsMenu applies it to the UI, because
        // enterRemovalMode needs the menu items when useActionBar is set.
        if (savedInstanceState != null) {
            removalInProcess = savedInstanceState.getBoolean("RemovalInProcess");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (useActionBar) {
            getMenuInflater().inflate(R.menu.edit_stop_use_list, menu);
            addMenuItem = menu.findItem(R.id.action_add);
            removeMenuItem = menu.findItem(R.id.action_remove);
        }
        // Reapplies a removal mode that was restored from saved state.
        if (removalInProcess) enterRemovalMode();
        return true;
    }

    // Entries have the form "package-class[-flag]"
    private void loadEntries(ArrayList<String> entries) {
        // parts[0] and parts[1] set the launcher intent's component. An optional third part sets
        // the checked flag, which is true unless that part is "0"; for "com.a-com.a.Main-1" the
        // row is checked. An entry whose component no longer resolves is dropped without a row.
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                String[] parts = entries.get(i).split("-");
                boolean overlayShown = parts.length == 3 ? !parts[2].equals("0") : false;
                launcherIntent.setClassName(parts[0], parts[1]);
                List<ResolveInfo> infos = packageManager.queryIntentActivities(launcherIntent, 0);
                if (infos != null && infos.size() > 0) {
                    final ResolveInfo info = infos.remove(0);
                    final Drawable icon = info.loadIcon(packageManager);
                    final String label = info.loadLabel(packageManager).toString();
                    // The key keeps only package and class; the flag lives in checked, and
                    // saveAppList appends it again.
                    apps.add(new AppEntry(String.format("%s-%s", parts[0], parts[1]),
                            label, icon, View.INVISIBLE, overlayShown));
                }
            }

            // Sorting after appending merges rows added by a pick into label order.
            sortApps();
            if (adapter != null) adapter.notifyDataSetChanged();
            updateTitle();
        }
    }

    private void setDeleteVisible(boolean visible) {
        // Sets the delete control on every row; callers must notify the adapter afterwards.
        Iterator<AppEntry> iterator = apps.iterator();
        while (iterator.hasNext()) {
            AppEntry entry = iterator.next();
            if (visible) {
                entry.visibility = View.VISIBLE;
            } else {
                entry.visibility = View.INVISIBLE;
            }
        }
    }

    /**
     * Builds the list of keys the picker should hide, namely this app's settings activity and
     * every app already listed, then starts LauncherActivity with request code 0 after calling its
     * finishInstance.
     */
    private void launchExcludePicker() {
        if (excludeList == null) {
            excludeList = new ArrayList<String>();
        } else {
            excludeList.clear();
        }

        // Exclude this app itself from the picker
        excludeList.add(String.format("%s-%s.SettingsActivity", SettingsActivity.packageName, SettingsActivity.packageName));

        for (int i = 0; i < apps.size(); i++) {
            // Reads through the adapter, which wraps the same apps list, so index i matches.
            AppEntry entry = (AppEntry) adapter.getItem(i);
            excludeList.add(entry.key);
        }

        if (excludeIntent == null) {
            excludeIntent = new Intent(this, LauncherActivity.class);
        }

        excludeIntent.putStringArrayListExtra("ExcludeList", excludeList);
        LauncherActivity.finishInstance();
        startActivityForResult(excludeIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 belongs to the picker from launchExcludePicker; a cancelled pick changes
        // nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            final ArrayList<String> packages = data.getStringArrayListExtra("ItemSelected");
            if (packages != null) {
                loadEntries(packages);
                // Saved right away rather than waiting for onDestroy.
                saveAppList();
            }
        }
    }

    private void saveAppList() {
        // Each row becomes its key plus "-1" or "-0" from its checkbox; a checked
        // "com.a-com.a.Main" becomes "com.a-com.a.Main-1". A parallel list holds the package
        // alone, the text before the first "-". SideBarSettings.setEntries pairs the two lists by
        // index.
        ArrayList<String> entries = new ArrayList<String>();
        ArrayList<String> packages = new ArrayList<String>(apps.size());
        Iterator<AppEntry> iterator = apps.iterator();
        while (iterator.hasNext()) {
            AppEntry entry = iterator.next();
            String flag = entry.checked ? "1" : "0";
            entries.add(String.format("%s-%s", entry.key, flag));
            packages.add(entry.key.substring(0, entry.key.indexOf('-')));
        }
        LicenseManager.getInstance().sideBar.setEntries(entries, packages);
    }

    private void toggleRemovalMode() {
        // With no rows there is nothing to remove, so the toggle does nothing.
        if (apps.size() != 0) {
            if (removalInProcess) {
                exitRemovalMode();
            } else {
                enterRemovalMode();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Persists the final list, then asks the settings to start or release the overlay detector
        // to match the saved flags.
        saveAppList();
        if (LicenseManager.getInstance() != null) {
            LicenseManager.getInstance().sideBar.syncOverlay();
        }
        instance = null;
    }

    /**
     * Disables adding while removal runs and swaps the remove icon for cancel. With useActionBar
     * set, the menu items must already exist.
     */
    private void enterRemovalMode() {
        if (useActionBar) {
            addMenuItem.setEnabled(false);
            addMenuItem.setIcon(R.drawable.add_disabled);
            removeMenuItem.setIcon(R.drawable.cancel);
        } else {
            addButton.setEnabled(false);
            addButton.setImageResource(R.drawable.add_disabled);
            removeButton.setImageResource(R.drawable.cancel);
        }
        setDeleteVisible(true);
        adapter.notifyDataSetChanged();
        removalInProcess = true;
    }

    private void exitRemovalMode() {
        if (useActionBar) {
            addMenuItem.setEnabled(true);
            addMenuItem.setIcon(R.drawable.add);
            removeMenuItem.setIcon(R.drawable.remove);
        } else {
            addButton.setEnabled(true);
            addButton.setImageResource(R.drawable.add);
            removeButton.setImageResource(R.drawable.remove);
        }
        setDeleteVisible(false);
        adapter.notifyDataSetChanged();
        removalInProcess = false;
        // Leaving removal mode commits the deletions at once.
        saveAppList();
    }

    private void updateTitle() {
        // Fills the base title and the row count into a format string: zero or one row uses the
        // single form, and three rows use the plural one.
        setTitle(String.format(apps.size() <= 1 ?
                        resources.getString(R.string.no_of_apps_single_with_bracket) : resources.getString(R.string.no_of_apps_with_bracket),
                baseTitle, apps.size()));
    }

    private void sortApps() {
        Collections.sort(apps, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a1, AppEntry a2) {
                // Case-sensitive, so labels starting with an uppercase letter sort before
                // lowercase ones.
                return a1.label.compareTo(a2.label);
            }

        });
    }

    /**
     * Rebuilds the rows from the settings' stored entries; SideBarSettings.addEntry calls it while
     * this screen is open.
     */
    public void reloadApps() {
        apps.clear();
        loadEntries(LicenseManager.getInstance().sideBar.getEntries());
    }

    @Override
    public void onBackPressed() {
        // Back first leaves removal mode, which saves, and only a second back closes the screen.
        if (removalInProcess) {
            exitRemovalMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_add:
                launchExcludePicker();
                break;
            case R.id.action_remove:
                toggleRemovalMode();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds AppEntry rows to the list item layout; the delete and checkbox clicks find their row
     * through position tags set in getView.
     */
    public class AppListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<AppEntry> entries;
        private int layoutId;
        private LayoutInflater inflater;
        private View.OnClickListener removeClickListener, checkClickListener;

        public AppListAdapter(Context context, int layoutId, ArrayList<AppEntry> entries) {
            this.context = context;
            this.layoutId = layoutId;
            this.entries = entries;
            inflater = ((Activity) this.context).getLayoutInflater();
            removeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the row position set in getView. The removal is not saved here;
                    // it is saved when removal mode ends or the activity is destroyed.
                    final int pos = (Integer) view.getTag();
                    apps.remove(pos);
                    adapter.notifyDataSetChanged();
                    // Removing the last row ends removal mode, which also saves the empty list.
                    if (apps.size() == 0) {
                        exitRemovalMode();
                    }
                    updateTitle();
                }
            };

            checkClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int pos = (Integer) view.getTag();
                    // Changes only the in-memory flag, which reaches storage on the next
                    // saveAppList.
                    AppListAdapter.this.entries.get(pos).checked = ((CheckBox) view).isChecked();
                }
            };
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class AppViewHolder {
            ImageView icon;
            TextView label;
            ImageView deleteButton;
            CheckBox checkBox;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            AppViewHolder holder;
            if (view == null) {
                view = inflater.inflate(layoutId, parent, false);
                holder = new AppViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.imageViewIcon);
                holder.label = (TextView) view.findViewById(R.id.textviewTitle);
                holder.deleteButton = (ImageView) view.findViewById(R.id.imageViewDelete);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBoxInFullscreenOnly);
                holder.deleteButton.setOnClickListener(removeClickListener);
                // Before Honeycomb the checkbox is hidden and gets no listener, so flags cannot be
                // changed there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.checkBox.setOnClickListener(checkClickListener);
                } else {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
                view.setTag(holder);
            } else {
                holder = (AppViewHolder) view.getTag();
            }

            final AppEntry entry = entries.get(position);
            holder.icon.setImageDrawable(entry.icon);
            holder.label.setText(entry.label);
            // Tags are set on every bind because recycled views move between positions.
            holder.icon.setTag(position);
            holder.deleteButton.setTag(position);
            holder.deleteButton.setVisibility(entry.visibility);
            holder.checkBox.setChecked(entry.checked);
            holder.checkBox.setTag(position);
            return view;
        }
    }

    /**
     * key is "package-class", visibility is the delete control's View visibility, and checked is
     * the per-app flag that is written as the trailing 1 or 0.
     */
    class AppEntry {
        public String key, label;
        public Drawable icon;
        public int visibility;
        public boolean checked;

        AppEntry(String key, String label, Drawable icon, int visibility, boolean checked) {
            this.key = key;
            this.label = label;
            this.icon = icon;
            this.visibility = visibility;
            this.checked = checked;
        }
    }
}
