/*
 * Acts as a trampoline: each time it resumes, it starts Splash with a copy of its own launch
 * extras and finishes, so Splash runs its startup again from onCreate.
 */
package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.utils.AppLogger;

public class SplashPicker extends Activity {
	public static String RESTART_EXTRA="from_restart";
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLogger.logger.log("Splash Picker", "onNewIntent()");	
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLogger.logger.log("Splash Picker", "onResume()");

		Intent restartSplash = new Intent(this, Splash.class);	
		
		Intent current = getIntent();
		if(current!=null) {
			Bundle bundle = current.getExtras();		
			if(bundle!=null) {
				// Forwarding the extras keeps notification and event data available to the
				// restarted Splash.
				restartSplash.putExtras(bundle);
			}			
		}		
		startActivity(restartSplash);		
		finish();
	}
}
