/*
 * Runs the main screen, which shows three tabbed game lists (games, saves and favorites) in a
 * ViewPager, a search field that filters the first tab, and optional Chromecast output.
 * onCreateViewSetup builds the toolbar, the pager and the tabs. The search callbacks find the
 * first tab's fragment by the tag FragmentPagerAdapter gives it and call Filter on it. When
 * casting is enabled, selecting a route stores castDevice and starts the remote display service,
 * and launchRomById passes castDevice on to each game launch. castDevice is cleared when a route
 * is unselected or the remote session fails.
 */
package com.garrirex.retro8;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.common.api.Status;

@SuppressLint("NewApi")
public class MainActivity extends SuperGNES implements SearchView.OnCloseListener,SearchView.OnQueryTextListener {

	TabsAdapter mTabsAdapter;
	ViewPager mViewPager;
	TabLayout tabLayout;

	SearchView searchView;
	MenuItem menuItemSearch;
	Toolbar toolbar;

	/**
	 * Both stay null until setupCasting runs, so onStart and onStop check the router before using
	 * it.
	 */
	MediaRouter mediaRouter = null;
	MediaRouteSelector mediaRouteSelector = null;

	/**
	 * Holds the device of the selected cast route, or null when there is none; it is handed to
	 * every rom launch.
	 */
	CastDevice castDevice = null;
	MenuItem itemChromecast = null;
	private MediaRouteActionProvider mediaRouteActionProvider;


	/**
	 * The overlay currently showing, if any; its dismiss listener resets it to null.
	 */
	IntroductoryOverlay introductoryOverlay;

	@Override
	@SuppressLint("NewApi") public void onCreateViewSetup(Bundle savedInstanceState) {
		setContentView(R.layout.actionbar_tabs_pager);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon);

