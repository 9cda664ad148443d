/*
 * Lists the gesture-to-action bindings kept by AppInitializer and lets the user sort, add, edit
 * and remove them, and preview a gesture as an animation. The list, the binding under edit and the
 * pending edit are static, so they outlive one activity instance while EditGestureActivity runs.
 * Before launching that editor with request code 1 (edit) or 2 (add), this class fills
 * pendingEdit, then reads it back in onActivityResult to update AppInitializer and the local list.
 * After an add or edit it also checks whether the chosen action needs the accessibility service or
 * lock-screen permission. Toolbar controls live either in the action bar menu or in a bottom
 * button row, chosen by the "ButtonLocation" preference, and both routes call the same toggle
 * methods.
 */
package com.prineria.backbutton;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prineria.backbutton.SwipeDirectionDetector.Direction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class OptionsActivity extends Activity {
	
	/**
	 * Filled before the editor starts, with null fields for a new binding or the tapped row's
	 * values for an edit, and read again in onActivityResult.
	 */
	public static class PendingEdit {
		public GestureSequence gesture;
		public ButtonItem action;
	}
	
	/**
	 * One list row; visibility is a View visibility constant that getView applies to the row's
	 * delete button.
	 */
	static class GestureBinding {
		public GestureSequence gesture;
		public ButtonItem action;
		public int visibility;
		
		GestureBinding(GestureSequence gesture, ButtonItem action, int visibility) {
			this.gesture = gesture;
			this.action = action;
			this.visibility = visibility;
		}
	}
	
	/**
	 * Allocated once in onCreate and rebuilt from AppInitializer there unless an edit is
	 * outstanding.
	 */
	private static ArrayList<GestureBinding> bindings;
	/**
	 * The row object whose edit result is awaited; request 1 updates it in place.
	 */
	private static GestureBinding editingBinding;
	/**
	 * True orders rows by gesture length then gesture number, false by action id; onDestroy stores
	 * it as "ManageGestureSorting" 1 or 0.
	 */
	private static boolean sortByGesture;
	private static boolean buttonsInActionBar, editInProgress;	// remember status across activity instances
	public static PendingEdit pendingEdit;
	private GestureAdapter adapter;
	private Resources resources;
	private ListView gestureList;
	/**
	 * The menu items are only assigned in action-bar mode and the image buttons are only wired in
	 * bottom-row mode; enterRemovalMode and exitRemovalMode pick the pair by buttonsInActionBar.
	 */
	private MenuItem addMenuItem, removeMenuItem;
	private ImageButton orderingButton, addButton, removeButton;
	private ImageView animationView;
	private SharedPreferences prefs;
	/**
	 * Created on the first icon tap; dismissOverlay pauses it before every other user action.
	 */
	private IconAnimator overlay;
	/**
	 * removalMode is per instance and is carried across recreation through the "RemovalInProcess"
	 * saved-state key.
	 */
	private boolean removalMode, sideBarOnLeft;
	private String screenTitle;
	
	/**
	 * When set, request codes 1 and 2 end with a full reload of the list from AppInitializer,
	 * whatever the result code.
	 */
	public static boolean needsRefresh;
	
	@SuppressLint("ClickableViewAccessibility")
	private View.OnTouchListener touchListener;
	
	public OptionsActivity() {
		super();
	}
	
	/**
	 * Only changes the row fields; the caller must call notifyDataSetChanged for the rows to
	 * redraw.
	 */
	private void setDeleteButtonsVisible(boolean visible) {
		for (GestureBinding binding : bindings) {
			if (visible)
				binding.visibility = View.VISIBLE;
			else
				binding.visibility = View.INVISIBLE;
		}
	}
	
	/**
	 * The new order stays in force for later instances because onDestroy saves it.
	 */
	private void toggleSortOrder() {
		dismissOverlay();
		sortByGesture = !sortByGesture;
		sortBindings();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Null gesture and action tell the add path apart from an edit; request code 2 routes the
	 * result to the add branch.
	 */
	private void startAddGesture() {
		dismissOverlay();
		pendingEdit.gesture = null; pendingEdit.action = null;
		startActivityForResult(new Intent(this, EditGestureActivity.class), 2);
	}
	
	/**
	 * With no rows there is nothing to delete, so removal mode is never entered on an empty list.
	 */
	private void toggleRemovalMode() {
		dismissOverlay();
		if (bindings.size() == 0) return;
		if (removalMode) exitRemovalMode();
		else enterRemovalMode();
	}
	
	/**
	 * Disables adding while rows can be deleted and turns the remove control into a cancel
	 * control; the flag is set only after the rows show their delete buttons.
	 */
	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private void enterRemovalMode() {
		dismissOverlay();
		if (buttonsInActionBar) {
			addMenuItem.setEnabled(false);
			addMenuItem.setIcon(R.drawable.add_disabled);
			removeMenuItem.setIcon(R.drawable.cancel);
		}
		else {
			addButton.setEnabled(false);
			addButton.setImageResource(R.drawable.add_disabled);
			removeButton.setImageResource(R.drawable.cancel);
		}
		setDeleteButtonsVisible(true);
		adapter.notifyDataSetChanged();
		removalMode = true;
	}
	
	/**
	 * Rows deleted in this mode go through AppInitializer.removeBinding, which does not write
	 * preferences, so the saveToPreferences call here is what stores the deletions, after which
	 * the side bar overlay mode is refreshed.
	 */
	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private void exitRemovalMode() {
		dismissOverlay();
		if (buttonsInActionBar) {
			addMenuItem.setEnabled(true);
			addMenuItem.setIcon(R.drawable.add);
			removeMenuItem.setIcon(R.drawable.remove);
		}
		else {
			addButton.setEnabled(true);
			addButton.setImageResource(R.drawable.add);
			removeButton.setImageResource(R.drawable.remove);
		}
		setDeleteButtonsVisible(false);
		adapter.notifyDataSetChanged();
		removalMode = false;
		AppInitializer.saveToPreferences();

		if ((TopOverlayService.sideBarManager != null)) {
			TopOverlayService.sideBarManager.setOverlayMode(BackButtonHelper.isActivated());
		}
	}
	
	/**
	 * Places the animation view at one third of the display height and half its width, for example
	 * 640 and 540 on a 1080 by 1920 display; below API 13 the older getWidth and getHeight calls
	 * supply the size.
	 */
	@SuppressWarnings("deprecation")
	private void initAnimationView() {
		animationView = (ImageView)findViewById(R.id.imageViewAnimate);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			display.getSize(size);
		else {
			size.x = display.getWidth(); size.y = display.getHeight();
		}
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(animationView.getWidth(), animationView.getHeight());
		layout.topMargin = size.y / 3;
		layout.leftMargin = size.x / 2;
		animationView.setLayoutParams(layout);
	}
	
	/**
	 * Uses the singular format for zero or one binding; the format gets the activity's original
	 * title and the count.
	 */
	@SuppressWarnings("deprecation")
	private void updateTitle() {
		String titleFormat = (bindings.size() <= 1) ? resources.getString(R.string.manage_gesture_title_single) :
											resources.getString(R.string.manage_gesture_title);
		setTitle(String.format(titleFormat, screenTitle, bindings.size()));
	}
	
	/**
	 * Rebuilds every row from AppInitializer with hidden delete buttons, so any row object held in
	 * editingBinding is dropped; onCreate skips this during an edit for that reason.
	 */
	private void reloadBindings() {
		bindings.clear();
		for (Map.Entry<GestureSequence, ButtonItem> entry : AppInitializer.getEntries()) {
			bindings.add(new GestureBinding(entry.getKey(), entry.getValue(), View.INVISIBLE));
		}
		sortBindings();
	}
	
	private void sortBindings() {
		if (sortByGesture) sortByGestureOrder();
		else sortByActionOrder();
	}
	
	/**
	 * Shorter gestures come first; gestures of equal length are ordered by their toNumber value.
	 */
	private void sortByGestureOrder() {
		Collections.sort(bindings, new Comparator() {

			public int compare(Object obj1, Object obj2) {
				return compareBindings((GestureBinding)obj1, (GestureBinding)obj2);
			}

			public int compareBindings(GestureBinding lhs, GestureBinding rhs) {
				GestureSequence seq1 = lhs.gesture, seq2 = rhs.gesture;
				
				if (seq1.size() > seq2.size()) return 1;
				if (seq1.size() < seq2.size()) return -1;
				long num1 = seq1.toNumber(), num2 = seq2.toNumber();
				if (num1 > num2) return 1;
				if (num1 < num2) return -1;
				return 0;
			}
			
		});
	}
	
	/**
	 * Orders by action id; for id 1 both actions are cast to IntentShortcut and ordered by class
	 * name, returning 0 if either name is null, otherwise falling back to the action key.
	 */
	private void sortByActionOrder() {
		Collections.sort(bindings, new Comparator() {

			public int compare(Object obj1, Object obj2) {
				return compareBindings((GestureBinding)obj1, (GestureBinding)obj2);
			}

			public int compareBindings(GestureBinding lhs, GestureBinding rhs) {
				ButtonItem action1 = lhs.action, action2 = rhs.action;
				int id1 = action1.getId(), id2 = action2.getId();
				
				if (id1 > id2) return 1;
				if (id1 < id2) return -1;
				// for shortcuts, compare class names first
				if (id1 == 1) {
					String app1 = ((IntentShortcut)action1).getClassName();
					String app2 = ((IntentShortcut)action2).getClassName();
					if ((app1 == null) || (app2 == null)) return 0;
					int compareItem = app1.compareTo(app2);
					if (compareItem != 0) return compareItem;
				}
				return action1.getKey().compareTo(action2.getKey());
			}
			
		});
	}
	
	private void dismissOverlay() {
		if (overlay != null) overlay.pause();
	}
	
	/**
	 * Request codes: 1 edit, 2 add, 3 return from the accessibility warning, 4 return from the
	 * lock-screen warning; the two warnings are started below with codes 3 and 4.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {

			if (requestCode == 1) {
				// editingBinding is updated in place. This works only because onCreate skips
				// reloadBindings while editInProgress is set, so the object is still in the list.
				// A new process has no binding in edit, and the result is dropped.
				if (editingBinding == null) return;
				AppInitializer.replaceBinding(editingBinding.gesture, editingBinding.action, pendingEdit.gesture, pendingEdit.action);
				editingBinding.gesture = pendingEdit.gesture;
				editingBinding.action = pendingEdit.action;
				sortBindings();
				adapter.notifyDataSetChanged();
				editInProgress = false;
			}
			else if (requestCode == 2) {
				// An empty add result returns here, before the shared checks below read
				// pendingEdit.action.
				if ((pendingEdit.gesture == null) || (pendingEdit.action == null)) return;
				AppInitializer.addBinding(pendingEdit.gesture, pendingEdit.action);
				bindings.add(new GestureBinding(pendingEdit.gesture, pendingEdit.action, View.INVISIBLE));
				sortBindings();
				adapter.notifyDataSetChanged();
				updateTitle();
			}
			else if (requestCode == 3) {
				// On Android O and later the overlays are resumed after coming back from the
				// accessibility screen.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					TopOverlayService.resumeOverlays();
				SettingsActivity.updateAccessibilitySummary();
			}
			else if (requestCode == 4) {	// lock-screen permission
				SettingsActivity.checkLockScreenPermission(this);
				SettingsActivity.updateLockScreenSummary();
			}
			// For actions with id 2, each listed action name is paired with a minimum API level at
			// which it needs the accessibility service; the warning it shows returns with request
			// code 3, and name "2" also needs lock-screen permission, handled with code 4.
			if ((requestCode == 1) || (requestCode == 2)){
				if (pendingEdit.action.getId() == 2) {
					String actionName = pendingEdit.action.getName();
					if (!SettingsActivity.isAccessibilityEnabled()) {
						if (actionName.equals("0")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								SettingsActivity.showAccessibilityWarning(this, 3, true);
							else
								DialogUtils.showDialog(this, -1, R.string.back_button_not_supported, -1, R.string.close);
						}
						else if (actionName.equals("3")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								SettingsActivity.showAccessibilityWarning(this, 3, true);
						}
						else if (actionName.equals("4")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
								SettingsActivity.showAccessibilityWarning(this, 3, true);
						}
						else if (actionName.equals("13")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
								SettingsActivity.showAccessibilityWarning(this, 3, true);
						}
						else if (actionName.equals("9")) {
							if (BackButtonHelper.isLollipop())
								SettingsActivity.showAccessibilityWarning(this, 3, true);
						}
						else if (actionName.equals("17")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
								SettingsActivity.showAccessibilityWarning(this, 3, true);
						}
					}
					else if (actionName.equals("0") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN))
						DialogUtils.showDialog(this, -1, R.string.back_button_not_supported, -1, R.string.close);
					// check lock-screen permission
					if (actionName.equals("2") && !SettingsActivity.checkLockScreenPermission(this))
						SettingsActivity.showLockScreenWarning(this, 4, true);
				}
				// The side bar overlay mode is refreshed because the set of bindings may have
				// changed.
				if ((TopOverlayService.sideBarManager != null))
					TopOverlayService.sideBarManager.setOverlayMode(BackButtonHelper.isActivated());
			}
		}
		else if (resultCode == RESULT_CANCELED) {
			// A cancelled edit clears the flag so the next onCreate reloads the list.
			if (requestCode == 1)
				editInProgress = false;
			else if (requestCode == 3) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					TopOverlayService.resumeOverlays();
				SettingsActivity.updateAccessibilitySummary();
			}
		}
		if (((requestCode == 1) || (requestCode == 2)) && needsRefresh) {
			reloadBindings();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Back first leaves removal mode, which also saves deletions; only a second back closes the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if (removalMode) exitRemovalMode();
		else super.onBackPressed();
	}
	
	/**
	 * super.onCreate gets null, so no saved view state is restored; removalMode alone is read from
	 * savedInstanceState further down.
	 */
	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(null);
		setContentView(R.layout.manage_gesture);
		
		// Display metrics are set up once, using the real metrics, which include system bars, on
		// API 17 and later.
		if (!SettingsActivity.metricsInitialized) {
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = this.getWindowManager().getDefaultDisplay();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {	
				display.getRealMetrics(metrics);
			}
			else {
				display.getMetrics(metrics);
			}
			SettingsActivity.initDisplayMetrics(metrics);
		}
		
		orderingButton = (ImageButton)findViewById(R.id.action_ordering);
		addButton = (ImageButton)findViewById(R.id.action_add);
		removeButton = (ImageButton)findViewById(R.id.action_remove);
		gestureList = (ListView)findViewById(R.id.listView);
		LinearLayout buttonsLayout = (LinearLayout)findViewById(R.id.manage_gesture_linearlayout);
		resources = getResources();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);	// config manager
		// A "SideBarLocation" of "0" puts the side bar on the left, which mirrors arrows and
		// left-aligns them; a "ButtonLocation" of "0" puts buttons in the action bar, which is
		// forced off below Honeycomb.
		String sideBarLoc = prefs.getString("SideBarLocation", "1");
		sortByGesture = (prefs.getInt("ManageGestureSorting", 1) == 1);
		buttonsInActionBar = (prefs.getString("ButtonLocation", "1").compareTo("0") == 0);
		if (sideBarLoc.compareTo("0") == 0) sideBarOnLeft = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar bar = getActionBar();
			if (bar != null) bar.setDisplayShowHomeEnabled(false);
		}
		else buttonsInActionBar = false;
		if (pendingEdit == null) pendingEdit = new PendingEdit();
		if (bindings == null) bindings = new ArrayList<GestureBinding>();
		// Skipped during an edit so editingBinding stays one of the listed objects for
		// onActivityResult to update.
		if (!editInProgress) reloadBindings();
		adapter = new GestureAdapter(this, R.layout.manage_gesture_item, bindings);
		screenTitle = getTitle().toString();
		updateTitle();
		gestureList.setAdapter(adapter);
		gestureList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (removalMode) exitRemovalMode();
				else enterRemovalMode();
				return true;
			}
			
		});
		// A tap opens the editor with request code 1 only outside removal mode; in removal mode
		// only the delete buttons act.
		gestureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				GestureBinding binding = bindings.get(position);
				if (!removalMode) {
					editInProgress = true;
					editingBinding = binding;
					pendingEdit.gesture = binding.gesture;
					pendingEdit.action = binding.action;
					dismissOverlay();	// stop icon animation
					startActivityForResult(new Intent(OptionsActivity.this, EditGestureActivity.class), 1);
				}
			}
			
		});
		if (buttonsInActionBar) {
			buttonsLayout.setVisibility(View.GONE);
		}
		else {
			buttonsLayout.setVisibility(View.VISIBLE);
			// Darkens the button on press, restores it on release and dispatches by view id;
			// returning false lets the view's own handling run too.
			touchListener = new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundColor(0xff155477);
						break;
					case MotionEvent.ACTION_UP:
						if (!buttonsInActionBar) BackButtonHelper.giveFeedback(v, false);
						v.setBackgroundColor(0xff334c61);
						int buttonId = v.getId();
						if (buttonId == R.id.action_ordering) toggleSortOrder();
						else if (buttonId == R.id.action_add) startAddGesture();
						else if (buttonId == R.id.action_remove) toggleRemovalMode();
						break;
					default:
						break;
					}
					return false;
				}
				
			};
			orderingButton.setOnTouchListener(touchListener);
			addButton.setOnTouchListener(touchListener);
			removeButton.setOnTouchListener(touchListener);
		}
		// Icons for a restored removal mode are applied in onCreateOptionsMenu, since the menu
		// items exist only after that call.
		if (savedInstanceState != null)
			removalMode = savedInstanceState.getBoolean("RemovalInProcess");
		// display instructions for animations on first run
		if (!prefs.getBoolean("GestureAnimationUsageDisplayed", false)) {
			// The flag is saved on any dialog result, so the first-run note shows once.
			new CheckBoxDialog(this, new CheckBoxDialog.CheckBoxDialogListener() {
			
				public void onResult(boolean ok, boolean checked) {
					prefs.edit().putBoolean("GestureAnimationUsageDisplayed", true).commit();
				}
		
			}, R.string.gestures, R.string.gesture_first_display, -1, -1, R.string.close, false).show();
		}
	}
	
	/**
	 * Inflates the menu only in action-bar mode; calling enterRemovalMode here restores the
	 * removal icons after recreation.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (buttonsInActionBar) {
			getMenuInflater().inflate(R.menu.manage_gesture, menu);
			addMenuItem = menu.findItem(R.id.action_add);
			removeMenuItem = menu.findItem(R.id.action_remove);
		}
		if (removalMode) enterRemovalMode();
		return true;
	}
	
	/**
	 * Persists the sort order so the next instance starts with it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ManageGestureSorting", sortByGesture ? 1 : 0);
		editor.commit();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add:
			startAddGesture();
			break;
		case R.id.action_remove:
			toggleRemovalMode();
			break;
		case R.id.action_ordering:
			toggleSortOrder();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stores only removalMode, which onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("RemovalInProcess", removalMode);
	}
	
	/**
	 * Renders the shared bindings list; each row's icon, arrows and delete button carry the row
	 * position as their tag for the click listeners.
	 */
	public class GestureAdapter extends BaseAdapter {
		
		/**
		 * The tag is the row position set in getView, so any icon or arrow in a row animates that
		 * row's gesture.
		 */
		View.OnClickListener iconClickListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				showGestureOverlay((Integer)v.getTag());
			}
		};
		
		private Context context;
		private int layoutId;
		private ArrayList<GestureBinding> items;
		private LayoutInflater inflater;
		private View.OnClickListener deleteClickListener;
		
		@SuppressLint("InflateParams")
		@SuppressWarnings("deprecation")
		public GestureAdapter(Context context, int layoutId, ArrayList<GestureBinding> items) {
			this.context = context;
			this.layoutId = layoutId;
			this.items = items;
			inflater = ((Activity)this.context).getLayoutInflater();
			deleteClickListener = new View.OnClickListener() {

				// Removes the binding from AppInitializer and from the list; deleting the last row
				// leaves removal mode, which also saves.
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					GestureBinding binding = bindings.get(position);
					AppInitializer.removeBinding(binding.gesture, binding.action);
					bindings.remove(position);
					adapter.notifyDataSetChanged();
					if (bindings.size() == 0)
						exitRemovalMode();
					updateTitle();
				}
				
			};
		}
		
		/**
		 * The animator is built on first use, after layout, since initAnimationView reads the
		 * view's current width and height.
		 */
		@SuppressWarnings("deprecation")
		private void showGestureOverlay(int position) {
			if (overlay == null) { 
				initAnimationView();
				overlay = new IconAnimator(animationView, sideBarOnLeft);
			}
			GestureBinding binding = bindings.get(position);
			overlay.setSteps(binding.gesture.getDirections());
			overlay.start();
		}
		
		public int getCount() {
			return items.size();
		}
		
		public Object getItem(int position) {
			return items.get(position);
		}
		
		/**
		 * The row position doubles as the item id.
		 */
		public long getItemId(int id) {
			return id;
		}
		
		/**
		 * Recycled rows keep their arrow views, so the arrow row is emptied and rebuilt on each
		 * bind; on the right side each arrow is inserted at index 0, so directions A, B, C show as
		 * C, B, A, while on the left they are mapped through canonicalOf and appended in order.
		 */
		@SuppressWarnings("deprecation")
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(layoutId, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView)view.findViewById(R.id.imageViewIcon);
				holder.title = (TextView)view.findViewById(R.id.textviewTitle);
				holder.deleteButton = (ImageView)view.findViewById(R.id.imageViewDelete);
				holder.actionsLayout = (LinearLayout)view.findViewById(R.id.manage_gesture_item_linearlayout);
				holder.deleteButton.setOnClickListener(deleteClickListener);
				holder.icon.setOnClickListener(iconClickListener);
				if (sideBarOnLeft)
					holder.actionsLayout.setGravity(Gravity.LEFT);
				else
					holder.actionsLayout.setGravity(Gravity.RIGHT);
				view.setTag(holder);
			}
			else holder = (ViewHolder)view.getTag();
			
			GestureBinding item = items.get(position);
			holder.icon.setImageDrawable(item.action.getIcon());
			holder.title.setText(item.action.getKey());
			holder.icon.setTag(position);	// store current position in tag
			holder.deleteButton.setTag(position);
			holder.actionsLayout.removeAllViews();
			for(Direction direction : item.gesture.getDirections()) {
				ImageView arrowImage = new ImageView(OptionsActivity.this);
				if (sideBarOnLeft) direction = GestureSequence.canonicalOf(direction);
				arrowImage.setImageDrawable(GestureSequence.ArrowDrawables.getArrow(direction));
				arrowImage.setLayoutParams(new AbsListView.LayoutParams(GestureSequence.ArrowDrawables.getUnitSize(), GestureSequence.ArrowDrawables.getUnitSize()));
				arrowImage.setTag(position);	// use parent's tag instead
				arrowImage.setOnClickListener(iconClickListener);
				if (sideBarOnLeft)
					holder.actionsLayout.addView(arrowImage);
				else holder.actionsLayout.addView(arrowImage, 0);
			}
			// Shows or hides the delete button from the row's stored visibility, set by
			// setDeleteButtonsVisible.
			holder.deleteButton.setVisibility(item.visibility);
			return view;
		}
		
		class ViewHolder {
			ImageView icon;
			TextView title;
			ImageView deleteButton;
			LinearLayout actionsLayout;
		}

	}

}
