/*
 * Retries the next-batch request when the error label in the "more" view of PagedFeedFragment is
 * clicked.
 */
package mobi.jalvato.android.sections.common;

import android.view.View;

class MoreButtonListener implements View.OnClickListener {
	/** Outer fragment. */
	final PagedFeedFragment owner;

	MoreButtonListener(PagedFeedFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// Requests the next batch again
		if (owner.hasNext) {
            // A posted request clears hasNext until onResult sets it again, so repeated clicks
            // send no duplicate requests.
            owner.hasNext = !owner.getSource().loadNextPage();
            owner.extraDataError = false;
            owner.showMoreControl();
		}
	}
}
