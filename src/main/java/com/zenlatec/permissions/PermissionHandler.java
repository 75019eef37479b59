package com.zenlatec.permissions;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Receives the outcome of Permissions.check. Only onGranted must be written; the others have
 * defaults.
 */
public abstract class PermissionHandler {

	/**
	 * Every permission asked for is granted.
	 */
	public abstract void onGranted();

	/**
	 * Some permissions were refused. The default tells the user briefly.
	 */
	public void onDenied(Context context, ArrayList<String> deniedPermissions) {
		Toast.makeText(context, "Permission Denied.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Some permissions were refused earlier with "don't ask again", so the system will not ask
	 * for them. Return true when this has been dealt with; false (the default) shows the dialog
	 * that leads to the app's settings.
	 */
	public boolean onBlocked(Context context, ArrayList<String> blockedList) {
		return false;
	}

	/**
	 * Some permissions were refused with "don't ask again" just now. The default treats this as
	 * an ordinary refusal.
	 */
	public void onJustBlocked(Context context, ArrayList<String> justBlockedList, ArrayList<String> deniedPermissions) {
		onDenied(context, deniedPermissions);
	}
}
