/*
 * Static start and stop hooks called by the main activity; both bodies are empty.
 */
package mobi.jalvato.android.app;

import android.content.Context;

/*
    Hooks into onStart, onStop
*/
public class LifecycleHooks {

    static void onStart(Context context) {
    }

    static void onStop(Context context) {
    }
}
