/*
 * Lets the user register this device by typing a password, showing the device id from
 * Common.android_id so it can be quoted when asking for registration. On open, any missing
 * permissions are requested. The Submit button passes the password to
 * Common.MakeAsyncWebServiceCall as a Configuration call. SubmitClickedx makes a similar request
 * synchronously with ksoap2, sending the device id and password to a SOAP service. It parses the
 * comma-separated reply into default SharedPreferences and Common's static fields, then finishes
 * with result code 1.
 */
package com.zenlatec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlatec.classes.CheckPermissions;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Configuration extends Activity {
    TextView lblConfiguration;
    TextView lblConfigurationInformation;
    EditText txtPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        try {
            setContentView(R.layout.configuration);

            lblConfiguration = (TextView) this.findViewById(R.id.lblConfiguration);
            // The id shown here is the same value the user is told to quote in the information
            // text below.
            lblConfiguration.setText("Configuration For Device " + Common.android_id);

            lblConfigurationInformation = (TextView) this.findViewById(R.id.lblConfigurationInformation);
            lblConfigurationInformation.setText("If entering the correct password fails, notify your company that the device still needs to be registered with Northwind and ZenlaTec.\n\nPlease provide the ID " + Common.android_id + " when you make the request.");

            txtPassword = (EditText) this.findViewById(R.id.txtConfigurationPassword);

            Button btnSubmit = (Button) this.findViewById(R.id.btnSubmitConfiguration);
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SubmitClicked();
                }
            });

            // request any missing permissions; if none are missing, tell the user so
            CheckPermissions cp = new CheckPermissions();
            if (!cp.PerformPermissionsRequestRequired(this))
                Common.ShowDialogOnUI(this, "The required permissions have already been granted.", "All Required Permissions Granted");
        }

        catch(Exception ec)
        {
            // Exceptions whose message is null are dropped without logging; all others go to
            // ErrorLog under this location tag.
            if (ec.getMessage() != null)
                ErrorLog.LogError(ec, "Configuration: OnCreate", true);
        }
    }

    public void SubmitClicked() {
        try {
            // Only the typed password goes into the parameter array; the Configuration call type
            // decides how Common handles it. A failure while starting the call is shown as an
            // ERROR dialog rather than logged.
            String[] parameters = {txtPassword.getText().toString()};
            Common.MakeAsyncWebServiceCall(this, this, Common.WebServiceCallTypes.Configuration, "", "", false, parameters, false);
        } catch (Exception e) {
            Common.showDialog(e.toString(), "ERROR", this);
        }
    }

    public void SubmitClickedx() {
        try {
            String NameSpace = "http://www.northwind.example/RouteMobileConfiguration/";
            String URL = "https://config.northwind.example/RouteMobileConfiguration/RouteMobileConfigurationService.asmx";
            String SOAP_ACTION = "http://www.northwind.example/RouteMobileConfiguration/GetConfiguration";
            String METHOD_NAME = "GetConfiguration";

            // The request carries two properties: DeviceString with the Android id and password
            // with the typed text.
            SoapObject Request = new SoapObject(NameSpace, METHOD_NAME);
            Request.addProperty("DeviceString", Common.android_id);
            Request.addProperty("password", txtPassword.getText().toString());
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet = true makes ksoap2 serialize the envelope in the form an ASMX (.NET) service
            // expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);
            HttpTransportSE httpTransport = new HttpTransportSE(URL, Common.timeout);
            httpTransport.call(SOAP_ACTION, envelope);

            // ksoap2 renders an empty response element as "anyType{}", so both that text and an
            // empty string are treated as a rejected password and device pair.
            String result = String.valueOf(envelope.getResponse());

            if ("".equals(result) || "anyType{}".equals(result)) {
                Common.showDialog("Invalid Attempt. Please Try Again. If you are sure the password is correct, contact Northwind to add your device.", "Invalid Attempt", this);
            }
            else {
                // The reply holds, in order, the device id, the main service URL, rmid and the
                // company name, then up to five optional entries: url2 to url5 and the wifi URL.
                // For example, "7,a,b,c" gives deviceID 7 with every optional URL empty. A reply
                // with fewer than four fields, or a non-numeric first field, throws and lands in
                // the catch as an ERROR dialog.
                String[] data = result.split(",");
                int deviceID = Integer.parseInt(data[0]);
                String wsURL = data[1];
                String rmid = data[2];
                String rmcompanyname = data[3];

                String wsURL2 = "";
                if (data.length > 4) {
                    wsURL2 = data[4];
                }
                String wsURL3 = "";
                if (data.length > 5) {
                    wsURL3 = data[5];
                }
                String wsURL4 = "";
                if (data.length > 6) {
                    wsURL4 = data[6];
                }
                String wsURL5 = "";
                if (data.length > 7) {
                    wsURL5 = data[7];
                }
                String wsWIFIURL = "";
                if (data.length > 8) {
                    wsWIFIURL = data[8];
                }

                // commit writes synchronously, so the settings, including the password, are stored
                // before the activity finishes.
                SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                mEditor.putString("password", txtPassword.getText().toString());
                mEditor.putInt("deviceid", deviceID);
                mEditor.putString("url", wsURL);
                mEditor.putString("rmid", rmid);
                mEditor.putString("rmcompanyname", rmcompanyname);
                mEditor.putString("url2", wsURL2);
                mEditor.putString("url3", wsURL3);
                mEditor.putString("url4", wsURL4);
                mEditor.putString("url5", wsURL5);
                mEditor.putString("wifiurl", wsWIFIURL);
                mEditor.commit();

                // Only the first four values are copied into Common's statics; the extra URLs are
                // kept in preferences only.
                Common.DeviceID = String.valueOf(deviceID);
                Common.WebserviceURL = wsURL;
                Common.RMID = rmid;
                Common.CompanyName = rmcompanyname;
                Common.UseFullSyncCompression = true; // turn on compression

                Intent i = new Intent();
                // Result code 1 tells the starting activity that configuration succeeded; the
                // empty Intent carries no extras.
                setResult(1, i);
                finish();
            }
        } catch (Exception e) {
            Common.showDialog(e.toString(), "ERROR", this);
        }
    }
}
