/*
 * Shows the usage tips layout and hides two of its text views when RecentApps reports that recents
 * is enabled.
 */
package com.prineria.backbutton;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UsageTipsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usage_tips);
		if (RecentApps.isRecentsEnabled()) {
			findViewById(R.id.textView61).setVisibility(View.GONE);
			findViewById(R.id.textView62).setVisibility(View.GONE);
		}
	}
}
