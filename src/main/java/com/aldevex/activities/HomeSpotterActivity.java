package com.aldevex.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.aldevex.R;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.HomeSpotterFragment;
import com.aldevex.util.LocationProvider;
import com.aldevex.views.NavigationMenuView;

/**
 * Hosts HomeSpotterFragment and keeps location updates running while it shows. A navigation
 * choice made here, or in a listing opened from here, is handed back to the caller as the result.
 */
public class HomeSpotterActivity extends BaseActivity implements HomeSpotterFragment.HomeSpotterFragmentListener
{
	private static final String FRAGMENT_TAG = "HomeSpotterFragment";

	private LocationProvider locationProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_spotter);

		locationProvider = new LocationProvider(this);

		if(savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
					.add(R.id.home_spotter_container, new HomeSpotterFragment(), FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		EventBusManager.register(this);

		HomeSpotterFragment fragment = getHomeSpotterFragment();

		if(fragment != null)
			fragment.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation() * 90);

		startLocationUpdates();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		locationProvider.stopUpdates();

		EventBusManager.unregister(this);
	}

	@Override
	public void onHomeSpotterClosed()
	{
		finish();
	}

	public void onEvent(MenuButtonEvent event)
	{
		// Any button but this screen's own goes back to the caller, which opens it
		if(event.getButton() != NavigationMenuView.MenuButton.HomeSpotter)
		{
			Intent data = new Intent();
			data.putExtra("navigationMenuButton", event.getButton());
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A listing opened from here that asks for another screen or a deep link passes it on
		if(requestCode == 7 && resultCode == RESULT_OK && data != null
				&& (data.hasExtra("navigationMenuButton") || data.hasExtra("chatDeepLink") || data.getData() != null))
		{
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		boolean granted = grantResults.length > 0;

		for(int result : grantResults)
			granted &= result == PackageManager.PERMISSION_GRANTED;

		switch(requestCode)
		{
		case 0:
			// location, asked for by the fragment when it found no permission
			if(granted)
				startLocationUpdates();
			break;

		case 4:
			// camera
			HomeSpotterFragment fragment = getHomeSpotterFragment();

			if(granted && fragment != null)
				fragment.restartPreview();
			else if(!granted)
				finish();
			break;
		}
	}

	private void startLocationUpdates()
	{
		try
		{
			locationProvider.startUpdates();
		}
		catch(PermissionDeniedException e)
		{
			// The fragment asks for the permission when it resumes; updates start once it is given
		}
	}

	private HomeSpotterFragment getHomeSpotterFragment()
	{
		return (HomeSpotterFragment)getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
	}
}
