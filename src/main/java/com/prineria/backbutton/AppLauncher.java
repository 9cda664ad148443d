/*
 * Shows a full-screen overlay window holding up to seven swipeable grid pages of shortcut slots,
 * and lets the user launch, add, delete and rearrange them. The constructor inflates the layout,
 * attaches it through WindowManager and registers a global-layout listener. The first layout pass
 * sizes the grid, then loads every page's slots from its own SharedPreferences file; later passes
 * switch the shown page between its stored portrait list and a transposed landscape list. Touches
 * on the grids drive a press, drag and release sequence, and a long-press callback toggles edit
 * mode. Edits mark a page dirty, and saveItems writes dirty pages back when the launcher hides.
 */
package com.prineria.backbutton;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;

public class AppLauncher implements DelayedUpdater.UpdateListener {
  /**
   * Number of grid pages the layout provides; gridIds must hold at least this many ids because the
   * constructor indexes it from 0 to maxPages - 1.
   */
  public static int maxPages = 7;

  /**
   * Layout ids of the page grids in page order; page i uses gridIds[i], and the order must match
   * the flipper's children.
   */
  private static int[] gridIds = new int[] {
      R.id.gridview0,
      R.id.gridview1,
      R.id.gridview2,
      R.id.gridview3,
      R.id.gridview4,
      R.id.gridview5,
      R.id.gridview6
  };

  /**
   * Per-page state. items is the slot list in stored order, so index i matches preference key "i";
   * reversedItems is a landscape arrangement built lazily from the same LauncherItem objects;
   * visibleItems is whichever of the two the adapter currently shows. dirty marks the page for
   * saveItems, and filledCount counts its non-empty slots.
   */
  private class PageState {
    public SharedPreferences prefs;
    public GridView gridView;
    public ItemAdapter adapter;
    public ArrayList<LauncherItem> visibleItems;
    public ArrayList<LauncherItem> items;
    public ArrayList<LauncherItem> reversedItems;
    public boolean dirty;
    public int filledCount;
  };

  private PageState[] pages;

  /**
   * Adapter that binds a LauncherItem list to grid cells. Its list reference can be swapped with
   * setItems, which must be followed by notifyDataSetChanged for the grid to redraw.
   */
  public class ItemAdapter extends BaseAdapter {
    private Context context;
    private int layoutId;
    private ArrayList<LauncherItem> items;
    private LayoutInflater inflater;

    public ItemAdapter(Context c, int layout, ArrayList<LauncherItem> data) {
      context = c;
      layoutId = layout;
      items = data;
      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<LauncherItem> data) {
      items = data;
    }

    public int getCount() {
      return items.size();
    }

    public Object getItem(int position) {
      return items.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses convertView through the ItemViewHolder stored in its tag. The delete cross is shown
     * only in edit mode and only on non-empty slots; an item with no action leaves the recycled
     * cell's old icon and cross as they were.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      ItemViewHolder holder;

      if (convertView == null) {
        convertView = inflater.inflate(layoutId, parent, false);
        holder = new ItemViewHolder();

        holder.icon = (ImageView)convertView.findViewById(R.id.imageViewIcon);
        holder.cross = (ImageView)convertView.findViewById(R.id.imageViewCross);
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        holder.icon.setPadding(0, 0, 0, 0);
        convertView.setTag(holder);
      } else {
        holder = (ItemViewHolder)convertView.getTag();
      }

      if (holder != null && position < items.size()) {
        LauncherItem item = items.get(position);
        if (item != null && item.action != null) {
          holder.icon.setImageDrawable(item.action.icon);

          if (editMode && !item.empty)
            holder.cross.setVisibility(View.VISIBLE);
          else
            holder.cross.setVisibility(View.INVISIBLE);
        }
      }
      return convertView;
    }

    class ItemViewHolder {
      ImageView icon;
      ImageView cross;
    }
  }

  /**
   * One grid slot. An empty slot still carries the placeholder action made by resetItem. copyFrom
   * copies the action reference and the empty flag; the ButtonItem itself is not copied.
   */
  private class LauncherItem {
    public LauncherItem() {
    }

    public LauncherItem(LauncherItem a) {
      copyFrom(a);
    }

    public void copyFrom(LauncherItem a) {
      action = a.action;
      empty = a.empty;
    }

    public ButtonItem action;
    public boolean empty;
  }

  /**
   * Set by the constructor and cleared by destroy; the static helpers and the auto-close timer act
   * only through it, so they do nothing after destroy.
   */
  public static AppLauncher instance;
  /**
   * True while the LauncherActivity picker is open; toggle then brings that activity forward
   * instead of showing or hiding the overlay.
   */
  public static boolean launching;

  public boolean shown;
  private Intent launchIntent;
  private Display display;
  private Context context;

  private WindowManager windowManager;
  private WindowManager.LayoutParams layoutParams;

  private Resources resources;
  private View rootView;
  private ViewFlipper pageFlipper;
  private DotIndicator pageIndicator;
  private TextView editingMessage;
  private TextView usageTips;
  private Bitmap backgroundBitmap;
  private Bitmap rotatedBitmap;
  private Bitmap reversedBitmap;
  private int backgroundRotation;
  /**
   * Maps keys of the form "a<type>i<name>" to drawable resource ids; it is filled once by
   * loadIconCache and read by getIconDrawable.
   */
  private Hashtable<String, Integer> iconCache = new Hashtable<String, Integer>();
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  private DelayedUpdater longPressTimer;
  private RepeatingTimer autoCloseTimer;
  private ImageView backgroundView;

  /**
   * Press and drag state: pressedIcon and pressedIndex mark the cell touched on ACTION_DOWN, and
   * dragIcon and dragTargetIndex mark the cell currently under the finger while dragging.
   */
  private ImageView pressedIcon;
  private ImageView dragIcon;
  private int dragSlop;
  private int downX;
  private int downY;
  private long downTime;
  private boolean editMode;
  private boolean dragStarted;
  private boolean ignoreRelease;
  private boolean windowAttached;
  private boolean showSwitcher;

  private String packageName;
  private String actionsPrefsName;
  private String selfKey;

  /**
   * Slot picked for adding an item. setItemFromIntent, setItemFromCode and applyPendingItems apply
   * it to whichever page is displayed when they run.
   */
  private int editIndex;
  private int pressedIndex;
  private int dragTargetIndex;
  /**
   * An ARGB color with only the alpha byte set, used as the root view's background.
   */
  private int backgroundAlpha;

