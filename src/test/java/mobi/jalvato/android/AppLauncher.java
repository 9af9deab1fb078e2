package mobi.jalvato.android;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import mobi.jalvato.android.app.UMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does, against the server that is already running
 * (README: "Run the app"), lets it run a few seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        UMainActivity activity = Robolectric.buildActivity(UMainActivity.class).setup().get();
        for (int i = 0; i < 150; i++) {
            AppTestSupport.idle();
            Thread.sleep(20);
        }
        System.out.println("== title: " + activity.getTitle());
        System.out.println("== screen: " + AppTestSupport.texts(activity.findViewById(android.R.id.content)));
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                System.out.println("== dialog " + f.getClass().getSimpleName() + ": "
                        + AppTestSupport.texts(((DialogFragment) f).getDialog().getWindow().getDecorView()));
            }
        }
    }
}