		// The icon is scaled to 60x60 pixels before it becomes the toolbar logo; the cast on the
		// next line requires the drawable to be a BitmapDrawable.
		drawable.setBounds(0,0,60,60);
		Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable)drawable).getBitmap(), 60,60 , false);
		toolbar.setLogo(new BitmapDrawable(getResources(), bitmap));

		mViewPager = findViewById(R.id.pager);
		mTabsAdapter = new TabsAdapter(this, getSupportFragmentManager());
		mViewPager.setAdapter(mTabsAdapter);

		tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(mViewPager);

		// Restores the tab index written by onSaveInstanceState, defaulting to the first tab.
		if (savedInstanceState != null) {
			tabLayout.getTabAt(savedInstanceState.getInt("index", 0)).select();
			FirstTime = savedInstanceState.getBoolean("FirstTime", false);
		}
		
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				mViewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
				if(tab.getIcon() != null) {
					tab.setIcon(null);	
				}
				// The search item is shown only on the first tab, because Filter targets only that
				// fragment; menuItemSearch is null until the options menu exists.
				if (tab.getPosition() == 0 && menuItemSearch != null) {

					menuItemSearch.setVisible(true);
				}

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				// Leaving the first tab collapses any open search and hides its menu item.
				if(tab.getPosition() == 0){
					if (!searchView.isIconified()) {
						searchView.setIconified(true);
					}

					if (menuItemSearch != null) {
						menuItemSearch.setVisible(false);

					}
				}

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// The view is created here but attached as the search item's action view in
		// onCreateOptionsMenu; this activity receives its query and close events.
		searchView = new SearchView(this);
		searchView.setOnQueryTextListener(this);
		searchView.setSubmitButtonEnabled(false);
		searchView.setOnCloseListener(this);


		// Casting needs both the Settings check and the stored "Chromecast" preference;
		// onCreateOptionsMenu repeats the same test.
		if (Settings.isChromecastEnabled(this) && settings.getBoolean("Chromecast", false))
			setupCasting();
	}

	/**
	 * Each object is built only when still null, so repeated calls reuse the existing selector,
	 * router and provider; the selector matches receivers for the app's cast ID.
	 */
	void setupCasting(){

		if (mediaRouteSelector==null)
			mediaRouteSelector = new MediaRouteSelector.Builder()
					.addControlCategory(CastMediaControlIntent.categoryForCast(getString(R.string.app_cast_id)))
					.build();

		if (mediaRouter == null)
			mediaRouter = MediaRouter.getInstance(getApplicationContext());

		if (mediaRouteActionProvider==null){
			mediaRouteActionProvider = new MediaRouteActionProvider(this);
			mediaRouteActionProvider.setRouteSelector(mediaRouteSelector);
		}
	}

	@Override
	void launchRomById(String romId) {

		GameListFragment frg = (GameListFragment)getFragmentByIndex(0);

		// If the games page has not been created yet, the rom is fetched from GameProvider and
		// launched through the static onRomClick instead.
		if (frg==null) {
			GameListFragment.onRomClick(this, GameProvider.fetchById(romId), castDevice);
			return;
		}

		if (frg!=null)
			frg.LaunchRom(romId,castDevice);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("index", tabLayout.getSelectedTabPosition());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// getInt without a default yields 0 when the key is absent, so the pager then falls
			// back to the first page.
			mViewPager.setCurrentItem(savedInstanceState.getInt("index"));
		}
	}

	@Override
	public void RefreshGamesList(){

		mViewPager.setCurrentItem(0);

		if (!searchView.isIconified()) {
			searchView.setIconified(true);
			
		}

		// Combined with getItemPosition returning POSITION_NONE, this rebuilds the pages; an
		// IllegalStateException from the adapter is ignored.
		try{
			mTabsAdapter.notifyDataSetChanged();
		}catch(java.lang.IllegalStateException e){}

		GameListFragment gl = (GameListFragment)getFragmentByIndex(0);
		// Search is hidden when the list is missing or holds 5 or fewer roms; for example, 5 roms
		// gives GONE and 6 gives VISIBLE.
		if (gl == null || gl.getRomCount() <= 5) {searchView.setVisibility(View.GONE);}
		else {
			searchView.setVisibility(View.VISIBLE);
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The search item and its action view are added only from Honeycomb on.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			
			menuItemSearch = menu.add(0, MENU_ITEM_SEARCH, 0, (android.R.string.search_go));

			menuItemSearch.setIcon(android.R.drawable.ic_menu_search);
			menuItemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menuItemSearch.setActionView(searchView);
		      
		    }


		

		boolean result = super.onCreateOptionsMenu(menu);
		// The cast button is added after the superclass items, and setupCasting guarantees the
		// action provider exists before it is attached.
		if (Settings.isChromecastEnabled(this) && settings.getBoolean("Chromecast", false)) {
			setupCasting();
			itemChromecast = menu.add(0, MENU_ITEM_CHROMECAST, 0, "Chromecast");
			MenuItemCompat.setActionProvider(itemChromecast, mediaRouteActionProvider);
			itemChromecast.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mediaRouteActionProvider.refreshVisibility();
		}

		return result;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			// Tapping the search item expands the field and returns true to consume the event.
			case MENU_ITEM_SEARCH:
				searchView.setIconified(false);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onStop(){
		super.onStop();
		// Removing the callback on stop ends the active route discovery that onStart requested.
		if (mediaRouter != null)
			mediaRouter.removeCallback(mediaRouterCallback);
	}

	@Override
	public void onStart(){
		super.onStart();

		if (mediaRouter!=null)
			mediaRouter.addCallback(mediaRouteSelector,mediaRouterCallback,MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

	}

	final void startCastService(){

		// CLEAR_TOP with SINGLE_TOP makes the cast notification return to an existing PlayGame
		// instance rather than stacking a new one.
		Intent notificationIntent = new Intent(this, PlayGame.class);
		notificationIntent.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent notificationPendingIntent = PendingIntent.getActivity(this,
				0,   notificationIntent,
				0);

		CastRemoteDisplayLocalService.NotificationSettings settings =
				new CastRemoteDisplayLocalService.NotificationSettings.Builder()
						.setNotificationPendingIntent(notificationPendingIntent).build();

		// PlayGamePresentationService renders on castDevice, so castDevice must already be set, as
		// onRouteSelected does.
		CastRemoteDisplayLocalService.startService(
				this,
				PlayGamePresentationService.class,
				getString(R.string.app_cast_id),
				castDevice, settings,
				new CastRemoteDisplayLocalService.Callbacks() {
					@Override
					public void onServiceCreated(
							final CastRemoteDisplayLocalService service) {

					}

					@Override
					public void onRemoteDisplaySessionStarted(
							CastRemoteDisplayLocalService service) {

					}

					@Override
					public void onRemoteDisplaySessionError(Status errorReason) {
						// On a session error, the router falls back to the default route, the user
						// is told, the device is cleared and this activity finishes.
						mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
						errorReason.getStatusCode();
						Toast.makeText(getApplicationContext(), R.string.cast_disconnect, Toast.LENGTH_SHORT).show();

						castDevice = null;
						finish();
					}
				});
	}

	private final MediaRouter.Callback mediaRouterCallback
			= new MediaRouter.Callback() {
		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
			// The selected route's extras carry the CastDevice; the overlay and the service both
			// run after it is stored.
			castDevice = CastDevice.getFromBundle(info.getExtras());
			showIntroductoryOverlay();
			startCastService();
		}
		@Override
		public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {

		}
		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
			castDevice = null;
		}
	};

	/**
	 * Removes any overlay still showing, then builds the new one through a Handler post so it is
	 * created after the current callback returns. setSingleTime limits the overlay to one showing,
	 * and it is only attempted while the cast button is visible.
	 */
	final void showIntroductoryOverlay() {
		if (introductoryOverlay != null) {
			introductoryOverlay.remove();
		}
		if ((itemChromecast != null) && itemChromecast.isVisible()) {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					introductoryOverlay = new IntroductoryOverlay.Builder(
							MainActivity.this, itemChromecast)
							.setTitleText(getString(R.string.app_name))
							.setOverlayColor(R.color.supergnes_gray)
							.setSingleTime()
							.setOnOverlayDismissedListener(
									new IntroductoryOverlay.OnOverlayDismissedListener() {

										@Override
										public void onOverlayDismissed() {
											introductoryOverlay = null;
										}
									})
							.build();
					introductoryOverlay.show();
				}
			});
		}
	}

	/**
	 * Serves three fixed pages whose count comes from tabTitles; any position past 2 falls back to
	 * a GameListFragment.
	 */
	class TabsAdapter extends FragmentPagerAdapter {

		Context context;
		int[] tabTitles = new int[] {R.string.nav_games,R.string.nav_saves,R.string.favorite};

		public TabsAdapter(Context context, FragmentManager nm) {
			super(nm);
			this.context = context;
		}

		@Override
		public Fragment getItem(int position) {

			switch (position){
				case 0:
					return new GameListFragment();

				case 1:
					return new SavedGameListFragment();

				case 2:
					return new GameListFavoriteFragment();

				default:
					return new GameListFragment();
			}

		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Resolves the tab's title string resource through the adapter's context.
			return context.getString(tabTitles[position]);
		}

		// Pages are recreated on every data change
		@Override
		public int getItemPosition(Object item){return POSITION_NONE;}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		
		// Submitting collapses the search field, then applies the query as a filter; returning
		// false leaves the default SearchView handling in place.
		if (!searchView.isIconified()) {
		searchView.setIconified(true);
}

		GameListFragment frg = (GameListFragment)getFragmentByIndex(0);

		if (frg==null)
			return false;

		if (frg!=null)
			frg.Filter(query);

		return false;

	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// Filters the first tab on every text change, so results follow each keystroke.
		GameListFragment frg = (GameListFragment)getFragmentByIndex(0);
		if (frg==null)
			return false;

		if (frg!=null)
			frg.Filter(newText);

		return false;
	}

	@Override
	public boolean onClose() {
		// Closing the search passes null to Filter; the return value of false lets the SearchView
		// close normally.
		GameListFragment frg = (GameListFragment)getFragmentByIndex(0);
		if (frg==null)
			return false;

		if (frg!=null)
			frg.Filter(null);

		return false;
	}

	private Fragment getFragmentByIndex(int index){
		FragmentManager fm = getSupportFragmentManager();
		if (fm==null)
			return null;

		// Rebuilds the tag FragmentPagerAdapter assigns to its pages, which has the form
		// "android:switcher:<pager id>:<position>". For example, a pager with id 7 and index 0
		// gives "android:switcher:7:0". The lookup returns null if that page has not been created
		// yet.
		String name = "android:switcher:"+mViewPager.getId()+":"+index;
		return fm.findFragmentByTag(name);
	}

}
