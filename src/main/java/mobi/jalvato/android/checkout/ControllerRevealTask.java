/*
 * Runs later on the pager's message queue once the player is prepared; if the fragment is still
 * active, it clears the overlay, then enables and shows the media controller.
 */
package mobi.jalvato.android.checkout;

/**
 * Deferred media controller activation.
 */
class ControllerRevealTask implements Runnable {

	final VideoDetailActivity owner;

	ControllerRevealTask(VideoDetailActivity parent) {
		owner = parent;
	}

	@Override
	public void run() {
		if (owner.active) {
			owner.updateOverlay(0);
			owner._controller.setEnabled(true);
			owner._controller.show();
		}
	}
}
