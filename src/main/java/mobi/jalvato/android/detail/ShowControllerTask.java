/*
 * Posted by DetailPagerFragment.onPrepared to hide the overlay and show the media controller later
 * on the UI thread.
 */
package mobi.jalvato.android.detail;

/**
 * Shows the media controller once the player is prepared
 */
class ShowControllerTask implements Runnable {

    final DetailPagerFragment fragment;

    ShowControllerTask(DetailPagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Skipped if the fragment went inactive after posting.
        if (fragment.active) {
            fragment.updateOverlay(0);
            fragment.controller.setEnabled(true);
            fragment.controller.show();
        }
    }

}
