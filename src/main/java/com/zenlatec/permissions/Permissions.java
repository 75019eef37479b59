package com.zenlatec.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks the user for runtime permissions and reports the outcome to a PermissionHandler.
 */
public class Permissions {

	/**
	 * Titles of the dialogs that may be shown while asking.
	 */
	public static class Options {
		String rationaleDialogTitle = "Permissions Required";
		String settingsDialogTitle = "Permissions Required";

		public Options setRationaleDialogTitle(String rationaleDialogTitle) {
			this.rationaleDialogTitle = rationaleDialogTitle;
			return this;
		}

		public Options setSettingsDialogTitle(String settingsDialogTitle) {
			this.settingsDialogTitle = settingsDialogTitle;
			return this;
		}
	}

	/**
	 * When every permission is granted already, handler.onGranted runs at once. Otherwise the
	 * missing ones are asked for: after a rationale dialog when a rationale is given and the
	 * system advises one, or through the app's settings when they are blocked.
	 */
	public static void check(Context context, String[] permissions, String rationale, Options options, PermissionHandler handler) {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}

		if (missing.isEmpty()) {
			handler.onGranted();
			return;
		}

		PermissionsActivity.start(context, missing, rationale, (options == null) ? new Options() : options, handler);
	}
}
