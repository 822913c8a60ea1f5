/*
 * Launches the app's update check when this activity is created, by building an UpdateVersion and
 * calling Begin.
 */
package com.yzh.fop;

import android.app.Activity;
import android.os.Bundle;

import com.obnotra.appUdate.UpdateVersion;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new UpdateVersion(this, true, false, null).Begin();
	}
}