  private String columnsClassName;
  private String columnsFieldName;
  /**
   * Field looked up by reflection and cached, read by getColumnCount on releases before Honeycomb.
   */
  private Field columnsField;
  private int searchRadius;

  /**
   * Number of leading characters that loadItem skips before passing a stored entry's payload to
   * ItemFactory.
   */
  private int iconOffset;
  private int rowCount;
  private int columnCount;
  /**
   * Slots per page. It stays 0 until the first layout pass sets it, and that 0 is how the layout
   * listener tells its first pass from later ones.
   */
  private int itemCount;
  private int pageCount;
  private int cellPadding;
  private int cellSize;
  private int highlightColor;

  private static final int DOUBLE_CLICK_TIMEOUT = 1000;

  public AppLauncher(Context c) {
    instance = this;
    context = c;
    launching = false;
    packageName = context.getPackageName();
    actionsPrefsName = packageName + ".as";
    // loadItem treats an id-0 entry whose name equals this key as an empty slot; resetItem builds
    // its placeholder AppShortcut from the same two strings.
    selfKey = String.format("%s&%s", packageName, actionsPrefsName);
    searchRadius = (int)SettingsActivity.dpToPx(16);

    columnsClassName = BackButtonHelper.getString(62);
    columnsFieldName = BackButtonHelper.getString(63);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    // Hides the launcher once its delay expires. It is started after launching an item whose
    // closeMenu is set, and only when the delay is positive.
    autoCloseTimer = new RepeatingTimer(1, prefs.getInt("AppLauncherAutoCloseDelay", SettingsActivity.defaultAutoCloseDelay), false) {
      @Override
      public void run() {
        if (instance != null)
          instance.hide();
      }
    };

    launchIntent = new Intent(context, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
    resources = context.getResources();
    // Resources must be assigned before loadIconCache runs. Migration runs before any page
    // preferences are read, so old entries are already in "applauncher_actions" when the first
    // layout pass loads page 0.
    loadIconCache();
    migratePreferences();

    WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
    display = wm.getDefaultDisplay();
    highlightColor = android.graphics.Color.rgb(0, 50, 0);

    // If the helper string does not parse as an integer, the offset falls back to 100.
    try {
      iconOffset = Integer.valueOf(BackButtonHelper.getString(68)) - 378;
    } catch (Exception e) {
      iconOffset = 100;
    }

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    rootView = inflater.inflate(R.layout.app_launcher, null);
    windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    editingMessage = (TextView)rootView.findViewById(R.id.textViewEditingMsg);
    usageTips = (TextView)rootView.findViewById(R.id.textViewUsageTips);
    // Full-screen translucent overlay window; it stays invisible until toggle or showLauncher
    // makes it visible.
    layoutParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
        PixelFormat.TRANSLUCENT);

    pageCount = prefs.getInt("NumberOfPages", 1);
    backgroundAlpha = prefs.getInt("AppLauncherTransparency", SettingsActivity.defaultTransparency);
    // The transparency setting is mapped to an alpha byte and moved into the top byte. For
    // example, 40 gives 255 - 102 = 153, so the color is 0x99000000; 0 gives 0xff000000, which is
    // opaque black.
    backgroundAlpha = (int)(0xff - backgroundAlpha * 2.55) << 24;

    rootView.setVisibility(View.INVISIBLE);
    shown = false;
    rootView.setBackgroundColor(backgroundAlpha);
    rootView.setFocusable(true);
    backgroundView = (ImageView)rootView.findViewById(R.id.imageViewBackground);

    pageFlipper = (ViewFlipper)rootView.findViewById(R.id.viewFlipper);

    GridView[] gridViews = new GridView[maxPages];
    for (int i = 0; i < maxPages; ++i) {
      gridViews[i] = (GridView)rootView.findViewById(gridIds[i]);
    }

    // Removing the unused grids from the flipper makes child index i equal page index i for every
    // page in pages.
    for (int i = maxPages - 1; i >= pageCount; --i) {
      pageFlipper.removeView(gridViews[i]);
    }

    pages = new PageState[pageCount];
    for (int i = 0; i < pageCount; ++i) {
      pages[i] = new PageState();
      pages[i].gridView = gridViews[i];
      pages[i].gridView.setOnTouchListener(touchListener);
    }

    for (int i = 0; i < pageCount; ++i) {
      pages[i].gridView.setOnTouchListener(touchListener);
    }

    // The rest of the setup waits for the first page's layout, because the grid's height and
    // column count are only known after it has been measured.
    ViewTreeObserver vto = pages[0].gridView.getViewTreeObserver();
    if (vto != null) {
      layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // First pass. If a slot count is already saved, the saved column and row counts are
          // reused; otherwise rows are derived from the grid height. For example, with a height of
          // 800 px, cellSize 96, and 60 dp and 8 dp converting to 120 and 16 px, rows = 680 / 112
          // = 6, giving 24 slots with 4 columns.
          if (itemCount == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            itemCount = prefs.getInt("app_launcher_items_count2", -1);
            if (itemCount <= 0) {
              columnCount = getColumnCount();
              rowCount = (pages[0].gridView.getHeight() - (int)SettingsActivity.dpToPx(60)) / (cellSize + SettingsActivity.dpToPxInt(8));
              itemCount = columnCount * rowCount;

              SharedPreferences.Editor editor = prefs.edit();
              editor.putInt("app_launcher_cols_count", columnCount);
              editor.putInt("app_launcher_rows_count", rowCount);
              editor.putInt("app_launcher_items_count2", itemCount);
              editor.commit();

              SettingsActivity.restoreOrientation();
            } else {
              columnCount = prefs.getInt("app_launcher_cols_count", 0);
              rowCount = prefs.getInt("app_launcher_rows_count", 0);
            }

            for (int i = 0; i < pageCount; ++i) {
              // Page 0 reads "applauncher_actions", which migratePreferences also writes, and page
              // n reads "applauncher_actions" followed by n.
              String suffix = (i == 0 ? "" : String.valueOf(i));
              pages[i].prefs = context.getSharedPreferences("applauncher_actions" + suffix, Context.MODE_PRIVATE);
              pages[i].items = new ArrayList<LauncherItem>();
              // visibleItems starts as the same reference as items, because onRotationChanged
              // compares the two by reference to decide whether to switch lists.
              pages[i].visibleItems = pages[i].items;
              loadPageItems(pages[i].items, i);
              pages[i].adapter = new ItemAdapter(context, R.layout.app_launcher_grid_view_item, pages[i].visibleItems);
              pages[i].gridView.setAdapter(pages[i].adapter);
            }

            showSwitcher = prefs.getBoolean("ShowAppSwitcher", true);
            String fileName = prefs.getString("AppLauncherBackgroundImage", "");
            // This local value is stored into the backgroundRotation field by setBackgroundImage.
            int backgroundRotation = prefs.getInt("AppLauncherBackgroundImage_r", 0);
            setBackgroundImage(fileName, backgroundRotation);
          } else {
            // Layout passes after the first, such as those following a rotation, re-check
            // orientation and may swap the list the adapter shows.
            onRotationChanged();
          }

          // A re-layout rebinds the cells, so the delete crosses are shown again while edit mode
          // is on.
          if (editMode)
            setPageIconsVisibility(View.VISIBLE);
        }
      };

