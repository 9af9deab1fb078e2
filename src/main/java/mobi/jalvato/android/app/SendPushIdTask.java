/*
 * Posts a push token to AppCore's device query endpoint off the main thread and saves pushId only
 * if the reply is JSON without an "error" key. doInBackground sends token, platform and app_id and
 * returns either the response body or an "Error" text. onPostExecute parses that text.
 */
package mobi.jalvato.android.app;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.core.AppCore;

import org.json.JSONObject;

class SendPushIdTask extends AsyncTask<String, Void, String> {
	final UMainActivity activity;
	final String pushId;

	SendPushIdTask(UMainActivity activity, String pushId) {
		super();
		this.activity = activity;
		this.pushId = pushId;
	}

	@Override
	protected String doInBackground(String... token) {
		String msg = "";
		// execute has to receive at least one string. This line is outside the try, so an empty
		// array throws straight out of the task.
		String device_token = token[0];
		// The builder only collects the encoded parameters handed to HttpBitmapUtils.post; no
		// scheme or path is set.
		Uri.Builder device_data = new Uri.Builder();
		device_data.appendQueryParameter("token", device_token);
		device_data.appendQueryParameter("platform", "gcm");
		device_data.appendQueryParameter("app_id", AppCore.peekInstance()
				.getVersionCode().toString());
		try {
			byte[] result = HttpBitmapUtils.post(AppCore.peekInstance()
					.getDeviceQuery(), device_data);
			if (result != null) {
				// Decoded with the platform's default charset.
				msg = new String(result);
			} else {
				msg = "Error: service not available";
			}

		} catch (Exception ex) {
			msg = "Error :" + ex.getMessage();
			Log.w("PUSH", ex);
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// An empty body parses to an empty object and counts as success. An "Error ..." text
			// is not valid JSON, so the constructor throws, the catch logs it, and the id is not
			// saved.
			JSONObject json = result.isEmpty() ? new JSONObject()
					: new JSONObject(result);
			if (!json.has("error")) {
				activity.saveRegistrationId(activity.getApplicationContext(), pushId);
			}

		} catch (Exception ex) {
			Log.w("Debugg", "API gcm-register unexpected response");
			Log.w("Debugg", ex.getMessage());
			Log.w("Debugg", ex);
		}

		Log.i("PUSH", "Send Push ID result: " + result);
	}

}
