/*
 * Hosts the app's pages in a body container under a left navigation drawer and drives a startup
 * sequence. onCreate builds the drawer, background, banner and push registration; onResume and
 * later callers move the uStep counter through splash, sign-in, settings session and final checks
 * via advanceStep. Drawer taps are stored in pendingDrawerItem and acted on only in
 * onDrawerClosed, which opens a page through selectItem or runs an extra item. Fragments are found
 * again by tag: "m" for the main menu, "w" and "o" for progress fragments, "b" for the bottom
 * sheet, and back-stack name "r" for pages that flag 1 replaces.
 */
package mobi.jalvato.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;

import mobi.jalvato.android.cache.HttpBitmapUtils;
import mobi.jalvato.android.checkout.CustomerDataStore;
import mobi.jalvato.android.core.AboutDialog;
import mobi.jalvato.android.core.AppCore;
import mobi.jalvato.android.core.BannerLoader;
import mobi.jalvato.android.core.ErrorDialog;
import mobi.jalvato.android.core.Page;
import mobi.jalvato.android.core.SignInDialog;
import mobi.jalvato.android.core.AccessCodeDialog;
import mobi.jalvato.android.core.ThemeSettings;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.gpu1366925.R;

/*

    Main activity. Builds and shows a navigation drawer, used to navigate
    between pages.

*/
public class UMainActivity extends BaseActivity implements DrawerLayout.DrawerListener,
	View.OnClickListener,
	AdapterView.OnItemClickListener {

	/**
	 * Push client, obtained in onCreate only when Play services are available.
	 */
	GoogleCloudMessaging gcmClient;
    /**
     * Stored push ID from loadRegistrationId; empty means a new registration is started.
     */
    String registrationId;

    private DrawerLayout drawerLayout = null;
	/**
	 * False between onPause and onResume; checkUpdate does nothing while it is false.
	 */
	private boolean resumed = false;
	/**
	 * Set by showUpdate; lets later checkUpdate calls skip the update prompt dialog.
	 */
	private boolean updateShown = false;
	/**
	 * Startup stage from 0 to 5 used by advanceStep; saved across recreation under "currentUStep".
	 */
	private int uStep = 0;
	/**
	 * Drawer row tapped while the drawer was open, acted on in onDrawerClosed; -1 means nothing is
	 * pending.
	 */
	private int pendingDrawerItem = -1;
	/**
	 * Page shown in the body; when null, action buttons go to the built-in handling instead of a
	 * page.
	 */
	private Page currentSection = null;
	/**
	 * Set from outside via setAdView; pause, resume and destroy are forwarded to it.
	 */
	private com.google.android.gms.ads.AdView adView;
	private DrawerAdapter drawerAdapter = null;

    /**
     * Package name, set on each onCreate and readable from other classes.
     */
    public static String appPackageName;

	/**
	 * onDrawerOpened passes 0, which this turns into the default set.
	 */
	@Override
	protected void setVisibleActions(int options) {
		// while the drawer is open, the requested actions are ignored
		super.setVisibleActions(drawerLayout.isDrawerOpen(Gravity.LEFT) ? getDefaultActions() : options);
	}

	/**
	 * Returns the bit 0x10 when the theme allows sharing, otherwise no actions; this is the set
	 * kept while the drawer is open.
	 */
	int getDefaultActions() {
		ThemeSettings theme = AppCore.peekInstance().getTheme();

		return (theme != null && theme.canShare())? 0x10 : 0;
	}

	/**
	 * A page gets every action only while one is shown and the drawer is closed; otherwise the
	 * menu, share and info buttons are handled here.
	 */
	@Override
	public void onActionItemSelected(int index) {
		if ((this.currentSection != null)
				&& !this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			// if we're inside a page, let it handle all actions
			BaseFragment bodyFragment = getBodyFragment();

			if (bodyFragment != null) {
				bodyFragment.onActionItem(index);
			}
		} else {
			// catch built-in actions
			switch (index) {
			case R.id.ab_option_menu:
				toggleDrawer();
				break;
			case R.id.ab_share:
				AboutDialog.shareAbout(this);
				break;
			case R.id.ab_info:
				AppCore.peekInstance().sendEvent("about_shown", null, null, null);
				(new AboutDialog()).show(getSupportFragmentManager(), "");
				break;
			}
		}
	}

	/**
	 * A page unlocks the drawer and shows the up button; null clears the title and locks the
	 * drawer closed. The title is left alone while the drawer is open because onDrawerOpened
	 * blanks it and onDrawerClosed restores it.
	 */
	public void setCurrentSection(Page section) {
		int lockMode = DrawerLayout.LOCK_MODE_UNLOCKED;

		this.currentSection = section;
		boolean hasSection = section != null;

		if (hasSection) {
			if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				setTitle(section.getTitle());
			}
		} else {
			setTitle("");
			lockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
		}

		setHomeUpEnabled(hasSection);
		drawerLayout.setDrawerLockMode(lockMode);
	}

	/**
	 * Redraws the main menu header (found by tag "m") and the drawer rows, then reattaches the
	 * banner to this activity.
	 */
	public void refreshFragments() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("m");

		if (fragment instanceof MainMenuFragment) {
			MainMenuFragment homeFragment = (MainMenuFragment) fragment;
			homeFragment.updateHeader();
		}
		if (drawerAdapter != null) {
			drawerAdapter.notifyDataSetChanged();
		}

		// reattach the banner
		BannerLoader bannerLoader = AppCore.peekInstance().getBannerLoader();

		if (bannerLoader != null) {
			bannerLoader.attachActivity(this);
		}
	}

	/**
	 * Forwards progress to a ProgressFragment found by tag; nothing happens if the tag is missing
	 * or holds another fragment type.
	 */
	private void notifyFragment(String tag, int progress, int max, boolean finished) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);

		if (fragment instanceof ProgressFragment) {
			((ProgressFragment) fragment).updateProgress(progress, max, finished);
		}
	}

	private SharedPreferences getPreferences(Context context) {
		return getSharedPreferences(UMainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored push ID, or empty when none is stored or it was saved under another
	 * versionCode, so an app update forces a new registration. Example: saved under 12, running
	 * 13, result is empty.
	 */
	private String loadRegistrationId(Context context){
		SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString("registration_id", "");

        Log.w("Debugg", "registrationId loaded");

		if (registrationId.isEmpty()) {
			Log.w("Debugg", "registrationId is empty!!");
			Log.i("PUSH", "Registration not found.");
			return "";
		}else{
			Log.w("Debugg", "registrationId is not empty!!");
		}
		// Check if app was updated; if so, the registration ID is dropped.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("PUSH", "App version changed.");
            Log.i("Debugg", "App version changed.");
			return "";
		}

		return registrationId;
	}

    /**
     * Stores the ID together with the current versionCode so loadRegistrationId rejects it after
     * an update; commit writes synchronously.
     */
    void saveRegistrationId(Context context, String registrationId){
		final SharedPreferences prefs = getPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("PUSH", "Saving regId on app version " + appVersion);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", registrationId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

    /**
     * Returns this package's versionCode; a lookup failure is rethrown as an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try{
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
     * services error dialog with request code 9000; any other error finishes the activity. Both
     * failures return false, and onCreate then skips push setup.
     */
    private boolean checkPlayServices(){
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if(resultCode == ConnectionResult.SUCCESS){
            return true;
        }else{
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            }else{
                Log.i("PUSH", "This device is not supported.");
                finish();
            }
            return false;
        }
    }

    /**
     * Starts GcmRegisterTask with this activity for a first push registration.
     */
    private void registerInBackground(){
        new GcmRegisterTask(this).execute(null, null, null);
    }

	/**
	 * Returns the fragment in the body container if it is a BaseFragment, else null.
	 */
	private BaseFragment getBodyFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frag_body);
		BaseFragment bodyFragment = null;

		if (fragment instanceof BaseFragment) {
			bodyFragment = (BaseFragment) fragment;
		}
		return bodyFragment;
	}

	/**
	 * Resends an already stored push ID through SendPushIdTask.
	 */
	void sendRegistrationToBackend(String registrationId){
        Log.i("PUSH", "Send registration to backend.");

		SendPushIdTask sendRegistration = new SendPushIdTask(this, registrationId);
		sendRegistration.execute(registrationId, null, null);
    }

	/**
	 * The up button closes an open drawer first; otherwise it pops the back stack only when it has
	 * entries, so it never acts like back on an empty stack.
	 */
	@Override
	public void onHomeSelected() {
		if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			// close the drawer first
			this.drawerLayout.closeDrawers();
		} else {
			FragmentManager manager = getSupportFragmentManager();

			if (manager.getBackStackEntryCount() > 0) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Runs the tap stored by onItemClick now that the drawer has shut. Rows below getPageSlots
	 * open that page unless it is already current; later rows are extra items counted from
	 * getPageSlots. Example: with 5 page slots, row 6 reads extra item 1, whose code picks share,
	 * about or sign out. When no page opens, the body page is told its page changed and its title
	 * comes back.
	 */
	@Override
	public void onDrawerClosed(View view) {
		int maxEntry = AppCore.peekInstance().getPageSlots();

		if ((pendingDrawerItem >= 0) && (pendingDrawerItem < maxEntry)
				&& ((currentSection == null) || (pendingDrawerItem != currentSection.getIndex()))) {
			selectItem(pendingDrawerItem);
		} else {
			BaseFragment bodyFragment = getBodyFragment();

			if (bodyFragment != null) {
				// reset the page's drawer state
				bodyFragment.notifyPageChanged();
			}

			// show current page's title again
			if (currentSection != null) {
				setTitle(currentSection.getTitle());
			}
			if (pendingDrawerItem >= maxEntry) {
				// Offset past the page rows into the adapter's extra item list.
				switch ((int) drawerAdapter.getExtraItems().get(pendingDrawerItem - maxEntry)) {
					case 1: // share app
						AboutDialog.shareAbout(this);
					break;
					case 2: // about
						AppCore.peekInstance().sendEvent("about_shown", null, null, null);
						(new AboutDialog()).show(getSupportFragmentManager(), "");
					break;
					case 3: // sign out
						CustomerDataStore.clearCustomer(getApplicationContext());
						// Rebuilds the drawer so its rows match the signed-out state.
						initDrawerMenu();
					break;
				}
			}
			// Cleared so a later close without a tap does nothing; selectItem clears it on the
			// other branch.
			pendingDrawerItem = -1;
		}

	}

	/**
	 * Drops any stale tap, blanks the title and cuts the buttons down to the default set through
	 * setVisibleActions.
	 */
	@Override
	public void onDrawerOpened(View drawerView) {
		pendingDrawerItem = -1;
		setTitle("");

		setVisibleActions(0); // hide all buttons
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		// noop
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		// noop
	}

	/**
	 * Does nothing unless resumed. Once an update was shown, or when onlyOnLaunch is set, the
	 * update starts straight away; otherwise UpdateDialogFragment is shown first.
	 */
	public void checkUpdate(boolean onlyOnLaunch) {
		if (this.resumed) {
			if (this.updateShown || onlyOnLaunch) {
				showUpdate();
			} else {
				(new UpdateDialogFragment()).show(getSupportFragmentManager(), "");
			}
		}
	}

	/**
	 * Releases a pending AppCore session when the configuration turned out unchanged.
	 */
	public void onConfigUnchanged(boolean sessionPending) {
		if (sessionPending) {
			AppCore.peekInstance().releaseSession();
		}
	}

	/**
	 * Marks the update as shown, logs an "update" event, shows a ProgressFragment under tag "w"
	 * for updateWaiting to feed, then starts the check.
	 */
	final void showUpdate() {
		this.updateShown = true;
		AppCore core = AppCore.peekInstance();

		core.sendEvent("update", null, null, null);

		(new ProgressFragment()).show(getSupportFragmentManager(), "w");

		core.startUpdateCheck(this);
	}

	/**
	 * Shows the banner bitmap and makes it clickable; onClick opens its link.
	 */
	public void showBanner(Bitmap banner) {
		ImageView bannerView = (ImageView) findViewById(R.id.main_banner);

		bannerView.setImageBitmap(banner);
		bannerView.setVisibility(View.VISIBLE);
		bannerView.setOnClickListener(this);
	}

	/**
	 * First passes -1, -1 to the "w" progress fragment. Without autoInstall nothing else happens;
	 * with it, a null file opens the active URL and a file opens the package installer through the
	 * standard APK MIME type.
	 */
	public void installApk(File packageFile, boolean autoInstall) {
		// stop configuration
		updateWaiting(-1, -1);
		if (autoInstall) {
			if (packageFile == null) {
				// open download page if missing parameters
				openLink(AppCore.peekInstance().getActiveUrl(), null);
			} else {
				Intent promptInstall = new Intent(Intent.ACTION_VIEW);

				promptInstall.setDataAndType(Uri.fromFile(packageFile),
						"application/vnd.android.package-archive");
				startActivity(promptInstall);
			}
		}
	}

	/**
	 * Feeds the "w" fragment shown by showUpdate; it is never marked finished from here.
	 */
	public void updateWaiting(int progress, int max) {
		notifyFragment("w", progress, max, false);
	}

	/**
	 * Opens the page at this index. Index 0 or lower always opens; higher ones open freely unless
	 * core is limited, when trySubscribe decides. Buttons are hidden and any pending tap cleared
	 * first, even if the page is refused.
	 */
	public void selectItem(int position) {
		AppCore core = AppCore.peekInstance();

		setVisibleActions(0); // hide all buttons
		pendingDrawerItem = -1;

		Page section = core.getPage(position);

		if ((position < 1) || !core.isLimited()
				|| core.getCredentials().trySubscribe(section.isHome(), position, this)) {
			// select page
			this.currentSection = section;
			section.open(this);
			setTitle(section.getTitle());
		}
	}

	/**
	 * Creates a new DrawerAdapter and attaches it to the drawer list with this activity as
	 * listener; called again after sign out.
	 */
	public void initDrawerMenu() {
		ListView drawerMenu = (ListView) drawerLayout.findViewById(R.id.mm_left);

		drawerAdapter = new DrawerAdapter(this);
		UCell.attachList(drawerMenu, drawerAdapter, this);
	}

	public void toggleDrawer() {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawers();
		} else {
			drawerLayout.openDrawer(Gravity.LEFT);
		}
	}
	/*
	 * Event handlers
	 */
	@Override
	public void onClick(View clicked) {
		// Only banner clicks are handled; the link comes from the banner loader and logs
		// "banner_click".
		if (clicked.getId() == R.id.main_banner) {
			AppCore core = AppCore.peekInstance();

			openLink(core.getBannerLoader().getLinkUrl(), "banner_click");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        appPackageName = getApplicationContext().getPackageName();
        Log.w("Debugg", "++++ App Package Name: "+appPackageName+" ++++");

        // Runs before initDrawerMenu and the background code, which use UCell.
        UCell.init(getResources());

		// AppCore is fetched here with getInstance and the application context; other methods use
		// peekInstance.
		AppCore core = AppCore.getInstance(getApplicationContext());

		setContentView(R.layout.main);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		this.drawerLayout = drawer;

		// The drawer stays locked until setCurrentSection passes a page.
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawer.setDrawerListener(this);
		initDrawerMenu();

		String bgURL = core.getBackgroundUrl();
		Bitmap image;
		// Uses the configured background bitmap when a URL is set and it loads; otherwise the
		// theme color.
		if ((bgURL.length() > 0)
				&& ((image = HttpBitmapUtils.loadBitmap(bgURL)) != null)) {
			UCell.setBackground(drawer,
					new BitmapDrawable(getResources(), image));
		} else {
			// OR with 0xFF000000 sets full alpha, so the background is always opaque.
			drawer.setBackgroundColor(core.getThemeColors().getBackgroundColor(0) | 0xFF000000);
		}

		// banner
		if (core.getBannerLoader() != null) {
			Log.w("Debugg", " ************** INIT BANNER **************");
			core.getBannerLoader().attachActivity(this);
		}

        // Push setup runs only with Play services; an empty stored ID (none, or from another
        // version) starts a registration, otherwise the existing one is resent.
        if(checkPlayServices()){
            registrationId = loadRegistrationId(getApplicationContext());
            gcmClient = GoogleCloudMessaging.getInstance(this);
            if(registrationId.isEmpty()){
                // first registration
                registerInBackground();

            }else{
                // only update registrationId
                sendRegistrationToBackend(registrationId);
            }
        }
	}

	/**
	 * Only stores the row; onDrawerClosed acts on it once the drawer has fully closed.
	 */
	@Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        pendingDrawerItem = position;
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawers();
		}
	}

	/*
	 * KeyDown swallows the menu key; KeyUp toggles the drawer with it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Opens the drawer only when it is unlocked, which setCurrentSection allows only while a page
	 * is set; the key is always consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawers();
			} else if (drawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
				drawerLayout.openDrawer(Gravity.LEFT);
			}

			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before the activity itself.
		if (this.adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Clears resumed so checkUpdate stays idle, and saves the cache index on every pause.
	 */
	@Override
	protected void onPause() {
		this.resumed = false;
		AppCore.peekInstance().saveCacheIndex();
		if (this.adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			// close the drawer first
			this.drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * After recreation only the step is restored, as the fragment manager keeps the shown
	 * fragments; a fresh start shows MainMenuFragment with flag 2, an unstacked root.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (savedInstanceState != null) {
			uStep = savedInstanceState.getInt("currentUStep");
		} else {
			// main page
			showFragment(new MainMenuFragment(), 2);
		}
	}

	/**
	 * Resumes startup at step 0 (fresh start, or after advanceStep(1, false)) or 3 (only reached
	 * through advanceStep(4, false)), so a stage undone while away runs again. Play services are
	 * rechecked; the result is ignored, but the error dialog or finish still happen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.resumed = true;
		if ((uStep == 0) || (uStep == 3)) {
			advanceStep(uStep, true);
		}
		if (this.adView != null) {
			this.adView.resume();
		}
        checkPlayServices();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentUStep", uStep);
	}

	@Override
	protected void onStart() {
		// Hooks run after the platform start and before the platform stop.
		super.onStart();
		LifecycleHooks.onStart(this);
	}

	@Override
	protected void onStop() {
		LifecycleHooks.onStop(this);
		super.onStop();
	}

	/**
	 * Acts only when step equals uStep and uStep is below 5, so stale or repeated calls are
	 * ignored. With auto false the stage is undone by one. With auto true uStep increases and the
	 * switch falls through the stages until one shows a dialog and breaks, leaving uStep there for
	 * the next call. Example: from 0 with no splash, sign-in or session, uStep goes 1, 2, 4, 5 in
	 * one call and the final checks run.
	 */
	public void advanceStep(int step, boolean auto) {
		if (uStep == step && uStep < 5) {
			if (auto) {
				AppCore core = AppCore.peekInstance();
				uStep++;
				switch (uStep) {
				case 1:
					// check for splash
					if (SplashFragment.showSplashIfNeeded(getSupportFragmentManager())) {
						// advance when done
						break;
					}
					// No splash is needed, so go straight on to the sign-in checks.
					uStep = 2;

					// fall through

				case 2:
					// check for login sync
					if (core.needsSignInSync()) {
						(new AccessCodeDialog()).show(getSupportFragmentManager(), "");
						break;
					}
					// check for register
					if (core.needsRegistration()) {
						(new SignInDialog()).show(getSupportFragmentManager(),
								"");
						break;
					}
					// fall through

				case 3:
				case 4:
					// Step 3 is folded into 4, so this stage records 4 whether reached from 2 or
					// resumed at 3.
					uStep = 4;
					// check for settings
					if (core.isCacheEnabled() && core.startSession(this)) {
						(new ExitConfirmDialog()).show(getSupportFragmentManager(),
								"o");
						break;
					}
					// fall through
					uStep = 5;

				// Final stage: in limited mode it reports no connection or an incompatible cache,
				// or starts the subscription; then schedules a report after 2000 and, when the
				// cache is off, an update check after 5000.
				case 5:
					if (core.isLimited()) {
						if (!core.isOnline()) {
							ErrorDialog.showNoConnection(this);

						} else if (!core.isCacheReady()) {
							ErrorDialog.showIncompatible(this);
						} else {
							core.getCredentials().startSubscription(this);
						}
					}

					// finished
					core.scheduleReport(2000);

					if (!core.isCacheEnabled()) {
						core.scheduleUpdateCheck(this, 5000, false);
					}
					break;
				}
			} else {
				uStep--;
			}
		}
	}

	/**
	 * Dismisses the sheet that showSheet shows under tag "b", allowing state loss so it also works
	 * after state is saved; returns whether one was found.
	 */
	public boolean dismissDialog() {
		Fragment dialog = getSupportFragmentManager().findFragmentByTag("b");
		boolean success = dialog instanceof DialogFragment;

		if (success) {
			((DialogFragment) dialog).dismissAllowingStateLoss();
		}
		return success;
	}

	public void showSheet(DialogFragment bottomSheet) {
		bottomSheet.show(getSupportFragmentManager(), "b");
	}

	public void showPanel(DialogFragment panel) {
		panel.show(getSupportFragmentManager(), "");
	}

	/**
	 * Sends plain text through a chooser; the subject extra is added only when it is not empty.
	 */
	public void shareText(String subject, String content) {
		Intent shareText = new Intent(Intent.ACTION_SEND);

		shareText.setType("text/plain");
		shareText.addFlags(0x80000);
		if (subject.length() > 0) {
			shareText.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		shareText.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(shareText, getString(R.string.lbl_share)));
	}

	MainMenuAdapter createMenuAdapter() {
		return new MainMenuAdapter(this);
	}

	public void setAdView(com.google.android.gms.ads.AdView view) {
		this.adView = view;
	}

	public boolean isUpdateShown() {
		return this.updateShown;
	}

	/**
	 * Sends -1, -1 to the "o" progress fragment without marking it finished.
	 */
	public void hideOptions() {
		notifyFragment("o", -1, -1, false);
	}

	/**
	 * Feeds the "o" fragment shown at the settings stage; a negative progress marks it finished.
	 */
	public void updateSessionProgress(int progress, int options) {
		notifyFragment("o", progress, options, progress < 0);
	}

	/**
	 * Pops back through the entry named "r", removing that page and everything stacked above it.
	 */
	public void popBackStack() {
		getSupportFragmentManager().popBackStack(
				"r", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Swaps the body fragment; flags are bits. 1 pops back through "r" and names the new entry
	 * "r", so flag-1 pages replace each other; 4 pops only the top entry first; 2 tags the
	 * fragment "m" and keeps it off the back stack as a root. Example: flags 0 stacks a page named
	 * ""; flags 3 pops to "r" and installs an unstacked root.
	 */
	public void showFragment(Fragment frag, int flags) {
		FragmentManager fragMgr = getSupportFragmentManager();
		boolean popBack = (flags & 1) != 0;
		boolean makeOpaque = (flags & 2) != 0;
		String tag = null;

		if (popBack) {
			fragMgr.popBackStack("r", FragmentManager.POP_BACK_STACK_INCLUSIVE);

		} else if ((flags & 4) != 0) {
			fragMgr.popBackStack();
		}
		FragmentTransaction xact = fragMgr.beginTransaction();

		xact.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		if (makeOpaque) {
			tag = "m";
		}
		xact.replace(R.id.frag_body, frag, tag);
		if (!makeOpaque) {
			// replacement
			tag = popBack ? "r" : "";
			xact.addToBackStack(tag);
		}
		xact.commit();
	}

	/**
	 * Logs customAction first if given ("shop" adds the current page and target), then opens a
	 * non-empty target in another app. Returns false for a null or empty target or when
	 * startActivity throws, such as when no app handles the URI.
	 */
	public boolean openLink(String target, String customAction) {
		AppCore core = AppCore.peekInstance();

		if (customAction != null) {
			if ("shop".equals(customAction)) {
				core.sendEvent(customAction, currentSection, target, null);
			} else {
				core.sendEvent(customAction, null, null, null);
			}
		}

		boolean success = false;

		if ((target != null) && (target.length() > 0)) {
			Intent openWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse(target));

			openWebsite.addCategory(Intent.CATEGORY_BROWSABLE);
			// Browser extra carrying this package name, so a browser can reuse one window for
			// links from this app.
			openWebsite.putExtra("com.android.browser.application_id", getPackageName());
			try {
				startActivity(openWebsite);
				success = true;
			} catch (Exception e) {
				//
			}
		}
		return success;
	}
}
