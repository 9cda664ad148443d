/*
 * Lets the user pick installed launchable apps from a grid and hands the picked ones back.
 * onCreate reads the intent extras, chooses action-bar or bottom-row buttons, prepares the static
 * allApps and selectedApps lists and calls loadLaunchableApps. That method queries the package
 * manager, drops excluded keys, sorts by label and binds AppAdapter. Taps toggle AppInfo.selected
 * and selectedApps. confirmSelection turns the picks into "package-class" keys in the static
 * selectedItems and either passes them to AppLauncher.instance or returns them as the activity
 * result. In launcher mode showFunctionDialog also offers shortcuts and numbered system or special
 * functions, which reach AppLauncher.instance through setItemFromCode or onActivityResult.
 */
package com.prineria.backbutton;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LauncherActivity extends Activity
{
    /**
     * Keys of the last confirmed selection, each in "package-class" form. The field is static, so
     * the keys stay readable after the activity finishes. confirmSelection rebuilds it from
     * scratch each time.
     */
    public static ArrayList<String> selectedItems = new ArrayList<String>();
    /**
     * Set in onCreate and cleared in onDestroy, so finishInstance can close a running picker from
     * outside.
     */
    public static LauncherActivity instance;
    
    
    private GridView gridView;
    private ImageButton functionButton;
    private ImageButton doneButton;
    private ImageButton cancelButton;
    private MenuItem functionMenuItem;
    private MenuItem doneMenuItem;
    /**
     * True only when the ButtonLocation preference is "0" and an action bar exists. In that case
     * the options menu carries the function, done and cancel actions, and the bottom button row is
     * hidden.
     */
    private boolean useActionBarButtons = false;
    /**
     * Comes from the SingleSelection extra. The first tapped app confirms at once, the title shows
     * no count, and the done and function controls are hidden.
     */
    private boolean singleSelection = false;
    /**
     * Comes from the AppLauncher extra. Confirmed items go to AppLauncher.instance instead of the
     * activity result, the function dialog is offered, and leaving calls AppLauncher.showLauncher.
     */
    private boolean appLauncherMode;
    /**
     * Keeps the first level of the function dialog so it can be dismissed once an item is added,
     * including from onActivityResult; itemDialog does the same for the second level.
     */
    private DialogInterface categoryDialog;
    private DialogInterface itemDialog;
    /**
     * One-based category from the first dialog's position plus one: 1 is an app shortcut, 2 a
     * system function and 3 a special function.
     */
    private int choiceCategory;
    /**
     * Function code looked up from systemFunctionCodes or specialFunctionCodes. Together with
     * choiceCategory it is the pending choice that onSaveInstanceState keeps.
     */
    private int choiceItem;
    /**
     * Upper bound on selected apps, taken from the MaxItemsToAdd extra; -1 means no bound.
     */
    private int maxItems = -1;
    /**
     * Keys in "package-class" form that must not appear in the grid. Entries are removed as they
     * match, so each entry hides at most one activity.
     */
    private ArrayList<String> excludeList;


    private String baseTitle;
    private String selectedTitleFormat;

    private Resources resources;

    /**
     * Static, so a recreated activity with saved state reuses the loaded apps and the selection.
     * After clearAppList it is null, which makes the next onCreate allocate fresh lists.
     */
    private static ArrayList<AppInfo> allApps;
    private static ArrayList<AppInfo> selectedApps;


    private PackageManager packageManager;
    private List<ResolveInfo> launchableActivities;
    // Function codes of the system function choices, in list order
    private static int[] systemFunctionCodes = new int[]{ 
                                             4, 5, 9, 13, 10, 11, 8, 12, 14, 15, 16, 6, 7
    };
    // Function codes of the special function choices, in list order
    private static int[] specialFunctionCodes = new int[] { 
                                             11, 8, 0, 10, 1, 9, 2};
    
    
    /**
     * Guards clearAppList against re-entry while it is already emptying the list.
     */
    private boolean clearing;
    private AppAdapter adapter;


    /**
     * Clears the shared app list before finishing, so the icons and labels are dropped even when
     * no back press or button runs.
     */
    public static void finishInstance()
    {
        if(instance != null)
        {
            instance.clearAppList();
            instance.finish();
        }
    }
    
    
    private View.OnTouchListener touchListener;
    
    
    /**
     * Sets the pressed background on ACTION_DOWN; handleButtonRelease restores the normal colour
     * on ACTION_UP.
     */
    private void highlightPressed(View view)
    {
        view.setBackgroundColor(0xff155477);
    }
    
    
    /**
     * Called on ACTION_UP from the bottom-row touch listener. It restores the normal background
     * and then dispatches on the view id to cancel, confirm or open the function dialog.
     */
    private void handleButtonRelease(View view)
    {
        if(!useActionBarButtons)
            BackButtonHelper.giveFeedback(view, false);
        
        view.setBackgroundColor(0xff334c61);

        int viewId = view.getId();

        if(viewId == R.id.action_cancel)
            cancelSelection();
        else if(viewId == R.id.action_done)
            confirmSelection();
        else if(viewId == R.id.action_function)
            showFunctionDialog();
    }
    
    
    
    /**
     * Nulls every AppInfo's fields before dropping the list, so AppInfo objects still held
     * elsewhere, such as in selectedApps, no longer carry icons or labels. Afterwards allApps is
     * null, the adapter reports zero items, and loadLaunchableApps does not reload until onCreate
     * makes a new list.
     */
    private void clearAppList()
    {
        if(clearing) return;
        clearing = true;
        
        if(allApps != null)
        {
            for(int i = 0; i < allApps.size(); i++)
            {
                AppInfo info = allApps.get(i);
                info.icon = null;
                info.label = null;
                info.packageName = null;
                info.className = null;
            }
            
            allApps.clear();
            allApps = null;
        }

        clearing = false;
    }
    
    
    /**
     * Queries launcher activities only when allApps exists and is empty; a list kept across a
     * recreation is only re-sorted and rebound. Each match becomes an AppInfo unless its key is in
     * excludeList. An empty result, such as when every app is excluded, shows a toast and leaves
     * an empty grid.
     */
    private void loadLaunchableApps()
    {
        if(allApps != null && allApps.size() == 0)
        {
             // Load installed applications
            packageManager = getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            launchableActivities = packageManager.queryIntentActivities(intent,  0);

            boolean iconOOM = false;
            boolean labelOOM = false;

            for(ResolveInfo ri : launchableActivities)
            {
                AppInfo appInfo = new AppInfo();

                // Missing activity info or names become empty strings, so the key built below
                // never contains a null part.
                if(ri.activityInfo != null)
                {
                    appInfo.packageName = ri.activityInfo.packageName;
                    appInfo.className = ri.activityInfo.name;

                    if(appInfo.packageName == null) appInfo.packageName = "";
                    if(appInfo.className == null) appInfo.className = "";
                }
                else
                {
                    appInfo.packageName = "";
                    appInfo.className = "";
                }


                // Ignore the items in the exclude list
                boolean excluded = false;

                // For package a.b and class a.b.Main the key is "a.b-a.b.Main", the same form that
                // confirmSelection writes and that excludeList holds.
                String key = String.format("%s-%s", appInfo.packageName, appInfo.className);

                if(excludeList != null)
                {
                    // Test if the item is in the exclude list
                    for(String exAppItem : excludeList)
                    {
                    	if(exAppItem != null && key.compareTo(exAppItem) == 0)
                    	{
                    	    // Remove this item from the exclude list
                    	    excluded = true;
                    	    // The loop breaks right after the removal, so the list is not iterated
                    	    // further once it has changed.
                    	    excludeList.remove(exAppItem);
                    	    break;
                    	}
                    }
                }

                // Exclude the items 
                if(excluded) continue;

               // After the first OutOfMemoryError while loading an icon, no further icons are
               // loaded and the remaining apps show none. Labels follow the same rule below.
               if(!iconOOM)
               {

                   try
                   {
                       appInfo.icon = ri.loadIcon(packageManager);
                   }
                   catch(OutOfMemoryError ex)
                   {
                       iconOOM = true;
                   }
               }

               CharSequence labelSeq = null;

               if(!labelOOM)
               {
                   try
                   {
                       labelSeq = ri.loadLabel(packageManager);
                   }
                   catch(OutOfMemoryError ex)
                   {
                       labelOOM = true;
                   } 
               }

               // Apps without a loaded label get the fixed placeholder, which keeps null away from
               // compareToIgnoreCase in the sort.
               if(labelSeq != null)
                   appInfo.label = labelSeq.toString();
               else
                   appInfo.label = "xxxxx";

                allApps.add(appInfo);
            }
        }
        
        if(allApps != null)
        {
            if(allApps.size() == 0)
            {
                Toast.makeText(this, R.string.all_apps_selected, Toast.LENGTH_LONG).show();
            }
            else
            {
                // Sorts labels case-insensitively; for example, "alpha", "Beta" and "gamma" stay
                // in that order instead of "Beta" coming first.
                Collections.sort(allApps, new Comparator<AppInfo>()
                {
                    @Override
                    public int compare(AppInfo object1, AppInfo object2)
                    {
                        return compareLabels(object1, object2);
                    }
                    
                    public int compareLabels(AppInfo object1, AppInfo object2)
                    {
                        return object1.label.compareToIgnoreCase(object2.label);
                    }
                });
            }
        }
        
        // A new adapter is bound on every load; it reads the static allApps directly rather than a
        // copy.
        adapter = new AppAdapter(this, R.layout.app_selector_item);

        gridView.setAdapter(adapter);
        

        // In launcher mode the menu overlay is hidden once the grid is ready.
        if(appLauncherMode && TopOverlayService.menuOverlay != null)
            TopOverlayService.menuOverlay.hide();
    }
    
    
    
    private void cancelSelection()
    {
        // Launcher mode runs AppLauncher.showLauncher before closing, as in onBackPressed and the menu
        // cancel.
        if(appLauncherMode)
            AppLauncher.showLauncher();

        finish();
        
        clearAppList();
    }
    
    
    
    /**
     * Rebuilds selectedItems from selectedApps in tap order, hands them over and finishes.
     * clearAppList runs afterwards, so the keys must be copied out of the AppInfo objects before
     * their fields are nulled.
     */
    private void confirmSelection()
    {
        selectedItems.clear();

        for(AppInfo appInfo : selectedApps)
        {
            selectedItems.add(String.format("%s-%s", appInfo.packageName, appInfo.className));
        }
       
      
        // Launcher mode passes the result through AppLauncher.instance, which must exist at this
        // point; otherwise the keys travel back as the ItemSelected extra.
        if(appLauncherMode)
        {
            AppLauncher.instance.applyPendingItems();
        }
        else
        {
            Intent data = new Intent(); 

            data.putStringArrayListExtra("ItemSelected", selectedItems);

            // Activity finished ok, return the data
            setResult(RESULT_OK, data);      
        }
        
        finish();
        
        clearAppList();
        

    }
    
    
    
    /**
     * Builds a two-level dialog. In the first list, position 0 opens ShortcutPickerDialog, and the
     * request code 1 branch of onActivityResult takes the shortcut it returns. Positions 1 and 2
     * open a second list from arrayIds[which - 1], and the tapped position there is mapped to a
     * function code. Some codes need a minimum Android version or enabled accessibility before the
     * item is added through AppLauncher.instance.setItemFromCode.
     */
    private void showFunctionDialog()
    {
        // Ask user to choose the other items
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.other_item_categories);
        
        builder.setSingleChoiceItems(R.array.app_launcher_choices, -1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                categoryDialog = dialog;
                choiceCategory = which + 1;
                
                ListView lv = ((AlertDialog)dialog).getListView();
                // The checked row's text becomes the title of the shortcut picker or of the next
                // dialog.
                String title = lv.getAdapter().getItem(lv.getCheckedItemPosition()).toString();
                

                // Indexed by which - 1, so which 1 gives the system list and which 2 the special
                // list.
                int[] arrayIds = new int[]{R.array.app_launcher_system_function_choices, R.array.app_launcher_special_function_choices};
                                                                    
    
                if(choiceCategory == 1)
                {
                    // App shortcut
                    ShortcutPickerDialog.show(LauncherActivity.this, title, 1);
                }
                else
                {
                    // System or special function list
                    AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
    
                    builder.setTitle(title);
                    
                    builder.setSingleChoiceItems(arrayIds[which - 1], -1, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            itemDialog = dialog;
                            
                            
                            
                            // Example: category 3 and position 1 give specialFunctionCodes[1],
                            // which is code 8.
                            if(choiceCategory == 2)
                                choiceItem =  systemFunctionCodes[which];
                            else
                                choiceItem = specialFunctionCodes[which];
                            
                            // System codes 9, 13 and 4 and special code 11 are gated below; any
                            // other code is added straight away. Each gate returns early and
                            // leaves both dialogs open. Before an accessibility prompt returns,
                            // choiceCategory and choiceItem are already set, and the request code
                            // 3 branch of onActivityResult reads them.
                            if(choiceCategory == 2 && choiceItem == 9)
                            {
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                {
                                    Toast.makeText(LauncherActivity.this, R.string.require_android_5_or_above, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                else if(!SettingsActivity.isAccessibilityEnabled())
                                {
                                    // Prompt the user to enable accessibility 
                                    SettingsActivity.showAccessibilityWarning(LauncherActivity.this, 3, true);
                                    return;
                                }
                            }
                            else if(choiceCategory == 2 && choiceItem == 13)
                            {
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                                {
                                    Toast.makeText(LauncherActivity.this, R.string.require_android_7_or_above, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                else if(!SettingsActivity.isAccessibilityEnabled())
                                {
                                    // Prompt the user to enable accessibility 
                                    SettingsActivity.showAccessibilityWarning(LauncherActivity.this, 3, true);
                                    return;
                                }
                            }
                            else if(choiceCategory == 3 && choiceItem == 11)
                            {
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                {
                                    DialogUtils.showDialog(LauncherActivity.this, R.string.capture_screen, 
                                            R.string.capture_screen_usage, R.string.close, -1);
                                    return;
                                }
                                else
                                {
                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this);
                                    // The usage dialog appears only the first time: the flag is
                                    // committed before the dialog shows, and the item is added
                                    // from the dialog's callback. On later picks the code falls
                                    // through to the common path below.
                                    boolean captureScreenDlgDisplayed = pref.getBoolean("CaptureScreenUsageDisplayed", false);
                                    
                                    if(!captureScreenDlgDisplayed)
                                    {
                                        pref.edit().putBoolean("CaptureScreenUsageDisplayed", true).commit();
                                        
                                        
                                        new CheckBoxDialog(LauncherActivity.this, new CheckBoxDialog.CheckBoxDialogListener()
                                        { 
                                            @Override
                                            public void onResult(boolean alive, boolean checked)
                                            { 
                                                // Proceed to add a preset item
                                                AppLauncher.instance.setItemFromCode(choiceCategory, choiceItem);
                                               
                                                // Here dialog is the item dialog passed to the
                                                // enclosing onClick.
                                                dialog.dismiss();
                                                categoryDialog.dismiss();
                                                finish();
                                            }
                                            
                                        }, R.string.capture_screen, 
                                        R.string.capture_screen_usage,
                                        -1, R.string.close, -1, false).show();
                                        
                                        return;
                                    }
                                }
                            }
                            else if(choiceCategory == 2 && choiceItem == 4)
                            {
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                                {
                                    Toast.makeText(LauncherActivity.this, R.string.open_quick_setting_not_supported, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                else if(!SettingsActivity.isAccessibilityEnabled())
                                {
                                    // Prompt the user to enable accessibility 
                                    SettingsActivity.showAccessibilityWarning(LauncherActivity.this, 3, true);
                                    return;
                                }
                            }
            
                            
                            // Proceed to add a preset item
                            AppLauncher.instance.setItemFromCode(choiceCategory, choiceItem);
                           
                            // The item was just added through AppLauncher.instance, which must
                            // exist for that call; both dialog levels and the picker then close.
                            dialog.dismiss();
                            categoryDialog.dismiss();
                            finish();
                        }
                    });
                    
                    
                    builder.setNegativeButton(R.string.cancel, null);
                    AlertDialog itemChoiceDialog = builder.create();
                    itemChoiceDialog.show();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    
    /**
     * With 3 apps selected, selectedTitleFormat is filled with baseTitle and 3. With none
     * selected, or in single selection, the plain title is shown.
     */
    private void updateTitle()
    {
        if(selectedApps.size() > 0 && !singleSelection)
            setTitle(String.format(selectedTitleFormat, baseTitle, selectedApps.size()));
        else
            setTitle(baseTitle);
    }
    
    
    
    /**
     * Enables the done control only while at least one app is selected. The null checks matter
     * because onCreate calls this before onCreateOptionsMenu has set doneMenuItem.
     */
    private void updateDoneButton()
    {
        if(useActionBarButtons)
        {
            if(doneMenuItem != null)
            {
                if(selectedApps.size() > 0)
                {
                    doneMenuItem.setEnabled(true);
                    doneMenuItem.setIcon(R.drawable.done);
                }
                else
                {
                    doneMenuItem.setEnabled(false);
                    doneMenuItem.setIcon(R.drawable.done_disabled);
                }
            }
        }
        else
        {
            if(doneButton != null)
            {
                if(selectedApps.size() > 0)
                {
                    doneButton.setEnabled(true);
                    doneButton.setImageResource(R.drawable.done);
                }
                else
                {
                    doneButton.setEnabled(false);
                    doneButton.setImageResource(R.drawable.done_disabled);
                }
            }
        }
    }

  
    
    
    /**
     * Views of one grid cell, stored as the cell's tag so a recycled cell skips findViewById.
     */
    private class ViewHolder
    {
        ImageView iconView;
        ImageView checkView;
        TextView titleView;
    }
    
    /**
     * One launchable activity; selected mirrors whether it is in selectedApps.
     */
    private class AppInfo
    {
        public String label;
        public String packageName;
        public String className;
        public Drawable icon;
        public boolean selected;
    }

    
    
    /**
     * Request code 1 carries a shortcut, whose inner intent, name and icon go to
     * AppLauncher.instance.setItemFromIntent. Request code 3 completes the choice stored in
     * choiceCategory and choiceItem; that branch ignores resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 1 && resultCode == RESULT_OK && intent != null)
        {
            Intent shIntent = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if(shIntent == null)
                return;
            String shName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            
            String shortcutURI = shIntent.getDataString();
            
            if(shortcutURI != null)
            {
                // The data string is lowercased first, so "Tel:" also matches, and such an intent
                // gets ACTION_VIEW as its action.
                boolean call = shortcutURI.toLowerCase().contains("tel:");
                
                if(call)
                {
                    shIntent.setAction(Intent.ACTION_VIEW);
                }
            }
            
            AppLauncher.instance.setItemFromIntent(shIntent, shName, BackButtonHelper.loadShortcutIcon(this, intent));
            finish();
            
        }
        else if(requestCode == 3)
        {
            // Shows again the overlays that openAccessibilitySettings paused on API 26 and later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                TopOverlayService.resumeOverlays();
            SettingsActivity.updateAccessibilitySummary();
            
            // Proceed to add a preset item
            AppLauncher.instance.setItemFromCode(choiceCategory, choiceItem);
           
            // A picker made anew while the settings were open has no dialogs
            if(itemDialog != null)
                itemDialog.dismiss();
            if(categoryDialog != null)
                categoryDialog.dismiss();
            finish();
        }
    }
    
    
    /**
     * Launcher mode shows the launcher again. The list is cleared before the default back handling
     * finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        if(appLauncherMode)
            AppLauncher.showLauncher();
        
        clearAppList();
        
        super.onBackPressed();
    }
    

    
    /**
     * Saves the pending function choice, so an activity recreated while accessibility settings are
     * open still has it for onActivityResult.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("ChoiceCategory", choiceCategory);
        outState.putInt("ChoiceItem", choiceItem);
    }

    /**
     * instance is set first, so finishInstance works as soon as the activity exists. The extras,
     * views and button placement are read before loadLaunchableApps, which uses excludeList,
     * gridView and appLauncherMode. updateDoneButton runs only after the done button has been
     * found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        instance = this;

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.app_selector);

        // The choice waiting for the accessibility prompt outlives a recreation
        if(savedInstanceState != null)
        {
            choiceCategory = savedInstanceState.getInt("ChoiceCategory");
            choiceItem = savedInstanceState.getInt("ChoiceItem");
        }

        functionButton = (ImageButton)findViewById(R.id.action_function);
        doneButton = (ImageButton)findViewById(R.id.action_done);
        cancelButton = (ImageButton)findViewById(R.id.action_cancel);

        gridView = (GridView)findViewById(R.id.gridview);
        
        LinearLayout buttonsLayout = (LinearLayout)findViewById(R.id.appselector_linearlayout);

        Intent intent = getIntent();
        maxItems = intent.getIntExtra("MaxItemsToAdd", -1);
        singleSelection = intent.getBooleanExtra("SingleSelection", false);
        appLauncherMode = intent.getBooleanExtra("AppLauncher", false);
        excludeList = intent.getStringArrayListExtra("ExcludeList");

        resources = getResources();

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // ButtonLocation "0" (default "1") asks for action-bar buttons; the API and action bar
        // checks below can still turn this off.
        if(pref.getString("ButtonLocation", "1").compareTo("0") == 0)
            useActionBarButtons = true;
        else
            useActionBarButtons = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // honeycomb or above
            ActionBar actionBar = getActionBar();

            if(actionBar != null)
                actionBar.setDisplayShowHomeEnabled(false);
            else
                useActionBarButtons = false; // No action bar available
        }
        else
            useActionBarButtons = false;

        if(useActionBarButtons)
        {
            // Hide the buttons at the bottom
            buttonsLayout.setVisibility(View.GONE);
        }
        else
        {
            buttonsLayout.setVisibility(View.VISIBLE);

            // Single selection leaves only cancel in the row (weight sum 1). A plain picker keeps
            // cancel and done (2). Launcher mode keeps all three buttons.
            if(singleSelection)
            {
                buttonsLayout.setWeightSum(1);
                functionButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }
            else if(!appLauncherMode)
            {
                buttonsLayout.setWeightSum(2);
                functionButton.setVisibility(View.GONE);
            }

            touchListener = new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    final int action = event.getAction();

                    if(action == MotionEvent.ACTION_DOWN)
                    {
                        // Highlight the pressed button
                        highlightPressed(v);
                    }
                    else if(action == MotionEvent.ACTION_UP)
                    {
                        // Resume the pressed color
                        handleButtonRelease(v);
                    }

                    // Returning false leaves the event unconsumed, so the button's default touch
                    // handling still runs.
                    return false;
                }
            };

            functionButton.setOnTouchListener(touchListener);
            cancelButton.setOnTouchListener(touchListener);
            doneButton.setOnTouchListener(touchListener);

            // The done button starts disabled because nothing is selected yet.
            doneButton.setEnabled(false);
            doneButton.setImageResource(R.drawable.done_disabled);
        }


        // Both lists are created together the first time. A fresh start empties kept lists so
        // loadLaunchableApps queries again. A restore from saved state keeps them, and with them
        // the current selection.
        if(allApps == null)
        {
            allApps = new ArrayList<AppInfo>();
            selectedApps = new ArrayList<AppInfo>();
        }
        else
        {
            // Keep the lists when the activity is recreated from a saved state
            if(savedInstanceState == null)
            {
                allApps.clear();
                selectedApps.clear();
            }
        }

        loadLaunchableApps();
        
        // baseTitle is the title before any count is added; updateTitle builds on it.
        baseTitle = getTitle().toString();
    
        selectedTitleFormat = getResources().getString(R.string.app_selector_title);

        updateTitle();

        updateDoneButton();

        // Shows the launcher message only once; the AppSelectorShowMsg flag is committed right
        // after the dialog is shown.
        if(appLauncherMode && !pref.getBoolean("AppSelectorShowMsg", false))
        {
            DialogUtils.showDialog(this, 
                    R.string.app_launcher, 
                    R.string.app_selector_other_items_msg, R.string.close, -1);

            pref.edit().putBoolean("AppSelectorShowMsg", true).commit();
        }
    }


    /**
     * Outside action-bar mode no menu is inflated, so the options menu stays empty. Calling
     * updateDoneButton here matches doneMenuItem to a selection kept across a recreation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if(useActionBarButtons)
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.app_selector, menu);

            doneMenuItem = menu.findItem(R.id.action_done);
            functionMenuItem = menu.findItem(R.id.action_function);
            
            if(singleSelection)
            {
                if(doneMenuItem != null) doneMenuItem.setVisible(false);
                if(functionMenuItem != null) functionMenuItem.setVisible(false);
            }
            else if(!appLauncherMode)
            {
                // Hide the function item outside the app launcher
                functionMenuItem.setVisible(false);
            }
        }

        updateDoneButton();

        return true; 
    }
    
    
    
    /**
     * Clears instance and resets AppLauncher.launching when the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        instance = null;
        AppLauncher.launching = false;
    }
    
 

    /**
     * Binds the static allApps to grid cells and holds no copy of it, so changes to allApps show
     * after the grid redraws.
     */
    public class AppAdapter extends BaseAdapter
    {
        private Context context;
        private int layoutResId;
        private LayoutInflater inflater;

        public AppAdapter(Context context, int layoutResId)
        {
            this.context = context;
            this.layoutResId = layoutResId;
            inflater = ((Activity)this.context).getLayoutInflater();
        }


        public int getCount()
        {
            return allApps == null ? 0 : allApps.size();
        }


        public Object getItem(int position)
        {
            return allApps == null ? null : allApps.get(position);
        }


        public long getItemId(int position)
        {
            return position;
        }


        /**
         * Reuses convertView when one is given. Each bind stores the position in the check view's
         * tag, which the click listener reads back to find the AppInfo.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            ViewHolder holder;
            
            if(v == null)
            {
                v = inflater.inflate(layoutResId, parent, false);

                holder = new ViewHolder();
                holder.iconView = (ImageView)v.findViewById(R.id.imageViewIcon);
                holder.checkView = (ImageView)v.findViewById(R.id.imageViewChecked);

                holder.titleView = (TextView)v.findViewById(R.id.textviewTitle);


                holder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.iconView.setPadding(0, 0, 0, 0);

                v.setOnClickListener(itemClickListener);
                v.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)v.getTag();
            }

            // Guards against a list that was cleared or shortened since the grid asked for this
            // position.
            if(holder != null && allApps != null && position >= 0 && position < allApps.size())
            {
                AppInfo appInfo = allApps.get(position);

                if(appInfo != null)
                {
                    holder.iconView.setImageDrawable(appInfo.icon);
                    holder.titleView.setText(appInfo.label);
                    holder.checkView.setTag(position);

                    if(appInfo.selected)
                        holder.checkView.setVisibility(View.VISIBLE);
                    else
                        holder.checkView.setVisibility(View.INVISIBLE);
                }
            }
            
            return v;
        }

        
        /**
         * Toggles the tapped app. Selecting adds it to selectedApps and, in single selection,
         * confirms at once; deselecting removes it. The title and done control are then refreshed.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(v == null || allApps == null)
                    return;
                
                ViewHolder holder = (ViewHolder)v.getTag();
               
                if(holder == null) return;

                ImageView checkView = holder.checkView;

                if(checkView == null) return;

                // The position that getView stored for this cell.
                int position = (Integer)checkView.getTag();

                if(position < 0 || position >= allApps.size())
                    return;
                
                AppInfo appInfo = allApps.get(position);

                if(appInfo == null) return;

                appInfo.selected = !appInfo.selected;

                if(appInfo.selected)
                {
                    checkView.setVisibility(View.VISIBLE);
                    selectedApps.add(appInfo);

                    if(singleSelection)
                    {
                        // Done on single selection
                        confirmSelection();
                    }
                }
                else
                {
                    checkView.setVisibility(View.INVISIBLE);
                    selectedApps.remove(appInfo);
                }

                // Undoes a selection that goes over the bound. With maxItems 2 and two apps
                // already selected, a third tap makes the size 3, so a toast shows and that app is
                // unselected again.
                if(maxItems != -1 && selectedApps.size() > maxItems) 
                {
                    Toast.makeText(LauncherActivity.this, 
                            String.format(resources.getString(R.string.no_more_apps_can_be_added), maxItems),
                            Toast.LENGTH_LONG).show();

                    appInfo.selected = false;
                    checkView.setVisibility(View.INVISIBLE);
                    selectedApps.remove(appInfo);
                }

                updateTitle();

                if(useActionBarButtons)
                {
                    if(selectedApps.size() > 0)
                    {
                        doneMenuItem.setEnabled(true);
                        doneMenuItem.setIcon(R.drawable.done);
                    }
                    else
                    {
                        doneMenuItem.setEnabled(false);
                        doneMenuItem.setIcon(R.drawable.done_disabled);
                    }
                }
                else
                {
                    if(selectedApps.size() > 0)
                    {
                        doneButton.setEnabled(true);
                        doneButton.setImageResource(R.drawable.done);
                    }
                    else
                    {
                        doneButton.setEnabled(false);
                        doneButton.setImageResource(R.drawable.done_disabled);
                    }
                }
            }
        };
    }

    

 
    /* Handles item selections - Called when the user clicks on a menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Done and function call the same methods as the bottom buttons. Menu cancel reshows the
        // launcher in launcher mode and then finishes.
        switch(item.getItemId())
        {
            case R.id.action_function:
            {
                showFunctionDialog();
                break;
            }
            case R.id.action_cancel:
            {
                if(appLauncherMode)
                    AppLauncher.showLauncher();
                
                finish();
                break;
            }    
            case R.id.action_done:
            {
                confirmSelection();
                break;
            }
        }
        
        return super.onOptionsItemSelected(item);
    }
    

}
