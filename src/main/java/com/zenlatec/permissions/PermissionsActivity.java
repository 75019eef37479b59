/*
 * Runs one permission request on a transparent screen. start keeps the handler in a static field
 * and passes the missing permissions and dialog titles in the Intent. onCreate sorts the
 * permissions into blocked and askable, then shows the settings dialog or the rationale dialog, or
 * asks the system at once. The outcome arrives through onRequestPermissionsResult, through
 * onActivityResult after the settings screen, or through a dialog's cancel, and each of these
 * clears the static handler before finishing. A private preferences file records every permission
 * ever requested, which is how a refusal with no rationale is told apart from a first request.
 */
package com.zenlatec.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * Transparent screen that asks for the permissions Permissions.check found missing, shows the
 * rationale or settings dialog when needed, reports to the handler and closes.
 */
public class PermissionsActivity extends Activity {

	/**
	 * Request codes that keep the system permission request apart from the settings screen's
	 * result; each callback ignores codes other than its own.
	 */
	private static final int REQUEST_PERMISSIONS = 6937;
	private static final int REQUEST_SETTINGS = 6739;

	/**
	 * Intent extra keys: start writes them, and onCreate and the two dialogs read them back.
	 */
	private static final String EXTRA_PERMISSIONS = "permissions";
	private static final String EXTRA_RATIONALE = "rationale";
	private static final String EXTRA_RATIONALE_TITLE = "rationale_title";
	private static final String EXTRA_SETTINGS_TITLE = "settings_title";

	// Remembers which permissions have been asked for before. Only those can be blocked.
	private static final String ASKED_PREFERENCES = "com.zenlatec.permissions.asked";

	// A handler cannot travel in an Intent, so the one for the request on screen waits here.
	private static PermissionHandler pendingHandler;

	/**
	 * The permissions still missing when check ran, read from the Intent in onCreate; the dialogs,
	 * both result callbacks and Deny all act on this list.
	 */
	private ArrayList<String> permissions;

	/**
	 * Called from Permissions.check with a non-empty list and a non-null Options. Assigning the
	 * static field replaces the handler of any request still on screen, so only the latest caller
	 * is reported to.
	 */
	static void start(Context context, ArrayList<String> permissions, String rationale, Permissions.Options options, PermissionHandler handler) {
		pendingHandler = handler;
		Intent intent = new Intent(context, PermissionsActivity.class);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions);
		intent.putExtra(EXTRA_RATIONALE, rationale);
		intent.putExtra(EXTRA_RATIONALE_TITLE, options.rationaleDialogTitle);
		intent.putExtra(EXTRA_SETTINGS_TITLE, options.settingsDialogTitle);
		// Starting an activity from a context that is not an Activity, such as a service or the
		// application, needs FLAG_ACTIVITY_NEW_TASK or startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
		// Recreated after the request was answered, or started without a request
		if (savedInstanceState != null || pendingHandler == null || permissions == null || permissions.isEmpty()) {
			finish();
			return;
		}

		// A permission counts as blocked only when no rationale is advised and it was requested
		// before. A permission never asked for, which also has no rationale, is therefore
		// requested normally and not sent to settings.
		SharedPreferences asked = getSharedPreferences(ASKED_PREFERENCES, MODE_PRIVATE);
		ArrayList<String> blocked = new ArrayList<String>();
		boolean rationaleAdvised = false;
		for (String permission : permissions) {
			if (shouldShowRequestPermissionRationale(permission)) {
				rationaleAdvised = true;
			} else if (asked.getBoolean(permission, false)) {
				// asked before and no rationale advised: refused with "don't ask again"
				blocked.add(permission);
			}
		}

		// Blocked permissions take precedence: no system request is made, even for the askable
		// ones in the same list. When onBlocked returns true, the handler is dropped and gets no
		// further callback.
		if (!blocked.isEmpty()) {
			if (pendingHandler.onBlocked(this, blocked)) {
				pendingHandler = null;
				finish();
			} else {
				ShowSettingsDialog();
			}
			return;
		}

