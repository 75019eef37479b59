package com.zenlatec.classes;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Sends one e-mail in the background and tells the user the outcome.
 * execute(fromAccount, password, recipients (ArrayList of String), subject, body): the account
 * logs in to the SMTP server in the mobile settings (Common.KCSSMTP*) and is the sender.
 */
public class SendMailTask extends AsyncTask<Object, Void, Boolean> {

	private final Activity sendingActivity;

	public SendMailTask(Activity activity) {
		sendingActivity = activity;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Boolean doInBackground(Object... args) {
		try {
			String fromAccount = (String) args[0];
			String password = (String) args[1];
			ArrayList<String> recipients = (ArrayList<String>) args[2];
			String subject = (String) args[3];
			String body = (String) args[4];

			Mail mail = new Mail(recipients.toArray(new String[0]), subject, body);
			return mail.send(fromAccount, password);
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "SendMailTask.doInBackground", false);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean sent) {
		if (sent) {
			Toast.makeText(sendingActivity, "Email was sent successfully.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(sendingActivity, "Failure Sending Email!!", Toast.LENGTH_LONG).show();
		}
	}
}
