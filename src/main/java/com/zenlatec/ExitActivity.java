package com.zenlatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Ends the application: started on top of a new, cleared task, it removes that task from the
 * recent apps and ends the process. It shows nothing.
 */
public class ExitActivity extends Activity {

	public static void exitApplication(Activity activity) {
		Intent intent = new Intent(activity, ExitActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		finishAndRemoveTask();

		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
}
