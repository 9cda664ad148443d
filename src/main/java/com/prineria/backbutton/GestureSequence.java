/*
 * Holds an ordered list of swipe directions and converts it between forms: a letter string with
 * one character per direction ('A' plus the ordinal), a base-16 number, and a list of integer
 * codes in which each long direction is preceded by its plain code. The static helpers work on
 * single directions by ordinal, where an even ordinal above zero marks a long direction. The
 * nested ArrowDrawables loads the arrow images, indexed by those same ordinals, once unless
 * forced.
 */
package com.prineria.backbutton;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.prineria.backbutton.SwipeDirectionDetector.Direction;

import java.util.ArrayList;
import java.util.Iterator;

public class GestureSequence {
	/**
	 * Both constructors create this list, so it is never null after construction.
	 */
	ArrayList<Direction> directions;
	/**
	 * Each call to canonicalList clears and refills this single list and returns it, so callers
	 * must copy the result before the next call.
	 */
	static ArrayList<Direction> sharedList=new ArrayList<Direction>();
	
    /**
     * Looked up by a direction's ordinal, so it needs one entry per ordinal (17 here); a larger
     * ordinal throws ArrayIndexOutOfBoundsException.
     */
    private static Direction canonical[]={
    	Direction.NONE,
    	Direction.N,  Direction.LN,
    	Direction.NE, Direction.LNE,
    	Direction.E,  Direction.LE,
    	Direction.SE, Direction.LSE,
    	Direction.S,  Direction.LS,
    	Direction.SW, Direction.LSW,
    	Direction.W,  Direction.LW,
    	Direction.NW, Direction.LNW
    };

    public static Direction canonicalOf(Direction d) {
    	return canonical[d.ordinal()];
    }
    
    /**
     * This is the code encode writes; for example, ordinal 2 gives 67, which is 'C'.
     */
    public static int codeOf(Direction d) {
    	return d.ordinal()+65;
    }
    
    public static ArrayList<Direction> canonicalList(ArrayList<Direction> list) {
    	sharedList.clear();
    	for (Direction d : list)
    		sharedList.add(canonical[d.ordinal()]);
    	return sharedList;
    }
    
    /**
     * Long codes are the odd ones above 65, meaning even ordinals from 2 up: 67 (ordinal 2) is
     * long, while 65 and 66 are not.
     */
    public static boolean isLongCode(int code) {
    	return code>65 && (code%2==1);
    }
    
    public int size() {
    	return directions.size();
    }
    
	GestureSequence(GestureSequence g) {
		directions=new ArrayList<Direction>();
		// Elements are copied one by one, so later changes to either list do not affect the other.
		setDirections(g.getDirections());
	}
	
	public Direction get(int index) {
		return directions.get(index);
	}
	
	public void setDirections(ArrayList<Direction> d) {
		// A null list leaves the current directions unchanged.
		if (d!=null) {
			directions.clear();
			for (Direction dir : d) directions.add(dir);
		}
	}
	
	public boolean equalsSequence(GestureSequence g) {
		if (g==null) return false;
		int size=g.size();
		if (size!=size()) return false;
		for (int i=0; i<size; i++)
			if (get(i)!=g.get(i)) return false;
		return true;
	}
	
	/**
	 * This returns the live list, not a copy, so changes made through it alter this sequence.
	 */
	public ArrayList<Direction> getDirections() {
		return directions;
	}
	
	public boolean hasLongCode() {
		for (Direction d : directions) {
			// This repeats the isLongCode test inline and returns false for an empty sequence.
			int c=d.ordinal()+65;
			if (c>65 && c%2==1) return true;
		}
		return false;
	}

	public String encode() {
		String result="";
		Iterator<Direction> it = directions.iterator();
		while (it.hasNext()) 
			result+=Character.toString((char)(it.next().ordinal()+65));
		return result;		
	}
	
	GestureSequence(String s) {
		directions=new ArrayList<Direction>();
		if (s==null) return;
		int len=s.length();
		for (int i=0; i<len; i++) {
			int c=s.charAt(i);
			// Digits are a short form for plain directions: '0' becomes 'A', and '1'..'8' map to
			// every other letter from 'B', so '2' gives (2-1)*2+'B' = 'D', which is ordinal 3.
			if (c>='0' && c<='8') {
				if (c=='0') c='A';
				else c=((c-'1')*2)+'B';
			} else if (c<'A' || c>'Q') {
				directions.clear();
				return;
			}
			directions.add(Direction.values()[c-'A']);			
		}
	}
	
