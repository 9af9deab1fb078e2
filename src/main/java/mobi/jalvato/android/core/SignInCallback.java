/*
 * Handles the response to AppCore.signIn: a positive mobile_user_id is stored as a0, with the
 * access code as a9 when one was given, through the editor already holding the entered name, email
 * and phone.
 */
package mobi.jalvato.android.core;

import android.content.SharedPreferences;

import org.json.JSONObject;

import mobi.jalvato.android.cache.JsonCallback;

class SignInCallback implements JsonCallback {
	final AppCore owner;
	final SharedPreferences.Editor editor;
	final String signInEmail;

	SignInCallback(final AppCore owner,
			final SharedPreferences.Editor editor, final String signInEmail) {
		this.owner = owner;
		this.editor = editor;
		this.signInEmail = signInEmail;
	}

	@Override
	public void onJson(final int requestId, final JSONObject response) {

		if (response != null) {
			// optInt yields 0 for a missing or non-numeric id, so such responses leave preferences
			// unchanged.
			final int userId = response.optInt("mobile_user_id");

			if (userId > 0) {
				editor.putInt("a0", userId);

				if (signInEmail != null) {
					editor.putString("a9", signInEmail);
				}

				editor.commit();
			}
		}
	}
}
