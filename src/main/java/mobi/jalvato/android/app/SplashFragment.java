package mobi.jalvato.android.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.gpu1366925.R;

/**
 * Splash screen shown as a dialog that dismisses itself after a delay.
 */
public class SplashFragment extends DialogFragment implements Runnable {
    private boolean active = false;
    private Bitmap splashImage = null;

    private static Bitmap loadSplashBitmap() {
        String serverUrl = AppCore.peekInstance().getSplashUrl();
        return serverUrl.length() < 1 ? null : HttpBitmapUtils.loadBitmap(serverUrl);
    }

    /**
     * Shows the splash screen unless it is already shown.
     *
     * @param fm Fragment manager to show the splash screen with
     * @return true if the splash screen is shown, false if no splash image is available
     */
    static boolean showSplashIfNeeded(FragmentManager fm) {
        // Already shown
        if (fm.findFragmentByTag("s") != null) return true;

        // Get splash image if available
        Bitmap splashImage = loadSplashBitmap();
        if (splashImage == null) return false;

        SplashFragment fragment = new SplashFragment();
        fragment.splashImage = splashImage;
        fragment.show(fm, "s");
        return true;
    }

    private void showMain(boolean show) {
        // Hide or show the activity's section 1
        UMainActivity mainActivity = (UMainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.advanceStep(1, show);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        active = true;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.splash, container, false);

        if (splashImage == null) splashImage = loadSplashBitmap();
        if (splashImage == null)
            view.post(this); // No image: close right away
        else {
            ((ImageView)view.findViewById(R.id.ucell_image)).setImageBitmap(splashImage);
            view.postDelayed(this, 3000); // Keep the image on screen for a while
        }

        setCancelable(false);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void run() {
        if (active) showMain(true);
        if (isResumed()) dismissAllowingStateLoss();
    }

    @Override
    public void onPause() {
        active = false;
        showMain(false);
        dismiss();
        super.onPause();
    }
}
