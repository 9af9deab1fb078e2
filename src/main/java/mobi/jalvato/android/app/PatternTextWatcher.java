/*
 * Walks the text and the pattern side by side after every change. It deletes characters that
 * cannot stand in a digit slot, inserts missing separators, and then cuts anything beyond the
 * pattern length. Its own edits trigger afterTextChanged again, so the updating flag blocks that
 * re-entry, and lastLength tells a deletion from an insertion.
 */
package mobi.jalvato.android.app;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Helps to control user input with editing pattern for EditText. Converts given
 * text to enforce matching to pattern, with '#' for any digit and other
 * characters as literal separators.
 */
class PatternTextWatcher implements TextWatcher {
	private final String pattern;
	private int lastLength;
	final ComposeDialogFragment owner;
	private boolean updating;

	PatternTextWatcher(ComposeDialogFragment owner, String pattern) {
		this.owner = owner;
		lastLength = 0;
		// true means ready to process. It is false only while this watcher is editing the text
		// itself.
		updating = true;
		this.pattern = pattern;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (updating) {
			updating = false;
			final int len = pattern.length();
			// While deleting, trailing separators are not added back, so backspace can remove
			// them. For pattern "##-##", going from "12-" to "12" stops at i=2 and leaves "12".
			boolean deleting = s.length() < lastLength;
			int i = 0;
			while (i < len) {
				final char p = pattern.charAt(i);
				if (i < s.length()) {
					final char c = s.charAt(i);
					if (p == '#' ? c >= '0' && c <= '9' : c == p) {
						++i;
						continue;
					}
					// remove invalid chars or insert the missing separator,
					// then check the same position again
					if (p == '#') {
						s.delete(i, i + 1);
					} else {
						// The position is not advanced here, so the same character is checked
						// again against the separator. Typing "123" into "##-##" gives "12-3": '-'
						// goes in at index 2, then '3' matches the digit slot at index 3.
						s.insert(i, pattern, i, i + 1);
					}
				} else {
					if (deleting || p == '#') {
						break;
					}
					// Appends a separator that is due right after the typed digits, so "12"
					// becomes "12-" at once; the loop stops at the next '#'.
					s.insert(i, pattern, i, i + 1);
					++i;
				}
			}
			if (s.length() > len) {
				s.delete(len, s.length());
			}
			lastLength = s.length();
			// Validity is refreshed here because the owner fragment is not registered as a
			// listener on this field.
			owner.updateSendButton();
			updating = true;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
