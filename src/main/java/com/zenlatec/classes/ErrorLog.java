/*
 * Records errors as rows in the Errors table through a fresh DatabaseHelper on
 * Common.RMV.MainForm. The exception version builds a summary from the exception, its cause and
 * the cause's stack frames, cut to 1000 characters. The string version stores the message as
 * given. Both versions wrap the insert in a transaction and catch any Exception, so a failed log
 * write never reaches the caller.
 */
package com.zenlatec.classes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

public class ErrorLog {

	public static void LogError(Exception ex, String myUserMessage, boolean showMessage,
						 Context currentContext){
		try {
			StringBuilder sb = new StringBuilder();

			sb.append(ex.toString());
			sb.append(" | ");

			// Simplified Stack Trace
			if (ex.getCause() != null) {

				sb.append(ex.getCause().toString());

				sb.append(" | ");

				for (StackTraceElement element : ex.getCause().getStackTrace()) {

					sb.append(element.getClassName()); sb.append(" | ");
					sb.append(element.getFileName()); sb.append(" | ");
					sb.append(element.getLineNumber()); sb.append(" | ");
					sb.append(element.getMethodName()); sb.append(" * ");
				}
			}

			String message = sb.toString();

			if (message.length() > 1000) {
					// For example, a 1500-character summary keeps only its first 1000 characters.
					message = message.substring(0, 1000);
			}

			if (message.toLowerCase().trim().equals("GPS Location is NULL".toLowerCase()))
				return;


			SQLiteDatabase db = new DatabaseHelper(Common.RMV.MainForm).getWritableDatabase();

			db.beginTransaction();
			try {

			ContentValues v = new ContentValues();
			v.put("TimeDateStamp", Common.GetCurrentDateTimeString(false));
			// A DeviceID that is not a number makes parseInt throw; the outer catch then silently
			// drops the row.
			v.put("DeviceID", Integer.parseInt(Common.DeviceID));
			v.put("DeviceString", Common.android_id);
			v.put("ErrMessage", message);
			v.put ("UserMessage", myUserMessage);
			
			// RouteUpdate is 0 when Common.RM_UploadErrorLogs is false and 1 otherwise; the string
			// version always writes 1.
			if (!Common.RM_UploadErrorLogs)
				v.put ("RouteUpdate", 0);
			else 
				v.put ("RouteUpdate", 1);

			db.insert("Errors", null, v);
			db.setTransactionSuccessful();
			} finally {
			// endTransaction rolls the insert back unless setTransactionSuccessful was reached,
			// and the database is closed in either case.
			db.endTransaction();

            db.close();
			}

			// A toast appears only when both showMessage and Common.Debugging are true. It uses
			// the given context as an Activity, or falls back to the main form when that context
			// is null.
			if (showMessage) {
				if (Common.Debugging == true) {
					if (currentContext != null)
						Common.ToastOnUI((Activity)currentContext, message);
					else
						Common.ToastOnMainForm(message, Toast.LENGTH_LONG);
				}
			}

		} 
		catch (Exception ex2) {
		}
	}

	public static void LogError(Exception ex, String myUserMessage, boolean showMessage) {
		LogError (ex, myUserMessage, showMessage, null);
	}

	public static void LogError(String message, String myUserMessage, boolean showMessage) {


		try {
            SQLiteDatabase db = new DatabaseHelper(Common.RMV.MainForm).getWritableDatabase();

            db.beginTransaction();
			try {
			ContentValues v = new ContentValues();
			v.put("TimeDateStamp", Common.GetCurrentDateTimeString(false));
			v.put("DeviceID", Integer.parseInt(Common.DeviceID));
			v.put("DeviceString", Common.android_id);
			v.put("ErrMessage", message);
			v.put("UserMessage", myUserMessage);
			v.put("RouteUpdate", 1);

			db.insert("Errors", null, v);
			db.setTransactionSuccessful();
			} finally {
			db.endTransaction();
			
			db.close();
			}

            if (showMessage)
				Common.showDialog(message, "Error", Common.ApplicationContext);
		}
		catch (Exception ex2) {

		}
	}
	
}
