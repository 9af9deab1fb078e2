/*
 * Registers for push messages off the main thread. doInBackground creates activity.gcmClient on
 * first use, calls its register method with AppCore's region value and stores the result in
 * activity.registrationId. onPostExecute then passes that field to sendRegistrationToBackend on
 * the main thread. The returned message is only logged.
 */
package mobi.jalvato.android.app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import mobi.jalvato.android.core.AppCore;

/**
 * An AsyncTask that handles registration with Google Cloud Messaging APIs and
 * passes the registration id on to the backend.
 */

class GcmRegisterTask extends AsyncTask<Void, Void, String> {
	final UMainActivity activity;

	GcmRegisterTask(UMainActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Void... params) {
		String msg = "";
		Log.i("PUSH", "Doing registration in background");
		try {
			if (activity.gcmClient == null) {
				// The client is created once and kept on the activity, so later tasks reuse it.
				activity.gcmClient = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(activity
						.getApplicationContext());
			}
			activity.registrationId = activity.gcmClient.register(AppCore
					.peekInstance().getPushSenderId());

			msg = "Device registered, registration ID=" + activity.registrationId;
			Log.i("PUSH", msg);

		} catch (IOException ex) {
			msg = "Error :" + ex.getMessage();
			Log.w("PUSH", msg);
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i("PUSH", "Background registration result: " + result);
		activity.sendRegistrationToBackend(activity.registrationId);

	}

}
