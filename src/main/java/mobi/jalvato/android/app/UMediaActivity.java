/*
 * Bare activity with no behaviour beyond the platform Activity defaults.
 */
package mobi.jalvato.android.app;

import android.app.Activity;

public class UMediaActivity extends Activity {}
