/*
 * Reformats an editable field after each change so it fits a mask: a '#' accepts only a digit,
 * non-digits there are deleted, any other mask character is inserted as a literal when missing,
 * and text past the mask's length is cut off. Edits made here fire afterTextChanged again, so the
 * formatting flag turns those nested calls into no-ops.
 */
package mobi.jalvato.android.app;

import android.text.Editable;
import android.text.TextWatcher;

public class MaskWatcher implements TextWatcher {
	private final String mask;
	private int previousLength = 0;
	private boolean formatting = true;

	public MaskWatcher(String mask) {
		this.mask = mask;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (this.formatting) {
			this.formatting = false;
			int maskLength = this.mask.length();
			// Shorter text than last time means the user deleted, so trailing literals are not
			// added back and backspace can pass over them.
			boolean removing = s.length() < this.previousLength;
			int n = 0;

			while (n < maskLength) {
				char format = this.mask.charAt(n);

				if (n < s.length()) {
					char value = s.charAt(n);

					if (format == '#') {
						if ((value >= '0') && (value <= '9')) {
							n++;
						} else { // not a digit, drop it
							s.delete(n, n + 1);
						}
					} else if (value != format) { // must mask
						// Example with mask "(##)" and input "1": '(' is inserted giving "(1",
						// then the same position matches and n moves on.
						s.insert(n, this.mask, n, n + 1);
					} else { // equals mask
						n++;
					}

				} else if (removing || (format == '#')) {
					break;
				} else { // start masking to help user
					s.insert(n, this.mask, n, n + 1);
					n++;
				}
			}
			if (maskLength < s.length()) {
				s.delete(maskLength, s.length());
			}
			this.previousLength = s.length();
			this.formatting = true;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// noop
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// noop
	}
}