      vto.addOnGlobalLayoutListener(layoutListener);

      addWindowView();

      // Moves shorter than 3 dp on both axes are treated as part of a tap rather than a drag or
      // swipe.
      dragSlop = (int)(3 * SettingsActivity.screenMetrics.density);

      // Fires after 300 ms with this class as its listener; onUpdate then toggles edit mode.
      longPressTimer = new DelayedUpdater(this, 300);

      cellSize = (int)(48 * SettingsActivity.screenMetrics.density);
      // Padding used when highlighting an icon; for example, a 96 px cell gives 6 px.
      cellPadding = cellSize / 14;
    }

    if (pageCount > 1) {
      pageIndicator = new DotIndicator(context,
          (LinearLayout)rootView.findViewById(R.id.linearlayoutPageSwitcher), pageCount);

      // The saved page index is clamped to the current page count; a saved 5 with 3 pages opens
      // page 2.
      int lastPage = Math.min(prefs.getInt("LastActivePage", 0), pageCount - 1);
      pageIndicator.setSelected(lastPage);
      pageFlipper.setDisplayedChild(lastPage);

      pageIndicator.setListener(new DotIndicator.OnDotSelectedListener() {
        @Override
        public void onSelected(int dot) {
          // The slide direction follows the tapped dot's position relative to the current page.
          if (pageFlipper.getDisplayedChild() > dot) {
            pageFlipper.setInAnimation(context, R.anim.slide_in_from_left);
            pageFlipper.setOutAnimation(context, R.anim.slide_out_to_right);
          } else {
            pageFlipper.setInAnimation(context, R.anim.slide_in_from_right);
            pageFlipper.setOutAnimation(context, R.anim.slide_out_to_left);
          }
          pageFlipper.setDisplayedChild(dot);
        }
      });
    }
  }

  /**
   * The placeholder action has no icon, so the adapter shows an empty cell. Because saveItems
   * writes it like any other action, loadItem recognises it on reload through selfKey.
   */
  private void resetItem(LauncherItem item) {
    AppShortcut action = new AppShortcut(context, packageName, actionsPrefsName);
    action.icon = null;
    item.action = action;
    item.empty = true;
  }

  /**
   * Builds the landscape list by transposing the stored row-major grid (pos = columnCount * y +
   * x): output rows walk the stored columns from rightmost to leftmost, and each row takes
   * rotatedColumnCount cells down one column. Example: 4 columns, 24 items, 6 rotated columns and
   * a last visible position of 23 give 4 rows; the first row is stored positions 3, 7, 11, 15, 19
   * and 23. Cells with no stored source get fresh LauncherItems with no action.
   */
  private void loadVisibleItems(ArrayList<LauncherItem> destItems) {
    int currentPage = pageFlipper.getDisplayedChild();
    int origColumnCount = pages[currentPage].items.size();
    int rotatedColumnCount = getColumnCount();
    int rotatedRowCount = (pages[currentPage].gridView.getLastVisiblePosition() + 1) / rotatedColumnCount;
    int startColumn = columnCount - rotatedRowCount;

    for (int x = columnCount - 1; x >= startColumn; --x) {
      for (int y = 0; y < rotatedColumnCount; ++y) {
        if (x < 0) {
          destItems.add(new LauncherItem());
        } else {
          int pos = columnCount * y + x;
          if (pos < origColumnCount)
            destItems.add(pages[currentPage].items.get(pos));
          else
            destItems.add(new LauncherItem());
        }
      }
    }
  }

  /**
   * Reads itemCount slots, each from the key equal to its index.
   */
  private void loadPageItems(ArrayList<LauncherItem> destItems, int pageNumber) {
    for (int i = 0; i < itemCount; ++i)
      loadItem(destItems, i, pageNumber);
  }

  /**
   * Each call appends exactly one item, even on a blank entry, an unknown entry or an exception,
   * so a slot's list index stays equal to its preference key. In an entry, the first character
   * minus '0' is the item type, and the payload starts after iconOffset characters.
   */
  private void loadItem(ArrayList<LauncherItem> destItems, int i, int pageNumber) {
    try {
      LauncherItem item = new LauncherItem();
      String str = pages[pageNumber].prefs.getString(String.valueOf(i), "");
      if (str.length() == 0) {
        resetItem(item);
      } else {
        ButtonItem action = ItemFactory.createItem(context, str.charAt(0) - '0', str.substring(iconOffset));
        if (action == null) {
          resetItem(item);
          destItems.add(item);
          return;
        }

        item.action = action;
        // A stored placeholder counts as empty and is not added to filledCount.
        if (action.id == 0 && action.name.equals(selfKey)) {
          item.empty = true;
          action.icon = null;
        } else {
          item.empty = false;
          ++pages[pageNumber].filledCount;

          // Types 2 and above get a bundled icon when iconCache has a matching key; otherwise the
          // action keeps its own icon.
          if (action.id >= 2) {
            Drawable drawable = getIconDrawable(action.id, action.name);
            if (drawable != null)
              item.action.icon = drawable;
          }
        }
      }
      destItems.add(item);
    } catch (Exception e) {
      LauncherItem item = new LauncherItem();
      resetItem(item);
      destItems.add(item);
    }
  }

  /**
   * True if either the pre-migration count key or the current one holds a positive count.
   */
  public static boolean hasSavedItems(SharedPreferences prefs) {
    return prefs.getInt("app_launcher_items_count", -1) > 0 ||
           prefs.getInt("app_launcher_items_count2", -1) > 0;
  }

  /**
   * Unlike toggle, this neither leaves edit mode nor shows the usage tips; the switcher overlay
   * gets null in place of a sidebar.
   */
  public static void showLauncher() {
    if (instance != null) {
      instance.rootView.setVisibility(View.VISIBLE);
      instance.shown = true;

      if (instance.showSwitcher)
        TopOverlayService.buttonOverlay.show(null);
    }
  }

  /**
   * Showing touches only the displayed page, while hiding clears the crosses on every page.
   */
  private void setPageIconsVisibility(int visibility) {
    if (visibility == View.VISIBLE)
      setIconVisibility(pageFlipper.getDisplayedChild(), View.VISIBLE);
    else
      for (int i = 0; i < pageCount; ++i)
        setIconVisibility(i, View.INVISIBLE);
  }

  /**
   * Pairs grid child i with visibleItems entry i, and skips empty slots and items without an icon.
   */
  private void setIconVisibility(int currentPage, int visibility) {
    int count = pages[currentPage].gridView.getChildCount();
    for (int i = 0; i < count && i < pages[currentPage].visibleItems.size(); ++i) {
      LauncherItem item = pages[currentPage].visibleItems.get(i);
      if (item.action == null || item.action.icon == null || item.empty)
        continue;

      View view = pages[currentPage].gridView.getChildAt(i);
      if (view != null) {
        ItemAdapter.ItemViewHolder holder = (ItemAdapter.ItemViewHolder)view.getTag();
        if (holder.cross != null)
          holder.cross.setVisibility(visibility);
      }
    }
  }

  /**
   * Lets a touch in the gap between cells still pick a cell. It searches outward one pixel at a
   * time up to searchRadius (16 dp), testing left, right, up and down before the four diagonals,
   * and the first hit wins.
   */
  private int findNearestPosition(int xPos, int yPos) {
    GridView gridView = pages[pageFlipper.getDisplayedChild()].gridView;
    int pos;
    for (int i = 1; i <= searchRadius; ++i) {
      if ((pos = gridView.pointToPosition(xPos - i, yPos)) != GridView.INVALID_POSITION)
        return pos;

      if ((pos = gridView.pointToPosition(xPos + i, yPos)) != GridView.INVALID_POSITION)
        return pos;

      if ((pos = gridView.pointToPosition(xPos, yPos - i)) != GridView.INVALID_POSITION)
        return pos;

      if ((pos = gridView.pointToPosition(xPos, yPos + i)) != GridView.INVALID_POSITION)
        return pos;

      if ((pos = gridView.pointToPosition(xPos - i, yPos - i)) != GridView.INVALID_POSITION)
        return pos;

      if ((pos = gridView.pointToPosition(xPos + i, yPos - i)) != GridView.INVALID_POSITION)
        return pos;

      if ((pos = gridView.pointToPosition(xPos - i, yPos + i)) != GridView.INVALID_POSITION)
        return pos;

      if ((pos = gridView.pointToPosition(xPos + i, yPos + i)) != GridView.INVALID_POSITION)
        return pos;
    }
    return GridView.INVALID_POSITION;
  }

  /**
   * Opens the LauncherActivity picker. AppShortcuts already on the page are sent as
   * "package-class" strings to exclude, and the number of free slots is sent as the limit; for
   * example, 24 slots with 20 filled allow 4. The local itemCount counts the adapter's entries,
   * while this.itemCount is the slot count per page.
   */
  private void launchAddActivity(int index) {
    if (!launching) {
      int currentPage = pageFlipper.getDisplayedChild();
      launching = true;
      // Any earlier picker instance is finished before a new one can start.
      LauncherActivity.finishInstance();
      editIndex = index;

      ArrayList<String> excludes = new ArrayList<String>();
      int itemCount = pages[currentPage].adapter.getCount();
      int numberOfItems = 0;
      for (int ii = 0; ii < itemCount; ++ii) {
        LauncherItem item = (LauncherItem)pages[currentPage].adapter.getItem(ii);
        if (!item.empty && item.action != null) {
          if (item.action.id == 0)
            excludes.add(String.format("%s-%s", ((AppShortcut)item.action).packageName, ((AppShortcut)item.action).className));
          ++numberOfItems;
        }
      }

      int maxItemsToAdd = this.itemCount - numberOfItems;

      if (maxItemsToAdd > 0) {
        launchIntent.putExtra("MaxItemsToAdd", maxItemsToAdd);
        launchIntent.putExtra("AppLauncher", true);
        launchIntent.putStringArrayListExtra("ExcludeList", excludes);
        context.startActivity(launchIntent);
      }
    }
  }

  /**
   * Runs only while the pre-migration count key exists. Each non-blank old entry is copied to page
   * 0 with '0' prepended and '-' replaced by '&', so "a-b" becomes "0a&b". The old file is then
   * cleared and the count moved to the new key, so the next start skips this.
   */
  private void migratePreferences() {
    SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    int itemCount = mainPrefs.getInt("app_launcher_items_count", -1);
    if (itemCount == -1)
      return;

    SharedPreferences appPrefs = context.getSharedPreferences("applauncher_perferences", Context.MODE_PRIVATE);
    SharedPreferences.Editor dstPrefs = context.getSharedPreferences("applauncher_actions", Context.MODE_PRIVATE).edit();
    for (int i = 0; i < itemCount; ++i) {
      String str = appPrefs.getString(String.valueOf(i), "");
      if (str.length() > 0)
        dstPrefs.putString(String.valueOf(i), String.format("%s%s", '0', str.replace('-', '&')));
    }

    dstPrefs.commit();
    appPrefs.edit().clear().commit();

    SharedPreferences.Editor prefsEditor = mainPrefs.edit();
    prefsEditor.remove("app_launcher_items_count");
    prefsEditor.putInt("app_launcher_items_count2", itemCount);
    prefsEditor.commit();
  }

  /**
   * backgroundBitmap always aliases one of the two oriented fields, so it is only dropped here and
   * is not recycled a second time.
   */
  private void recycleBitmaps() {
    if (rotatedBitmap != null) {
      rotatedBitmap.recycle();
      rotatedBitmap = null;
    }

    if (reversedBitmap != null) {
      reversedBitmap.recycle();
      reversedBitmap = null;
    }

    backgroundBitmap = null;
  }

  /**
   * The loaded image sits in one oriented field, chosen by its saved rotation; this fills the
   * other field by turning the image 90 degrees the opposite way.
   */
  private void rotateBackground() {
    if (backgroundRotation == Surface.ROTATION_0 || backgroundRotation == Surface.ROTATION_180)
      reversedBitmap = SettingsActivity.rotateBitmap(backgroundBitmap, -90);
    else
      rotatedBitmap = SettingsActivity.rotateBitmap(backgroundBitmap, 90);
  }

  /**
   * Chooses the background copy for the reported display rotation, then corrects the rotation when
   * the grid's shape disagrees with it. For example, ROTATION_0 with width > height is treated as
   * ROTATION_90, so the landscape list is used. Finally it swaps the adapter to items or to the
   * lazily built reversedItems.
   */
  private void onRotationChanged() {
    int rotation;
    int currentPage = pageFlipper.getDisplayedChild();
    rotation = display.getRotation();
    int width = pages[currentPage].gridView.getWidth();
    int height = pages[currentPage].gridView.getHeight();

    if (backgroundBitmap != null) {
      if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
        if (rotatedBitmap == null)
          rotateBackground();

        backgroundView.setImageBitmap(rotatedBitmap);
      } else {
        if (reversedBitmap == null)
          rotateBackground();

        backgroundView.setImageBitmap(reversedBitmap);
      }
    }

    if ((((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && width > height) ||
        ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width < height)))
    {
      if (rotation == Surface.ROTATION_0)
        rotation = Surface.ROTATION_90;
      else if (rotation == Surface.ROTATION_90)
        rotation = Surface.ROTATION_180;
      else if (rotation == Surface.ROTATION_180)
        rotation = Surface.ROTATION_270;
      else
        rotation = Surface.ROTATION_0;
    }

    if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
         pages[currentPage].visibleItems != pages[currentPage].items) {

      // An active drag holds indices into the old list, so the selection is dropped before the
      // list changes.
      if (dragStarted)
        clearSelection();
      pages[currentPage].visibleItems = pages[currentPage].items;
      pages[currentPage].adapter.setItems(pages[currentPage].visibleItems);
      pages[currentPage].adapter.notifyDataSetChanged();
    } else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
               pages[currentPage].visibleItems != pages[currentPage].reversedItems) {

      if (dragStarted)
        clearSelection();
      // Built once and then reused; it keeps the column layout in effect when it was first built.
      if (pages[currentPage].reversedItems == null) {
        pages[currentPage].reversedItems = new ArrayList<LauncherItem>();
        loadVisibleItems(pages[currentPage].reversedItems);
      }
      pages[currentPage].visibleItems = pages[currentPage].reversedItems;
      pages[currentPage].adapter.setItems(pages[currentPage].visibleItems);
      pages[currentPage].adapter.notifyDataSetChanged();
    }
  }

  /**
   * Only dirty pages are written. Each file is cleared and rewritten from items in stored order,
   * including empty placeholders, as id followed by name. Edits made while the landscape list is
   * shown still reach items, because stored slots are the same LauncherItem objects in both lists.
   */
  private void saveItems() {
    for (int p = 0; p < pageCount; ++p) {
      if (!pages[p].dirty)
        continue;

      SharedPreferences.Editor editor = pages[p].prefs.edit();
      editor.clear();
      int i = 0;
      for (LauncherItem item : pages[p].items) {
        ButtonItem action = item.action;
        if (action != null)
          editor.putString(String.valueOf(i), String.format("%s%s", action.id, action.name));
        ++i;
      }
      editor.commit();
      pages[p].dirty = false;
    }
  }

  /**
   * If addView throws, windowAttached stays false; callers can check this through
   * isWindowAttached.
   */
  private void addWindowView() {
    try {
      try {
        windowManager.addView(rootView, layoutParams);
        windowAttached = true;
      } catch (Exception e) {
        windowAttached = false;
      }
    } catch (SecurityException se) {
      windowAttached = false;
    }
  }

  /**
   * Edit mode starts only when the page has filled slots and the long press landed on a non-empty
   * slot. The editing message appears only with several pages, where a drag outside edit mode
   * turns pages instead of moving icons.
   */
  private void enterEditMode() {
    int currentPage = pageFlipper.getDisplayedChild();
    if (pages[currentPage].filledCount != 0 &&
        pressedIndex != GridView.INVALID_POSITION &&
        !pages[currentPage].visibleItems.get(pressedIndex).empty) {
      editMode = true;
      setPageIconsVisibility(View.VISIBLE);
      if (pageCount > 1)
        editingMessage.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Resetting pressedIndex keeps a later release from acting on the slot pressed before leaving
   * edit mode.
   */
  private void exitEditMode() {
    setPageIconsVisibility(View.INVISIBLE);
    editingMessage.setVisibility(View.INVISIBLE);
    editMode = false;
    pressedIndex = GridView.INVALID_POSITION;
  }

  /**
   * From Honeycomb on, the grid reports its column count. Earlier releases read a reflective
   * field, looked up once and cached; if that fails, the count is estimated from the width the
   * same way rows are estimated from the height.
   */
  private int getColumnCount() {
    int columnCount;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      columnCount = pages[0].gridView.getNumColumns();
    } else {
      try {
        if (columnsField == null) {
          columnsField = Class.forName(columnsClassName).getDeclaredField(columnsFieldName);
          columnsField.setAccessible(true);
        }
        columnCount = (Integer)columnsField.get(pages[0].gridView);
      } catch (Exception e) {
        columnCount = (pages[0].gridView.getWidth() - (int)SettingsActivity.dpToPx(60)) / (cellSize + (int)SettingsActivity.dpToPx(8));
      }
    }
    return columnCount;
  }

  /**
   * Removes both highlights and resets every press and drag marker to its idle value.
   */
  private void clearSelection() {
    if (pressedIcon != null) {
      pressedIcon.setBackgroundColor(Color.TRANSPARENT);
      pressedIcon.setPadding(0, 0, 0, 0);
    }
    if (dragIcon != null) {
      dragIcon.setBackgroundColor(Color.TRANSPARENT);
      dragIcon.setPadding(0, 0, 0, 0);
    }
    dragIcon = pressedIcon = null;
    pressedIndex = dragTargetIndex = GridView.INVALID_POSITION;
    ignoreRelease = dragStarted = false;
  }

  /**
   * True when no page has a filled slot; toggle then shows the usage tips.
   */
  private boolean hasNoItems() {
    int i;
    for (i = 0; i < pageCount; ++i)
      if (pages[i].filledCount > 0)
        return false;
    return true;
  }

  private void loadIconCache() {
    String packageName = context.getPackageName();
    // The keys follow the "a<type>i<name>" pattern that getIconDrawable builds.
    String[] ids = new String[] {
        "a2i4", "a2i5", "a2i6", "a2i7",
        "a2i8", "a2i9", "a2i10", "a2i11", "a2i12", "a2i13", "a2i14", "a2i15", "a2i16",
        "a3i0", "a3i1", "a3i2", "a3i8", "a3i9", "a3i10", "a3i11"
    };

    for (int i = 0; i < ids.length; ++i) {
      iconCache.put(ids[i], resources.getIdentifier(ids[i], "drawable", packageName));
    }
  }

  /**
   * Builds the same key as loadIconCache; for example, type 3 with name "8" looks up "a3i8". A new
   * bitmap is decoded on every call.
   */
  public Drawable getIconDrawable(int type, String name) {
    Integer resId = iconCache.get(String.format("a%si%s", type, name));
    if (resId == null)
      return null;
    return new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, resId));
  }

  /**
   * Saves the displayed page when there are several pages. The layout listener is unregistered
   * only from Jelly Bean on, since the call used needs that release. Errors from removing a window
   * that is not attached are ignored.
   */
  public void destroy() {
    if (instance != null) {
      if (pageCount > 1)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
          .putInt("LastActivePage", pageFlipper.getDisplayedChild()).commit();

      if (layoutListener != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          ViewTreeObserver vto = pages[0].gridView.getViewTreeObserver();
          if (vto != null)
            vto.removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = null;
      }

      recycleBitmaps();
      if (rootView != null) {
        try {
          windowManager.removeView(rootView);
        } catch (Exception e) {
        }
      }

      instance = null;
    }
  }

  /**
   * Takes a raw alpha from 0 to 255, unlike the constructor's percentage mapping; 0x80 gives
   * 0x80000000.
   */
  public void setBackgroundAlpha(int value) {
    backgroundAlpha = value << 24;
    rootView.setBackgroundColor(backgroundAlpha);
  }

  /**
   * Long-press callback. ignoreRelease makes the next ACTION_UP skip its tap handling unless a
   * drag has started, because the drag branch is checked first. enterEditMode may decline, and
   * then nothing changes.
   */
  @Override
  public void onUpdate(int index, int arg) {
    ignoreRelease = true;
    BackButtonHelper.giveFeedback(rootView, true);
    if (editMode)
      exitEditMode();
    else
      enterEditMode();
  }

  /**
   * Stores a picked intent in the slot at editIndex on the displayed page. The intent is
   * parcelled, Base64-encoded, and joined with the label and the icon string by '&' into a type-1
   * item. Removing and re-adding the same object at editIndex keeps the item at its slot index.
   */
  public void setItemFromIntent(Intent newIntent, String label, Bitmap icon) {
    if (newIntent != null) {
      usageTips.setVisibility(View.INVISIBLE);

      int currentPage = pageFlipper.getDisplayedChild();
      LauncherItem item = pages[currentPage].visibleItems.get(editIndex);
      Parcel parcel = Parcel.obtain();
      newIntent.writeToParcel(parcel, 0);
      String intentText = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);
      parcel.recycle();
      item.action = ItemFactory.createItem(context, 1, String.format("%s&%s&%s", intentText, label, BackButtonHelper.bitmapToString(icon)));
      item.empty = false;
      pages[currentPage].visibleItems.remove(editIndex);
      pages[currentPage].visibleItems.add(editIndex, item);
      ++pages[currentPage].filledCount;
      pages[currentPage].dirty = true;
      showLauncher();
      pages[currentPage].adapter.notifyDataSetChanged();
    }
  }

  /**
   * While the picker is open, it is brought to the front. Otherwise a shown launcher saves and
   * hides, and a hidden one leaves edit mode, shows the tips if every page is empty, and passes
   * arg, cast to SideBar, to the switcher overlay.
   */
  public void toggle(Object arg) {
    if (launching) {
      context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
    } else {
      if (shown) {
        if (showSwitcher)
          TopOverlayService.buttonOverlay.hide();

        if (usageTips.getVisibility() == View.VISIBLE)
          usageTips.setVisibility(View.INVISIBLE);

        saveItems();
        rootView.setVisibility(View.INVISIBLE);
        shown = false;
      } else {
        rootView.setVisibility(View.VISIBLE);
        shown = true;

        if (editMode)
          exitEditMode();

        if (hasNoItems())
          usageTips.setVisibility(View.VISIBLE);

        if (showSwitcher)
          TopOverlayService.buttonOverlay.show((SideBar)arg);
      }
    }
  }

  /**
   * The loaded image goes into the oriented field that matches its rotation, and onRotationChanged
   * builds the other copy when it is needed. If no image loads, the saved file name and rotation
   * are reset. An OutOfMemoryError shows a toast and leaves the preferences unchanged.
   */
  public void setBackgroundImage(String fileName, int rotation) {
    recycleBitmaps();
    backgroundRotation = rotation;

    try {
      if (fileName != null && fileName.length() > 0) {
        backgroundBitmap = SettingsActivity.loadRotatedBitmap(fileName);
        if (backgroundBitmap != null)
          if (backgroundRotation == Surface.ROTATION_0 || backgroundRotation == Surface.ROTATION_180)
            rotatedBitmap = backgroundBitmap;
          else
            reversedBitmap = backgroundBitmap;
      }

      backgroundView.setImageBitmap(backgroundBitmap);
      if (backgroundBitmap == null) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("AppLauncherBackgroundImage", "");
        editor.putInt("AppLauncherBackgroundImage_r", 0);
        editor.commit();
      }
    } catch (OutOfMemoryError error) {
      for (int n = 1; n <= 2; ++n)
        Toast.makeText(context, R.string.app_launcher_background_image_error, Toast.LENGTH_LONG).show();
    }
  }

  public void setShowSwitcher(boolean value) {
    showSwitcher = value;
  }

  /**
   * A delay of 0 or less makes a launched item hide the launcher at once instead of starting the
   * timer.
   */
  public void setAutoCloseDelay(int delay) {
    autoCloseTimer.delayMillis = delay;
  }

  /**
   * Fills the slot at editIndex with an item of the given type whose name is the response code,
   * and attaches a bundled icon when iconCache has one.
   */
  public void setItemFromCode(int type, int responseCode) {
    usageTips.setVisibility(View.INVISIBLE);

    int currentPage = pageFlipper.getDisplayedChild();
    LauncherItem item = pages[currentPage].visibleItems.get(editIndex);
    item.action = ItemFactory.createItem(context, type, String.valueOf(responseCode));
    Drawable drawable = getIconDrawable(item.action.id, item.action.name);
    if (drawable != null)
      item.action.icon = drawable;
    item.empty = false;
    pages[currentPage].visibleItems.remove(editIndex);
    pages[currentPage].visibleItems.add(editIndex, item);
    ++pages[currentPage].filledCount;
    pages[currentPage].dirty = true;
    showLauncher();
    pages[currentPage].adapter.notifyDataSetChanged();
  }

  /**
   * Hiding always saves dirty pages and always leaves edit mode.
   */
  public void hide() {
    if (showSwitcher)
      TopOverlayService.buttonOverlay.hide();

    if (editMode)
      exitEditMode();

    saveItems();
    rootView.setVisibility(View.INVISIBLE);
    shown = false;
  }

  public boolean isWindowAttached() {
    return windowAttached;
  }

  public boolean isShown() {
    return shown;
  }

  /**
   * Returns true when the call consumed the event: from edit mode, it only leaves edit mode;
   * otherwise it hides the launcher.
   */
  public boolean hideIfShown() {
    if (!shown)
      return false;

    if (editMode)
      exitEditMode();
    else
      hide();
    return true;
  }

  /**
   * Detaches and re-attaches the root view; an error from detaching a view that is not attached is
   * ignored.
   */
  public void refreshWindow() {
    try {
      windowManager.removeView(rootView);
    } catch (Exception e) {
    }

    addWindowView();
  }

  public void removeWindow() {
    try {
      windowManager.removeView(rootView);
    } catch (Exception e) {
    }
  }

  /**
   * Re-registers the layout listener so the next layout pass re-checks rotation, then attaches the
   * window again.
   */
  public void restoreWindow() {
    ViewTreeObserver vto = pages[0].gridView.getViewTreeObserver();
    if (vto != null && layoutListener != null)
      vto.addOnGlobalLayoutListener(layoutListener);

    addWindowView();
  }

  /**
   * Fills empty slots on the displayed page with the "package-class" entries picked in
   * LauncherActivity. It starts at editIndex and runs to the end, then wraps from slot 0 up to
   * editIndex; for example, with editIndex 5 and slots 2, 5 and 9 free, the order is 5, 9, then 2.
   * Entries are removed from the shared list as they are used, and any left over stay in it.
   */
  public void applyPendingItems() {
    int startIndex;
    ArrayList<String> pendingItems = LauncherActivity.selectedItems;
    if (pendingItems.size() == 0)
      return;

    usageTips.setVisibility(View.INVISIBLE);

    int currentPage = pageFlipper.getDisplayedChild();
    pages[currentPage].dirty = true;

    for (startIndex = editIndex; startIndex < itemCount &&
                                 startIndex < pages[currentPage].visibleItems.size() &&
                                 pendingItems.size() > 0; ++startIndex) {
      LauncherItem item = pages[currentPage].visibleItems.get(startIndex);
      if (item.empty) {
        String str = pendingItems.remove(0);
        int index = str.indexOf('-');
        item.action = new AppShortcut(context, str.substring(0, index), str.substring(index + 1));
        item.empty = false;
        pages[currentPage].visibleItems.remove(startIndex);
        pages[currentPage].visibleItems.add(startIndex, item);
        ++pages[currentPage].filledCount;
      }
    }

    for (startIndex = 0; startIndex < editIndex &&
                         startIndex < pages[currentPage].visibleItems.size() &&
                         pendingItems.size() > 0; ++startIndex) {
      LauncherItem item = pages[currentPage].visibleItems.get(startIndex);
      if (item.empty) {
        String str = pendingItems.remove(0);
        int index = str.indexOf('-');
        item.action = new AppShortcut(context, str.substring(0, index), str.substring(index + 1));
        item.empty = false;
        pages[currentPage].visibleItems.remove(startIndex);
        pages[currentPage].visibleItems.add(startIndex, item);
        ++pages[currentPage].filledCount;
      }
    }

    showLauncher();
    pages[currentPage].adapter.notifyDataSetChanged();
  }

  /**
   * On DOWN, it records the press and schedules the long press. On MOVE past the slop, a drag
   * starts: icons move in single-page or edit mode, and otherwise the move is treated as a swipe.
   * On UP, it either turns the page, swaps two slots, or handles a tap, which deletes in edit mode
   * and otherwise adds or launches.
   */
  View.OnTouchListener touchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      int action = event.getAction();
      int xPos = (int)event.getX();
      int yPos = (int)event.getY();
      int currentPage = pageFlipper.getDisplayedChild();

      try {
        if (action == MotionEvent.ACTION_DOWN) {
          downTime = event.getEventTime();
          pressedIcon = dragIcon = null;
          pressedIndex = dragTargetIndex = GridView.INVALID_POSITION;
          ignoreRelease = dragStarted = false;

          downX = xPos;
          downY = yPos;

          // Outside edit mode, a touch between cells snaps to the nearest cell. In edit mode a
          // miss keeps INVALID_POSITION, so the release exits edit mode.
          int pos = pages[currentPage].gridView.pointToPosition(xPos, yPos);
          if (pos == GridView.INVALID_POSITION && !editMode) {
            if ((pos = findNearestPosition(xPos, yPos)) == GridView.INVALID_POSITION)
              return true;
          }

          if (pos < pages[currentPage].visibleItems.size()) {
            // In edit mode, empty slots cannot be pressed, so they cannot be dragged. Outside it,
            // pressing an empty slot leads to the picker on release.
            if (pages[currentPage].visibleItems.get(pos).empty) {
              if (!editMode)
                pressedIndex = pos;
            } else {
              pressedIndex = pos;
              View view = pages[currentPage].gridView.getChildAt(pos);
              if (view != null) {
                ItemAdapter.ItemViewHolder holder = (ItemAdapter.ItemViewHolder)view.getTag();
                pressedIcon = holder.icon;
              }
            }
            longPressTimer.schedule(xPos, yPos);
          }
        } else if (action == MotionEvent.ACTION_MOVE) {
          // Moves inside the slop are ignored, and so are moves on a single page that did not
          // start on a slot.
          if ((pageCount == 1 && pressedIndex == GridView.INVALID_POSITION) ||
              (Math.abs(xPos - downX) < dragSlop && Math.abs(yPos - downY) < dragSlop))
            return true;

          if (!dragStarted) {
            // The pressed icon is highlighted in orange only when moving icons is possible, which
            // is on a single page or in edit mode.
            if (pageCount == 1 || editMode)
              if (pressedIcon != null) {
                pressedIcon.setBackgroundColor(0xffc06000);
                pressedIcon.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
              }
            longPressTimer.start();
            dragStarted = true;
          }

          // With several pages outside edit mode, the move is a swipe, and the page change is
          // decided on UP.
          if (pageCount != 1 && !editMode)
            return true;

          int pos = pages[currentPage].gridView.pointToPosition(xPos, yPos);
          if (pos == GridView.INVALID_POSITION)
            return true;

          if (pressedIcon == null) {
            return true;
          }

          View view = pages[currentPage].gridView.getChildAt(pos);
          if (view == null) {
            dragIcon = null;
            dragTargetIndex = GridView.INVALID_POSITION;
            return true;
          }

          ImageView icon = ((ItemAdapter.ItemViewHolder)view.getTag()).icon;
          if (icon == null)
            return true;

          // When the finger reaches a new cell, the previous target's highlight is removed.
          if (dragIcon != null) {
            if (icon != dragIcon) {
              dragIcon.setBackgroundColor(Color.TRANSPARENT);
              dragIcon.setPadding(0, 0, 0, 0);
            }
          }
          dragIcon = icon;

          // Hovering back over the pressed cell cancels the drop target.
          if (dragIcon == pressedIcon) {
            dragIcon = null;
            dragTargetIndex = GridView.INVALID_POSITION;
            return true;
          }

          dragIcon.setBackgroundColor(highlightColor);
          // Empty targets get only the highlight color, while filled ones also get padding.
          if (!pages[currentPage].visibleItems.get(pos).empty)
            dragIcon.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
          dragTargetIndex = pos;
        } else if (action == MotionEvent.ACTION_UP) {
          if (dragStarted) {
            // Swipe branch. It applies only within 1000 ms of the press and past the slop; the
            // larger axis wins. Left or up shows the next page, right or down shows the previous
            // one, and ViewFlipper wraps at either end.
            if (pageCount != 1 && (!editMode || pressedIcon == null)) {
              if (event.getEventTime() - downTime <= DOUBLE_CLICK_TIMEOUT) {
                xPos = (int)event.getX();
                yPos = (int)event.getY();

                int deltaX = Math.abs(xPos - downX);
                int deltaY = Math.abs(yPos - downY);
                if (deltaX > dragSlop || deltaY > dragSlop) {
                  if (deltaX > deltaY) {
                    if (xPos < downX) { // slide to left
                      pageFlipper.setInAnimation(context, R.anim.slide_in_from_right);
                      pageFlipper.setOutAnimation(context, R.anim.slide_out_to_left);
                      pageFlipper.showNext();
                    } else { // slide to right
                      pageFlipper.setInAnimation(context, R.anim.slide_in_from_left);
                      pageFlipper.setOutAnimation(context, R.anim.slide_out_to_right);
                      pageFlipper.showPrevious();
                    }
                  } else {
                    if (yPos < downY) { // slide to top
                      pageFlipper.setInAnimation(context, R.anim.slide_in_from_bottom);
                      pageFlipper.setOutAnimation(context, R.anim.slide_out_to_top);
                      pageFlipper.showNext();
                    } else { // slide to bottom
                      pageFlipper.setInAnimation(context, R.anim.slide_in_from_top);
                      pageFlipper.setOutAnimation(context, R.anim.slide_out_to_bottom);
                      pageFlipper.showPrevious();
                    }
                  }
                  pageIndicator.setSelected(pageFlipper.getDisplayedChild());
                }
              }
            } else {
              // Swaps the contents of the two slots through a copy of the target, so filledCount
              // is unchanged.
              if (pressedIcon != null && dragIcon != null && pressedIndex != dragTargetIndex) {
                LauncherItem pos0 = pages[currentPage].visibleItems.get(pressedIndex);
                LauncherItem pos1 = pages[currentPage].visibleItems.get(dragTargetIndex);
                LauncherItem targetCopy = new LauncherItem(pos1);

                pos1.copyFrom(pos0);
                pos0.copyFrom(targetCopy);
                pages[currentPage].adapter.notifyDataSetChanged();
              }

              if (pressedIcon != null) {
                pressedIcon.setBackgroundColor(Color.TRANSPARENT);
                pressedIcon.setPadding(0, 0, 0, 0);
              }
              if (dragIcon != null) {
                dragIcon.setBackgroundColor(Color.TRANSPARENT);
                dragIcon.setPadding(0, 0, 0, 0);
              }
              // The page is marked dirty even when no swap took place.
              pages[currentPage].dirty = true;
            }
            longPressTimer.start();
          } else if (ignoreRelease) {
            ignoreRelease = false;
          } else {
            // An edit-mode tap on a filled slot turns it back into a placeholder, and edit mode
            // ends once the page has no filled slots; a tap that pressed no slot simply ends edit
            // mode.
            if (editMode) {
              if (pressedIndex != GridView.INVALID_POSITION) {
                LauncherItem item = pages[currentPage].visibleItems.get(pressedIndex);
                if (!item.empty) {
                  resetItem(item);
                  pages[currentPage].adapter.notifyDataSetChanged();
                  --pages[currentPage].filledCount;
                  pages[currentPage].dirty = true;
                  if (pages[currentPage].filledCount == 0)
                    exitEditMode();
                }
              } else {
                exitEditMode();
              }
            } else if (pressedIndex != GridView.INVALID_POSITION) {
              LauncherItem item = pages[currentPage].visibleItems.get(pressedIndex);
              if (item.empty)
                launchAddActivity(pressedIndex);
              else {
                item.action.launch(null);
                if (item.action.closeMenu) {
                  if (autoCloseTimer.delayMillis > 0)
                    autoCloseTimer.start();
                  else
                    hide();
                }
              }
            }
            longPressTimer.start();
            BackButtonHelper.giveFeedback(rootView, false);
          }
        }
      } catch (Exception e) {
        longPressTimer.start();
      }

      return true;
    }
  };
}