		String rationale = getIntent().getStringExtra(EXTRA_RATIONALE);
		// The rationale dialog needs both a caller-supplied text and at least one permission with
		// a rationale advised; a null rationale always goes straight to the system request.
		if (rationale != null && rationaleAdvised) {
			ShowRationaleDialog(rationale);
		} else {
			RequestPermissions();
		}
	}

	private void RequestPermissions() {
		requestPermissions(permissions.toArray(new String[0]), REQUEST_PERMISSIONS);
	}

	/**
	 * OK continues to the system request. Cancel, Back or a tap outside the dialog all refuse the
	 * whole list through Deny.
	 */
	private void ShowRationaleDialog(String rationale) {
		new AlertDialog.Builder(this)
				.setTitle(getIntent().getStringExtra(EXTRA_RATIONALE_TITLE))
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						RequestPermissions();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Deny(permissions);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Deny(permissions);
					}
				})
				.show();
	}

	private void ShowSettingsDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getIntent().getStringExtra(EXTRA_SETTINGS_TITLE))
				.setMessage("Some required permissions are set not to be asked for again. Please allow them under Permissions in the app's settings.")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens this app's details page in system settings; returning from it
						// lands in onActivityResult under REQUEST_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", getPackageName(), null));
						startActivityForResult(intent, REQUEST_SETTINGS);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Deny(permissions);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Deny(permissions);
					}
				})
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
		// A result for another request code leaves the activity open and the handler untouched.
		if (requestCode != REQUEST_PERMISSIONS) return;

		// An interrupted request comes back empty and counts as refused
		if (requested.length == 0) {
			Deny(permissions);
			return;
		}

		// Every requested permission is marked as asked, granted or not, so that a later check can
		// recognise it as blocked. A denial with no rationale advised right afterwards counts as
		// just blocked. Example: two permissions denied, one of them now without a rationale,
		// gives denied = both and justBlocked = that one, so onJustBlocked is called.
		SharedPreferences.Editor asked = getSharedPreferences(ASKED_PREFERENCES, MODE_PRIVATE).edit();
		ArrayList<String> denied = new ArrayList<String>();
		ArrayList<String> justBlocked = new ArrayList<String>();
		for (int i = 0; i < requested.length; i++) {
			asked.putBoolean(requested[i], true);
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				denied.add(requested[i]);
				if (!shouldShowRequestPermissionRationale(requested[i])) {
					justBlocked.add(requested[i]);
				}
			}
		}
		asked.apply();

		// Order of outcomes: all granted, then any just blocked, then a plain denial. A handler
		// already taken comes back null, and then nothing is reported.
		PermissionHandler handler = TakeHandler();
		if (handler != null) {
			if (denied.isEmpty()) {
				handler.onGranted();
			} else if (!justBlocked.isEmpty()) {
				handler.onJustBlocked(this, justBlocked, denied);
			} else {
				handler.onDenied(this, denied);
			}
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SETTINGS) return;

		// Back from the app's settings: whatever is still missing counts as refused
		ArrayList<String> stillMissing = new ArrayList<String>();
		// The resultCode is not used. Each permission is checked again because the user may have
		// granted only some of them in settings, and only those still missing go to onDenied.
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				stillMissing.add(permission);
			}
		}

		if (stillMissing.isEmpty()) {
			PermissionHandler handler = TakeHandler();
			if (handler != null) handler.onGranted();
			finish();
		} else {
			Deny(stillMissing);
		}
	}

	/**
	 * Reports a refusal and closes. Used by both dialogs' cancel paths, by an empty system result,
	 * and by a return from settings with permissions still missing.
	 */
	private void Deny(ArrayList<String> deniedPermissions) {
		PermissionHandler handler = TakeHandler();
		if (handler != null) handler.onDenied(this, deniedPermissions);
		finish();
	}

	/**
	 * Hands out the waiting handler once, so that it is told the outcome only once.
	 */
	private static PermissionHandler TakeHandler() {
		PermissionHandler handler = pendingHandler;
		pendingHandler = null;
		return handler;
	}
}
