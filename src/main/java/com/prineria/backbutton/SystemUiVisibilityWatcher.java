/*
 * Wraps a view's system UI visibility listener. The constructor builds a listener that forwards
 * each change to the subclass's onVisibilityChanged. attach installs it on the view and detach
 * removes it, so callbacks arrive after attach until detach or another listener replaces it.
 */
package com.prineria.backbutton;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class SystemUiVisibilityWatcher {
  private View.OnSystemUiVisibilityChangeListener listener;
  private View view;

  public SystemUiVisibilityWatcher(View view) {
    this.view = view;
    listener = new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        onVisibilityChanged(visibility);
      }
    };
  }

  public void attach() {
    view.setOnSystemUiVisibilityChangeListener(listener);
  }

  public abstract void onVisibilityChanged(int visibility);

  public void detach() {
    view.setOnSystemUiVisibilityChangeListener(null);
  }
}