	public long toNumber() {
		long num=0;
		// -1 marks an empty sequence and differs from every non-empty result, which is at least 0.
		if (directions.size()==0) num=-1;
		else {
			// The last direction is the lowest base-16 digit: ordinals [1, 2] give 1*16 + 2 = 18.
			for (int i=directions.size()-1, pow=0; i>=0; i--, pow++)
				num+=directions.get(i).ordinal()*Math.pow(16, pow);
		}
		return num;
	}

	public ArrayList<Integer> expand() {
		ArrayList<Integer> result=new ArrayList<Integer>();
		for (Direction d : directions) {
			int c=d.ordinal()+65;
			// A long direction adds its plain code and then its own code: ordinal 2 (code 67) adds
			// 66 then 67, while ordinal 1 adds only 66.
			if (c>65 && c%2==1) {
				result.add(c-1); 
			}
			result.add(c);
		}
		return result;
	}


	
    /**
     * These are static image tables shared by all sequences; load fills them, and getArrow reads
     * from arrows by ordinal.
     */
    static public class ArrowDrawables {
    	// indexed by Direction ordinal: 0 is the tap image, odd indices plain arrows,
    	// even indices (the long variants) are tinted with the green filter
    	static Drawable arrows[] = new Drawable[17];
    	/**
    	 * This table has the same layout as arrows and is filled from its own decodes; getArrowAt
    	 * reads from it.
    	 */
    	static Drawable arrowsAlt[] = new Drawable[17];
    	
    	static int unitSize;
    	
    	static int getUnitSize() {
    		return unitSize;
    	}

    	public static Drawable getArrowAt(int orderedIndex) {
    		return arrowsAlt[orderedIndex];
    	}
    	   	
    	public static Drawable getArrow(Direction d) {
    		return arrows[d.ordinal()];
    	}

    	/**
    	 * Multiplies red and blue by zero and green by full strength, leaving only the green
    	 * channel.
    	 */
    	public static  LightingColorFilter greenFilter=new LightingColorFilter(0xff00ff00, 0);
    	public static void load(Context c, boolean force) {
    		// The flag is the outer class's static field, and force clears it so both tables are
    		// rebuilt.
    		if (force) initialized=false;
    		if (!initialized) {
    			initialized=true;
    			Resources res = c.getResources();
            	ImageView view=new ImageView(c);

    			int[] arrowResources={
    					R.drawable.tap,
    					R.drawable.arrow_n,  R.drawable.arrow_nw, R.drawable.arrow_w,  R.drawable.arrow_sw, R.drawable.arrow_s,  R.drawable.arrow_se, R.drawable.arrow_e, R.drawable.arrow_ne 
    			};
    			
    			// Slot 0 holds the tap image, unfiltered, in both tables.
    			view.setImageBitmap(BitmapFactory.decodeResource(res, arrowResources[0]));
    			arrows[0]=view.getDrawable();
    			view.setImageBitmap(BitmapFactory.decodeResource(res, arrowResources[0]));
    			arrowsAlt[0]=view.getDrawable();
    			
    			// Resource i fills slot 2i-1 (plain) and slot 2i (green); for example, i=2
    			// (arrow_nw) fills slots 3 and 4, and the ninth resource ends at slot 16.
    			for (int i=1; i<arrowResources.length; i++) {
    				view.setImageBitmap(BitmapFactory.decodeResource(res, arrowResources[i]));
    				arrows[i*2-1]=view.getDrawable();
    				view.setImageBitmap(BitmapFactory.decodeResource(res, arrowResources[i]));
    				arrows[i*2]=view.getDrawable();
        			arrows[i*2].setColorFilter(greenFilter);

    				view.setImageBitmap(BitmapFactory.decodeResource(res, arrowResources[i]));
    				arrowsAlt[i*2-1]=view.getDrawable();
    				view.setImageBitmap(BitmapFactory.decodeResource(res, arrowResources[i]));
    				arrowsAlt[i*2]=view.getDrawable();
        			arrowsAlt[i*2].setColorFilter(greenFilter);
    			}

    			// This is 0.1375 of the horizontal dots-per-inch, in pixels; at 320 xdpi it is 44.
    			unitSize =(int)(c.getResources().getDisplayMetrics().xdpi*0.1375f);
    		}
    	}
    }
	private static boolean initialized = false;


}
