/*
 * Shows the blacklist layout and stays open on touches outside it; App skips the translucent
 * status bar tint for it.
 */
package com.welnelin.notifdget;

import android.app.Activity;
import android.os.Bundle;

public class BlackListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blacklist);
        this.setFinishOnTouchOutside(false);
	}
}
