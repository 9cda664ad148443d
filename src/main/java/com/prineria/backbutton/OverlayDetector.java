/*
 * Reports whether the system bars are hidden or shown by adding an invisible, zero-size,
 * non-focusable overlay window at the top right of the screen and watching it. From Android N a
 * SystemUiVisibilityWatcher tests visibility flags; on earlier versions a layout listener checks
 * whether the overlay sits at screen y 0. Both paths share one state field, so the listener hears
 * onHidden or onShown on the first event and afterwards only on a change. release undoes the
 * setup, while hide and show only remove and re-add the window.
 */
package com.prineria.backbutton;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OverlayDetector {
	/**
	 * This receives the transitions from whichever of the two watching paths the constructor set
	 * up.
	 */
	interface VisibilityListener {
		public void onHidden();
		public void onShown();
	}
	
	private static int STATE_UNKNOWN=0;
	private static int STATE_HIDDEN=1;
	private static int STATE_VISIBLE=2;
	
	/**
	 * Starts at 0 (STATE_UNKNOWN) by Java's default, so the first event always reports.
	 */
	private int state;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
    private View overlayView;
    /**
     * This buffer is reused for getLocationOnScreen, and index 1 is the y coordinate.
     */
    private int location[] = new int[2];
	private SystemUiVisibilityWatcher observer;
    private OnLayoutChangeListener layoutListener;
    private VisibilityListener listener;
    
    OverlayDetector(Context context, VisibilityListener visibilityListener) {
        // When this check fails every field stays null, so release does nothing and hide's
        // exception is ignored.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && context != null && visibilityListener != null) {
        	listener=visibilityListener;
	        // prepare the overlay window
	    	this.overlayView = new View(context);
	    	// The colour has zero alpha, so the view draws nothing.
	    	this.overlayView.setBackgroundColor(0x00ffffff);
	
	    	windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

	        // From Android O the window uses the application overlay type; older versions use the
	        // priority phone type.
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	            this.layoutParams = new WindowManager.LayoutParams(
	                    WindowManager.LayoutParams.WRAP_CONTENT,
	                    WindowManager.LayoutParams.WRAP_CONTENT,
	                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
	                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	                    PixelFormat.TRANSLUCENT);
	        } else {
	            this.layoutParams = new WindowManager.LayoutParams(
	                    WindowManager.LayoutParams.WRAP_CONTENT,
	                    WindowManager.LayoutParams.WRAP_CONTENT,
	                    WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
	                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	                    PixelFormat.TRANSLUCENT);
	        }

	        // Zero width and height replace the WRAP_CONTENT given above, so the window covers no
	        // pixels; pinned top right at y 0, its position follows the top of the usable area.
	        this.layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
	        this.layoutParams.y=0;
	        this.layoutParams.width=0;
	        this.layoutParams.height=0;
	        attachView();
	        
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        	observer=new SystemUiVisibilityWatcher(overlayView) {
					@Override
					public void onVisibilityChanged(int visibility) {
			    		// The bars count as hidden only when both FULLSCREEN and HIDE_NAVIGATION
			    		// are set; either flag alone counts as shown.
			    		if ((visibility&View.SYSTEM_UI_FLAG_FULLSCREEN)==View.SYSTEM_UI_FLAG_FULLSCREEN &&
			    			(visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
			    			// The callback fires only when leaving unknown or visible, so repeated
			    			// events do not repeat it.
			    			if (state==STATE_UNKNOWN || state==STATE_VISIBLE) {
			    				state=STATE_HIDDEN;
			    				listener.onHidden();
			    			}
			    		}
			    		else {
			    			if (state==STATE_UNKNOWN || state==STATE_HIDDEN) {
			    				state=STATE_VISIBLE;
			    				listener.onShown();
			    			}
			    		}
	
					}
	        	};
	        	
	        	observer.attach();
		
	        } else {
	    		layoutListener=new OnLayoutChangeListener() {
		        	@Override
		        	public void onLayoutChange(View arg0, int arg1, int arg2, int arg3,
		        		int arg4, int arg5, int arg6, int arg7, int arg8) {
		        		// the overlay sits at the very top of the screen only when the status bar is gone
		        		overlayView.getLocationOnScreen(location);
		        		if (location[1]==0) {
		        			if (state==STATE_UNKNOWN || state==STATE_VISIBLE) {
		        				state=STATE_HIDDEN;
		        				listener.onHidden();
		        			}
		        		}
		        		else {
		        			if (state==STATE_UNKNOWN || state==STATE_HIDDEN) {
		        				state=STATE_VISIBLE;
		        				listener.onShown();
		        			}
		        		}
		        	}
	    		};
	        	
	        	overlayView.addOnLayoutChangeListener(layoutListener);
	        }
        }    
    }

    private void attachView() {
        try {
            // Any exception is swallowed, including the one thrown for a view that is already
            // attached, so show() on an attached overlay changes nothing.
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception ignored) {
        }    	
    }
    
    
    public void release() {
        // Each field is nulled so a repeated call skips that detach step; the repeated removeView
        // throws, and the exception is ignored.
        if (observer!=null) {
        	observer.detach();
        	observer=null;
        }

        if (layoutListener!=null) {
        	overlayView.removeOnLayoutChangeListener(layoutListener);
        	layoutListener=null;
        }
        if (windowManager!=null) try {
            windowManager.removeView(overlayView);
        } catch (Exception ignored) {
        }
    }
    
    public void hide() {
    	try {
    		// The listeners stay registered, so a later show() resumes reporting once the window
    		// is re-added.
    		windowManager.removeView(overlayView);
    	} catch (Exception ignored) {}
    }
    
    public void show() {
        attachView();
    }

}
