package com.prineria.backbutton;

import android.content.Context;
import android.content.SharedPreferences;

import com.prineria.backbutton.SwipeDirectionDetector.Direction;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppInitializer {

	private static boolean unassignedPending;
	private static Context context;
	private static SharedPreferences prefs;
	private static LinkedHashMap<GestureSequence, ButtonItem> gestureToAction = new LinkedHashMap<GestureSequence, ButtonItem>();
	private static KeySequenceTree sequence = new KeySequenceTree();
	private static boolean initialized = false;
	private static String lastLocale = null;
	private static Direction lastGesture;
	
	public static int enabledCount;
	private static Hashtable<Long, ButtonItem> idToAction = new Hashtable<Long, ButtonItem>();

	/**
	 * Bindings are loaded on the first call and reloaded only when the locale string changes. A
	 * null locale counts as "".
	 */
	public static void initialize(Context _context) {
		
		// reload preferences only when the language changes
		String locale;
		Locale loc = _context.getResources().getConfiguration().locale;
		if (loc == null) locale = "";
		else locale = loc.toString();
		if (lastLocale == null) lastLocale = locale;
		else if (!lastLocale.equals(locale)) {
			initialized = false;
			lastLocale = locale;
		}
		if (!initialized) {
			initialized = true;
			
			context = _context;
			prefs = context.getSharedPreferences("gesture_action_map", Context.MODE_PRIVATE);
			loadFromPreferences();
		}
		
	}
	
	public static ButtonItem getActionById(int id) {
		return idToAction.get((long)id);
	}
	
	/**
	 * Advances the sequence tree by one swipe. An action is returned only at a leaf. Null means
	 * the sequence is incomplete or unmatched, and isPending() tells these apart. lastGesture is
	 * updated on every path.
	 */
	public static ButtonItem getActionForTouch(Direction direction) {
		int codes = GestureSequence.codeOf(direction);
		if (SwipeDirectionDetector.allowDiagonal && GestureSequence.isLongCode(codes)) {
			if (SwipeDirectionDetector.areAdjacent(direction, lastGesture)
				|| (sequence.select(codes - 1) != null)) {
				KeySequenceTree.Node node = sequence.select(codes);
				if (node == null) sequence.undo();
				else if (node.children == null) {
					lastGesture = direction; 
					return node.action;
				}
			}
			else {
				unassignedPending = true;
			}
			lastGesture = direction; return null;
		}
		KeySequenceTree.Node node = sequence.select(codes);
		if (node == null) {
			if (lastGesture == Direction.NONE) {	// no previous gesture
				unassignedPending = true;
				lastGesture = direction;
				return null;
			}
			// On a miss, the last step is undone and the code is retried from the previous
			// position. For a short previous code, the retry happens only if previousCode + 1
			// exists there.
			sequence.undo();		// invalidate last key/code
			int previousCode = GestureSequence.codeOf(lastGesture);	// now retrieve previous code
			if (!GestureSequence.isLongCode(previousCode)) {
				// for a short code, test the following code
				if (sequence.select(previousCode + 1) == null) {
					unassignedPending = true;
					lastGesture = direction;
					return null;
				}
			} 
			node = sequence.select(codes);
			if (node == null) {
				unassignedPending = true;
				lastGesture = direction;
				return null;
			}
		}
		if (node.children == null) {
			lastGesture = direction;
			return node.action;
		}
		lastGesture = direction;
		return null;
	}
	
	/**
	 * Match the given button against all existing gesture bindings.
	 * @param button
	 * 
	 * @return Null if not found; or the matching action
	 */
	public static ButtonItem findMatchingAction(ButtonItem button) {
		if (button == null) return null;
		for (ButtonItem action : gestureToAction.values()) {
			if (action.isSameAs(button)) return action;
		}
		return null;
	}
	
	public static ButtonItem getActionByGesture(GestureSequence gesture) {
		if (gesture == null) return null;
		// idToAction is keyed by GestureSequence.toNumber(), not by action id. getActionById
		// therefore also expects a gesture number.
		return idToAction.get(gesture.toNumber());
	}
	
	/**
	 * Replace an old gesture/action binding with a new one.
	 * @param oldGesture - the old gesture to replace.
	 * @param oldAction - the old action to replace.
	 * @param newGesture - the new gesture.
	 * @param newAction - the new action.
	 */
	public static void replaceBinding(GestureSequence oldGesture, ButtonItem oldAction,
			GestureSequence newGesture, ButtonItem newAction) {
		removeBinding(oldGesture, oldAction);
		addBinding(newGesture, newAction);
	}
	
	/**
	 * Add a new binding to app preferences if it hasn't been added.
	 * @param gesture - the unique gesture of the new binding.
	 * @param action - the action of the new binding.
	 * @return True if add is successful; otherwise false.
	 */
	public static boolean addBinding(GestureSequence gesture, ButtonItem action) {
		boolean result = false;
		if ((gesture == null) || (action == null)) return false;
		// A gesture that already exists is rejected whatever its action. An empty gesture is
		// always added.
		if ((gesture.size() <= 0) || (findStoredGesture(gesture, null) == null)) {
			gestureToAction.put(gesture, action);
			idToAction.put(gesture.toNumber(), action);
			sequence.add(gesture.expand(), action);
			// enabledCount counts bindings that contain a long code. It turns diagonal detection
			// on or off in SwipeDirectionDetector.
			if (gesture.hasLongCode()) {
				enabledCount++;
				SwipeDirectionDetector.updateDiagonalFlag(enabledCount);
			}
			result = saveToPreferences();
		}
		return result;
	}
	
	public static boolean loadFromPreferences() {
		if (prefs == null) return false;
		gestureToAction.clear();
		idToAction.clear();
		sequence.clear();
		ItemFactory.clearCaches();
		enabledCount = 0;
		
		int key = -1;
		// Keys run "0", "1", ... with no gaps, and loading stops at the first empty or missing
		// key. saveToPreferences writes them in that form.
		while (true) {
			
			key++;
			String line = prefs.getString(String.valueOf(key), "");
			if (line.length() == 0) break;
			int pos;
			if ((pos = line.indexOf('|')) == -1) continue;
			
			try {
				GestureSequence gesture = new GestureSequence(line.substring(0, pos));
				/* scan the second param - action code */
				if (pos + 1 >= line.length()) continue;	// line contains one segment only
				// Line layout is "gesture|T|params". T is read as one character, so only action
				// ids 0 to 9 load. pos += 3 skips '|', T and the second '|'.
				int type = line.charAt(pos + 1) - '0';
				pos += 3;
				
				ButtonItem action = ItemFactory.createItem(context, type, line.substring(pos));
				if (action == null) continue;
				if (gesture.hasLongCode()) enabledCount++;
				
				gestureToAction.put(gesture, action);
				idToAction.put(gesture.toNumber(), action);
				sequence.add(gesture.expand(), action);
			}
			catch (Exception ex) {}
		}
		SwipeDirectionDetector.updateDiagonalFlag(enabledCount);
		return true;
	}
	
	public static boolean saveToPreferences() {
		if (prefs == null) return false;
		SharedPreferences.Editor editor = prefs.edit();
		// Everything is cleared and rewritten in map insertion order. key is incremented only
		// after a line is formatted, so a failing entry leaves no gap.
		editor.clear();
		
		int key = 0;
		String line;
		Iterator<Map.Entry<GestureSequence, ButtonItem>> iter = gestureToAction.entrySet().iterator();
		while (iter.hasNext()) {
			
			try {
				Map.Entry<GestureSequence, ButtonItem> entry = iter.next();
				/*
				 * Line format:
				 * gesture sequence<delimiter>action code<delimiter>Action
				 * (Action refers to the action to be performed in response to gesture sequence)
				 */
				GestureSequence gesture = entry.getKey();
				ButtonItem action = entry.getValue();
				line = String.format("%s|%s|%s", gesture.encode(), action.getId(), action.getName());
				editor.putString(String.valueOf(key++), line);
			}
			catch (Exception ex) {}
			
		}
		editor.commit();
		return true;
	}
	
	public static boolean removeBinding(GestureSequence gesture, ButtonItem action) {
		if (gesture == null) return false;
		// The stored key instance is looked up by equalsSequence plus isSameAs, so a caller's
		// equal copy can still remove it.
		GestureSequence storedSequence = findStoredGesture(gesture, action);
		if (storedSequence != null) {
			gestureToAction.remove(storedSequence);
			idToAction.remove(storedSequence.toNumber());
			sequence.remove(storedSequence.expand());
			if (gesture.hasLongCode()) {
				enabledCount--;
				SwipeDirectionDetector.updateDiagonalFlag(enabledCount);
			}
			return true;
		}
		return false;
	}

	/**
	 * If the current node has no action of its own, a long code falls back to the previous node
	 * and a short code tries the sibling code key + 1.
	 */
	public static ButtonItem getNextAction() {
		KeySequenceTree.Node node = sequence.getCurrent();
		if (node != null) {
			if (node.action == null) {
				if (GestureSequence.isLongCode(node.key)) {
					node = sequence.getPrevious();
				} else {
					node = sequence.select(node.key + 1);
				}
				if ((node != null) && (node.action != null))
					return node.action;
			} else {
				// node already has a 'complete' action defined
				return node.action;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first stored gesture matching the given parameters.
	 * 
	 * @param gesture - the gesture to find.
	 * @param action - the action to find, or null to match any action.
	 */
	private static GestureSequence findStoredGesture(GestureSequence gesture, ButtonItem action) {
		if (gesture == null) return null;
		for (GestureSequence key : gestureToAction.keySet()) {
			if (key.equalsSequence(gesture) && 
					((action == null) || (gestureToAction.get(key).isSameAs(action))))
				return key;
		}
		return null;
	}
	
	public static boolean isPending() {
		return unassignedPending;
	}

	public static void resetSequence() {
		sequence.reset();
		unassignedPending = false;
		lastGesture = Direction.NONE;
	}

	public static int count() {
		return gestureToAction.size();
	}

	/**
	 * The number of gesture bindings, sent with licence and purchase requests.
	 */
	public static int getState() {
		return count();
	}

	public static Set<Map.Entry<GestureSequence, ButtonItem>> getEntries() {
		return gestureToAction.entrySet();
	}

}
