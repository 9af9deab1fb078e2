/*
 * Opens checkout for one detail page: each buy button gets a listener holding its pager position,
 * and a tap passes that position to the owner's detail source.
 */
package mobi.jalvato.android.checkout;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Buy button listener.
 */
class BuyClickListener implements OnClickListener {

	final DetailPagerAdapter pager;
	final int                position;

	BuyClickListener(DetailPagerAdapter parent, int index) {
		pager    = parent;
		position = index;
	}

	@Override
	public void onClick(View widget) {
		pager.owner.detailSource.openCheckout(
			pager.owner.getMainActivity(), position, 0, null, 1);
	}
}
