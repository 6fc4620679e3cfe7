/*
 * Shows nearby property search results as markers over a camera preview, placed by the device's
 * compass heading and tilt. Location events drive searchArea, which builds a map region around
 * lastLocation from the shared filterCriteria and passes it to the search engine.
 * onSearchCompleted then either widens the radius and searches again, or sorts the results in
 * SortAnnotationsTask; buildMarkers caps, orders and clusters them for the overlay. Accelerometer
 * and magnetometer readings are filtered, averaged and smoothed into smoothedOrientation, which
 * RefreshThread copies under the fragment's lock and pushes to the overlay about every 16 ms.
 * onResume registers the event bus, sensors and search listener and starts a new refresh thread;
 * onPause stops the thread and unregisters all three.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.homespotter.HomeSpotterMarker;
import com.aldevex.homespotter.HomeSpotterOverlayView;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.FilterCriteriaBuilder;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SearchLimits;
import com.aldevex.search.SearchListener;
import com.aldevex.util.AppPreferences;
import com.aldevex.util.LocationProvider;
import com.aldevex.util.Logger;
import com.aldevex.util.NetworkUtil;
import com.aldevex.util.PermissionHelper;
import com.aldevex.views.NavigationMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives sensor events, camera preview callbacks and search results for the same screen, so the
 * orientation state, the search state and the overlay all live on this one object.
 */
public class HomeSpotterFragment extends BaseDialogFragment implements SensorEventListener,
		HomeSpotterPreview.PreviewListener, SearchListener
{
	public static final String logTag = "ac";
	
	/**
	 * Lets the host activity dismiss the screen; showError and the Close button of the search
	 * failure dialog call it.
	 */
	public interface HomeSpotterFragmentListener
	{
		void onHomeSpotterClosed();
	}
	
    private HomeSpotterPreview previewView;
    protected HomeSpotterOverlayView overlayView;
    private NavigationMenuView navigationMenu;
    private View updatingView;
    private TextView filterButton;
    
    /**
     * Sensor, search and orientation state is filled in by onCreate and onSensorChanged, and read
     * by onResume, searchArea and RefreshThread.
     */
    private SensorManager sensorManager;
    private SearchLimits searchEngine;
    protected HomeSpotterFragmentListener listener;
	private FilterCriteria filterCriteria;
	private OptionList statusOptions;
    
	protected Location lastLocation;
    /**
     * Search radius in meters: searchArea divides it by meters per degree to get the region span.
     */
    protected int searchRadius;
    private int minSearchRadius;
    private int maxSearchRadius;
    
	/**
	 * Ring buffers of at most 40 samples; the index fields mark the slot the next sample goes
	 * into, which is also the oldest entry once a buffer is full.
	 */
	private List<Float> pitchHistory = new ArrayList<Float>();
	private List<float[]> matrixHistory = new ArrayList<float[]>();
	private int pitchIndex;
	private int matrixIndex;
	
	// Rotation of the display from it's default orientation
	protected int displayRotation = 0;
	
    private float[] inclinationMatrix = new float[9];
	/**
	 * Smoothed azimuth, pitch and roll in degrees. smoothAngles updates it in place under the
	 * fragment's lock, and RefreshThread clones it under the same lock.
	 */
	protected float[] smoothedOrientation = new float[3];
    private float[] gravity = new float[3];
    private float[] orientation = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] remappedMatrix = new float[9];
    private float[] magneticField = new float[3];
    
    /**
     * Stays false until the first magnetometer event, so no rotation matrix is built from the
     * all-zero starting magneticField.
     */
    private boolean hasMagneticData;
    private boolean compassCalibrated;
    
    protected RefreshThread refreshThread;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
		// Starting radius of 1200 m. onSearchCompleted may widen it up to 1600 m when too few
		// results come back.
		searchRadius = 1200;
		
		searchEngine = SearchLimits.getInstance(BaseApplication.getPropertyDb());
		searchEngine.setEnabled(true);
		
        sensorManager = (SensorManager)BaseApplication.getAppSystemService(Context.SENSOR_SERVICE);
        
        statusOptions = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
        
        // On tablets the default sensor axes follow landscape, so portrait needs the 90-degree
        // remap in onSensorChanged. Phones stay at 0 unless setDisplayRotation is called.
        if(BaseApplication.isTablet() && getActivity()  != null)
        {
        	switch(getResources().getConfiguration().orientation)
			{
			case Configuration.ORIENTATION_PORTRAIT:
				displayRotation = 90;
				break;
			
			case Configuration.ORIENTATION_LANDSCAPE:
				displayRotation = 0;
				break;
			}
        }
	}
    
	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Every view lookup below is guarded except the preview and overlay, which later code uses
        // without null checks.
        View v = inflater.inflate(AppResources.Layout.fragment_home_spotter, container, false);
        
        if(v != null)
		{
			previewView = (HomeSpotterPreview)v.findViewById(AppResources.Id.preview_view);
			previewView.setHomeSpotterPreviewListener(this);
			overlayView = (HomeSpotterOverlayView)v.findViewById(AppResources.Id.overlay_view);
			navigationMenu = (NavigationMenuView)v.findViewById(AppResources.Id.navigation_menu);
			
			if(navigationMenu != null)
				navigationMenu.setSelectedButton(NavigationMenuView.MenuButton.HomeSpotter);
			
			updatingView = v.findViewById(AppResources.Id.updating_view);
			
			filterButton = (TextView)v.findViewById(AppResources.Id.filter_button);
			
			if(filterButton != null)
			{
				// Passing null makes updateFilterLabel derive the label from filterCriteria, or
				// from the configured defaults while no criteria exist yet.
				updateFilterLabel(null);
				
				filterButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onFilterClicked();
					}
				});
			}
		}
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			// If the activity doesn't implement the interface, listener stays null. Every caller
			// checks for null before use.
			listener = (HomeSpotterFragmentListener)activity;
		}
		catch (ClassCastException e)
		{
			Logger.error(logTag, "HomeSpotterFragmentListener must be implemented by the parent activity", e);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Registration must come before the location lookup, because that lookup can start a
		// search whose results arrive through the listener set in registerSensors.
		EventBusManager.register(this);
		
		registerSensors();
		
		// Load the last known location
		try
		{
			LocationProvider location = new LocationProvider(getActivity());
			// Feeding the cached fix through the normal location handler starts a search right
			// away instead of waiting for a fresh fix.
			Location currentLocation = location.getLastLocation();
			
			if(currentLocation != null)
				onEvent(new LocationProvider.LocationEvent(currentLocation));
		}
		catch (PermissionDeniedException e)
		{
			PermissionHelper.requestPermissionsWithRationale(getActivity(), null, 0, e.getNeededPermissions());
		}
		
		// stopRefreshing clears refreshThread, and a Thread object can only be started once, so
		// each resume builds and starts a new one.
		if(refreshThread == null)
			refreshThread = new RefreshThread();
		
		refreshThread.startRefreshing();
		
		// Change the chooser to a non-VOW search if there's no connection
		if(filterCriteria != null && filterCriteria.isVowRestricted() && !NetworkUtil.isNetworkAvailable())
		{
			filterCriteria.resetVowRestricted();
			updateFilterLabel(null);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Stops in reverse order of onResume. refreshThread is never null here because onResume
		// always assigns it before a pause.
		refreshThread.stopRefreshing();
		
		unregisterSensors();
		
		EventBusManager.unregister(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Releases the camera preview only when the fragment is destroyed, not on every pause.
		releasePreview();
	}

	@Override
	public int getTitleResId()
	{
		return AppResources.StringResources.homespotter;
	}
	
	@Override
	public String getScreenTitle()
	{
		return logTag;
	}
	
	//---------------------------------------------------------------------------------------------
	// Event methods
	//---------------------------------------------------------------------------------------------
	
	public void onEvent(AnnotationEvent annotationEvent)
	{
		if(getActivity() != null)
		{
			HomeAnnotation annotation = annotationEvent.getAnnotation();
			
			switch(annotationEvent.getType())
			{
			case Selected:
				
				// if the annotation belongs to another source and switching is allowed then switch to it
				if(AppConfig.getInstance().getBoolean("mraMlsSwitchingEnabled") && !isCurrentAnnotation(annotation))
				{
					persistSelectedId(annotation.getSourceId());
					
					// refresh the annotation dialog if it's open
					AnnotationDialogFragment annotationDialog = (AnnotationDialogFragment)FragmentUtil.findFragment(getFragmentManager(), AnnotationDialogFragment.TAG);
		            
		            if(annotationDialog != null)
		            	annotationDialog.reload();
		            
		            break;
				}
				
				// check that the annotation is actually a single property before opening the detail page
				if(annotation.getClusterSize() > 1)
				{
					AnnotationDialogFragment annotationDialog = AnnotationDialogFragment.newInstance(annotation);
					FragmentUtil.showFragment(getFragmentManager(), annotationDialog);
					break;
				}
				
				openListingDetails(annotation);
				break;
			}
		}
	}
	
	/**
	 * A count of zero shows the account dialog. An id of 1 pushes the event's annotation into an
	 * annotation dialog that is already open, if one exists.
	 */
	public void onEvent(AccountEvent accountEvent)
	{
		if(accountEvent.getCount() == 0)
	        FragmentUtil.showFragment(getFragmentManager(), AccountDialogFragment.newInstance(accountEvent));
		
		// Refresh the open annotation dialog
		if(accountEvent.getId() == 1)
		{
			AnnotationDialogFragment annotationDialog = (AnnotationDialogFragment)FragmentUtil.findFragment(getFragmentManager(), AnnotationDialogFragment.TAG);
            
            if(annotationDialog != null)
            	annotationDialog.update(accountEvent.getAnnotation());
		}
	}
	
	/**
	 * -1 is treated as no source, and the preference is written only when the id actually changes.
	 */
	protected void persistSelectedId(int selectedId)
	{
		AppPreferences appPreferences = AppPreferences.getInstance();
		
		if(selectedId != -1 && selectedId != appPreferences.getSelectedSourceId())
			appPreferences.setSelectedSourceId(selectedId);
	}
	
	/**
	 * Source-independent annotations count as current whatever source is selected. A null
	 * annotation is never current.
	 */
	protected boolean isCurrentAnnotation(HomeAnnotation annotation)
	{
		if(annotation != null)
		{
			if(annotation.isSourceIndependent())
				return true;
			
			int activeAnnotationId = annotation.getSourceId();
			AppPreferences appPreferences = AppPreferences.getInstance();
			
			if(activeAnnotationId == appPreferences.getSelectedSourceId())
				return true;
		}
		
		return false;
	}
	
	private void openListingDetails(HomeAnnotation annotation)
	{
		if(getActivity() != null)
		{
			// The details activity gets the annotation as a Parcelable extra and is started
			// through the activity, so the result (request code 7) goes to the activity rather
			// than this fragment.
			Intent intent = new Intent(getActivity(), ListingDetailsActivity.class);
	    	
	    	intent.putExtra("com.aldevex.ANNOTATION", (Parcelable)annotation);
	    	intent.putExtra("navigationMenuButton", 7);
	    	
	    	getActivity().startActivityForResult(intent, 7);
	    	
	    	HsAnalytics.logAnnotatedEvent("ldp", "open ldp", "from homespotter", "ViewListingDetails", null, annotation);
		}
	}
	
	/**
	 * distanceTo returns meters. For example, a fix 10 m from lastLocation keeps the old location,
	 * but the search still runs again with it and the current radius.
	 */
	public void onEvent(LocationProvider.LocationEvent locationEvent)
	{
		// Only update the location after the user has traveled some distance
		if(lastLocation == null || lastLocation.distanceTo(locationEvent.getLocation()) > 15)
			lastLocation = locationEvent.getLocation();
		
		searchArea(searchRadius);
	}
	
	/*
	 * Returns true when the fragment isn't added, there's no overlay view or the overlay view is idle.
	 */
	public boolean isOverlayIdle()
	{
		return !isAdded() || overlayView == null || overlayView.isIdle();
	}
	
	//---------------------------------------------------------------------------------------------
	// Sensors
	//---------------------------------------------------------------------------------------------
	
	private void registerSensors()
	{
		// The search listener is attached with the sensors so that search results reach this
		// fragment only while it is resumed.
		if(searchEngine != null)
			searchEngine.setListener(this);
		
		if(sensorManager != null)
		{	
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// The last argument is the maximum report latency in microseconds
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_UI, 32);

				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_GAME, 32);
			}
			else
			{
				// Before KitKat there is no batching overload, so both sensors use the UI rate.
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_UI);
				
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_UI);
			}
		}
	}
	
	private void unregisterSensors()
	{
		if(searchEngine != null)
			searchEngine.setListener(null);
		
		if(sensorManager != null)
			sensorManager.unregisterListener(this);
	}
	
	private void releasePreview()
	{
		previewView.release();
	}
	
	//---------------------------------------------------------------------------------------------
	// Results Handling
	//---------------------------------------------------------------------------------------------
	
	@Override
	public void requestCameraPermission()
	{
		// Request code 4 and the rationale string go to the permission helper. This is called by
		// the preview when it cannot open the camera.
		PermissionHelper.requestPermissionsWithRationale(getActivity(),
				getString(AppResources.StringResources.permission_home_spotter_camera), 4, Manifest.permission.CAMERA);
	}
	
	public void restartPreview()
	{
		if(previewView != null)
		{
			previewView.stopPreview();
			previewView.startPreview();
		}
	}
	
	@Override
	public void showError(String error)
	{
		Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
		
		if(listener != null)
			listener.onHomeSpotterClosed();
	}

	@Override
	public void setViewingAngles(float verticalAngle, float horizontalAngle)
	{
		// Gives the overlay the camera's field of view so it can map marker bearings onto screen
		// positions. overlayView must already exist, which onCreateDialogView ensures.
		overlayView.setVerticalViewingAngle(verticalAngle);
		overlayView.setHorizontalViewingAngle(horizontalAngle);
	}

	//---------------------------------------------------------------------------------------------
	// Sensor Handling
	//---------------------------------------------------------------------------------------------
	
	@Override
	public void onSensorChanged(SensorEvent e)
	{
		// Each event updates only its own filtered vector; the orientation below is recomputed
		// from the latest pair after either sensor changes.
		switch(e.sensor.getType())
		{
		case Sensor.TYPE_ACCELEROMETER:
			gravity = lowPassFilter(e.values.clone(), gravity);
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			magneticField = lowPassFilter(e.values.clone(), magneticField);
			hasMagneticData = true;
			break;
		default:
			return;
		}
		
		// Check if the compass needs to be recalibrated
		if(magneticField != null)
		{
			// Android reports magnetometer values in microtesla. A magnitude outside 20 to 70 is
			// treated as disturbed, and the warning shows only once per drop from a calibrated
			// state.
			double fieldStrength = Math.sqrt(Math.pow(magneticField[0], 2) + Math.pow(magneticField[1], 2) + Math.pow(magneticField[2], 2));
			
			if((fieldStrength < 20 || fieldStrength > 70) && compassCalibrated)
			{
				compassCalibrated = false;
				Toast.makeText(getActivity(), "Compass heading may be inaccurate. Move away from any interference or re-calibrate your " +
						"phone by waving it in a figure eight.", Toast.LENGTH_LONG).show();
			}
			else if(fieldStrength >= 20 && fieldStrength <= 70)
			{
				compassCalibrated = true;
			}
		}
		
		if(magneticField != null && gravity != null && hasMagneticData)
		{
			// Calculate the new rotation matrix and inclination matrix
			if(SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, magneticField))
			{		
				int displayConstant1;
				int displayConstant2;
				
				// Re-map coordinates based on the rotation of the display
				switch(displayRotation)
				{
				// Any displayRotation other than 90, 180 or 270 falls into this default and uses
				// the axes unchanged.
				default: // Landscape
					displayConstant1 = SensorManager.AXIS_X;
					displayConstant2 = SensorManager.AXIS_Y;
					break;
				case 90: // Portrait
					displayConstant1 = SensorManager.AXIS_Y;
					displayConstant2 = SensorManager.AXIS_MINUS_X;
					break;
				case 180: // Reverse Landscape
					displayConstant1 = SensorManager.AXIS_MINUS_X;
					displayConstant2 = SensorManager.AXIS_MINUS_Y;
					break;
				case 270: // Reverse Portrait
					displayConstant1 = SensorManager.AXIS_MINUS_Y;
					displayConstant2 = SensorManager.AXIS_X;
					break;
				}
				
				SensorManager.remapCoordinateSystem(rotationMatrix, displayConstant1, displayConstant2, remappedMatrix);
				
				// Calculate the orientation given the values of the re-mapped rotation matrix
				orientation = SensorManager.getOrientation(remappedMatrix, orientation);
				
				float currentAzimuth = 0f;
				// remappedMatrix[8] is the cosine of the tilt between the device's z axis and
				// vertical, so acos gives 0 to pi radians; values near either end mean the device
				// is lying flat.
				float currentPitch = (float)Math.acos(remappedMatrix[8]);
				
				// If the phone is laying too flat on a table then "clear" the queue
				// The queue is refilled with new samples once it's upright again
				if((currentPitch < 0.43633232f) || (currentPitch > 2.7052603f))
				{
					clearSamples();
				}
				else
				{
					// The matrix is averaged over up to 40 samples instead of the angles, so the
					// azimuth does not jump when it wraps past plus or minus pi.
					addMatrixSample(remappedMatrix);
					addPitchSample(currentPitch);
					// Both averages divide by the list size, which is at least 1 here because a
					// sample was just added.
					currentAzimuth = computeAzimuth();
					currentPitch = computePitch();
				}
				
				// Convert floats to degrees and store the original values
				orientation[0] = (float)Math.toDegrees(currentAzimuth);
				orientation[1] = (float)Math.toDegrees(currentPitch);
				orientation[2] = (float)Math.toDegrees(orientation[2]);
				
				// Smooth the current orientation using a weighted average to prevent jumpiness in the display
				smoothedOrientation = smoothAngles(orientation, smoothedOrientation);
			}
		}
	}
	
	// Weighted average of the current orientation and the new reported orientation
	private synchronized float[] smoothAngles(float[] newDegrees, float[] degrees)
	{
		for(int i = 0; i < newDegrees.length; i++)
		{
			float weight = .25f;
			
			// Take the normalized difference between the new angle and the old angle
			float difference = normalizeAngle(newDegrees[i] - degrees[i]);
			
			// Take the normalized angle difference times the weight and add to the old angle
			degrees[i] += normalizeAngle(difference * weight);
		}
		
		return degrees;
	}
	
	/**
	 * Keeps 25% of the previous value and takes 75% of the new reading. Example: previous 0 and
	 * reading 8 give 6. The output array is updated in place and returned.
	 */
	private float[] lowPassFilter(float[] input, float[] output)
	{
		float alpha = .25f;
		
		// Calculate the output values reducing sensor sensitivity
		output[0] = output[0] * alpha + input[0] * (1 - alpha);
		output[1] = output[1] * alpha + input[1] * (1 - alpha);
		output[2] = output[2] * alpha + input[2] * (1 - alpha);
		
		return output;
	}
	
	private void addMatrixSample(float[] matrix)
	{
		// Before the buffer is full, matrixIndex equals the list size, so add appends. Once full,
		// the oldest slot is removed and refilled. Example: after 40 samples the index wraps to 0,
		// and sample 41 replaces entry 0 and moves the index to 1.
		if(matrixHistory.size() == 40)
			matrixHistory.remove(matrixIndex);

		matrixHistory.add(matrixIndex++, matrix.clone());
		
		matrixIndex %= 40;
	}
	
	private void addPitchSample(float pitch)
	{
		// Same ring-buffer scheme as addMatrixSample, kept in step with it so both buffers cover
		// the same samples.
		if(pitchHistory.size() == 40)
			pitchHistory.remove(pitchIndex);

		pitchHistory.add(pitchIndex++, pitch);
		
		pitchIndex %= 40;
	}
	
	/**
	 * Resetting the indices to 0 keeps them equal to the list sizes, which the append logic in the
	 * add methods relies on.
	 */
	private void clearSamples()
	{
		matrixHistory.clear();
		matrixIndex = 0;
		
		pitchHistory.clear();
		pitchIndex = 0;
	}
	
	private float computeAzimuth()
	{
		float[] average = averageMatrix(matrixHistory);
		// Uses entries 2 and 5 of the averaged remapped matrix, the x and y components of the
		// device's z axis, to get the heading the camera faces, in radians.
		return (float)Math.atan2(-average[2], -average[5]);
	}
	
	private float computePitch()
	{
		return averagePitch(pitchHistory);
	}
	
	private float[] averageMatrix(List<float[]> matrixHistory)
	{
		float[] avg = new float[9];
		// On an empty list every entry becomes 0 divided by 0, which is NaN; the only caller adds
		// a sample first.
		float size = matrixHistory.size();
		
		for(float[] matrix : matrixHistory)
			for(int i = 0; i < 9; i++)
				avg[i] += matrix[i];
		
		for(int i = 0; i < 9; i++)
			avg[i] /= size;
		
		return avg;
	}
	
	private float averagePitch(List<Float> pitches)
	{
		float avg = 0;
		// Arithmetic mean in radians. An empty list gives NaN, but computePitch runs only right
		// after addPitchSample.
		float size = pitches.size();
		
		for(float pitch : pitches)
			avg += pitch;
		
		avg /= size;
		
		return avg;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
	}
	
	//---------------------------------------------------------------------------------------------
	// Property Search
	//---------------------------------------------------------------------------------------------
	
	public void searchArea(int searchRadius)
	{
		if(filterCriteria == null)
		{
			// The criteria come from the configured category when it resolves, otherwise from
			// defaults, and are then forced to GPS search.
			String chooserId = AppConfig.getInstance().getString("mraHomeSpotterCategory");
			
			if(chooserId != null)
				filterCriteria = FilterCriteriaBuilder.fromCategory(chooserId);
			
			if(filterCriteria == null)
				filterCriteria = FilterCriteria.create();
			
			// Runs once, when the criteria are first built, so status toggles carried by the
			// category do not survive into this screen.
			clearStatusToggles();
			
			// Set the search criteria to non-VOW if there is no internet connection
			if(!NetworkUtil.isNetworkAvailable())
				filterCriteria.resetVowRestricted();
			
			filterCriteria.setGpsEnabled(true);
			filterCriteria.setSearchType(HomeOptions.SearchType.GPS);
			updateFilterLabel(null);
		}
		
		// Without a location fix there is nothing to search around yet. The first location event
		// runs the search with these criteria.
		if(lastLocation == null)
			return;
		
		// Approximate meters per degree of latitude/longitude
		double lat = lastLocation.getLatitude()*2*Math.PI/360;
		double metersPerLat = 111132.92 + -559.82*Math.cos(2*lat) + 1.175*Math.cos(4*lat) + -0.0023*Math.cos(6*lat);
		double metersPerLon = 111412.84*Math.cos(lat) + -93.5*Math.cos(3*lat) + 0.118*Math.cos(5*lat);
		
		filterCriteria.setMapRegion(new CoordinateRegionCenterSpan(lastLocation.getLatitude(), lastLocation.getLongitude(),
				searchRadius / metersPerLat, searchRadius / metersPerLon));
		
		// Storing the radius here means a widened radius from onSearchCompleted stays in effect
		// for later location events and retries.
		this.searchRadius = searchRadius;
		
		// minSearchRadius and maxSearchRadius both start at 0, so in practice only the max moves.
		// It only ever grows, which limits the automatic widening in onSearchCompleted.
		if(searchRadius < minSearchRadius)
			minSearchRadius = searchRadius;
		else if(searchRadius > maxSearchRadius)
			maxSearchRadius = searchRadius;
		
		// The updating indicator appears only when search returns non-zero. onSearchCompleted hides
		// it again.
		if(searchEngine.search(filterCriteria) != 0 &&
				updatingView != null)
			updatingView.setVisibility(View.VISIBLE);
	}
	
	//---------------------------------------------------------------------------------------------
	// Status Filter Methods
	//---------------------------------------------------------------------------------------------
	
	private void clearStatusToggles()
	{
		// If there aren't any checkboxes in the filter criteria that need to be cleared then do nothing
		if(filterCriteria == null || filterCriteria.getCheckboxKeys().size() == 0)
			return;
		
		OptionList statusOptions = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
		// Iterates over a copy of the keys because setCheckbox below may change the criteria's
		// checkbox state during the loop.
		Set<String> checkboxKeys = new HashSet<String>(filterCriteria.getCheckboxKeys());
		ArrayList<OptionItem> filterOptions = filterCriteria.getOptions(PropertyField.PROPERTY_STATUS);
		
		if(filterOptions == null || filterOptions.isEmpty())
			return;
		
		for(String key : checkboxKeys)
		{
			if(key == null || !key.contains("PropertyStatusToggle"))
				continue;
			
			if(filterCriteria.getCheckbox(key))
			{
				String optionKey = key.replace("PropertyStatusToggle", "");
				
				// Only clear toggles that exist in the available options
				if(statusOptions.findItem(optionKey) == null)
					continue;
				
				filterCriteria.setCheckbox(key, false);
			}
		}
	}
	
	/**
	 * Does nothing if the configured search fields have no property status entry, because
	 * showFilterDialog ignores null params.
	 */
	protected void onFilterClicked()
	{
		Bundle params = findStatusFieldBundle();
		showFilterDialog(params);
	}
	
	protected void showFilterDialog(Bundle params)
	{
		if(params == null)
			return;
		
		String fieldName = params.getString("fieldName");
		
		OptionSelectDialogFragment dialog = new OptionSelectDialogFragment();
		
		dialog.setTitle(getStringOrNull(AppResources.StringResources.status_filter_title));
		dialog.setFieldName(fieldName);
		dialog.setMultipleSelections(params.getBoolean("multipleSelections"));
		dialog.setOptionList(statusOptions);
		
		// Preselects the criteria's current status options, or the list's defaults when the
		// criteria have none.
		List<OptionItem> conditions = null;
		
		if(filterCriteria != null)
			conditions = filterCriteria.getOptions(fieldName);
		
		if(conditions == null)
			conditions = statusOptions.getDefaultItems();
		
		if(conditions != null && !conditions.isEmpty())
			dialog.setSelectedItems(conditions);
		
		dialog.setListener(new OptionSelectDialogFragment.OptionSelectListener()
		{
			@Override
			public void onOptionsSelected(OptionSelectDialogFragment dialog, List<OptionItem> selectedOptions)
			{
				applyStatusFilter(selectedOptions);
			}
		});
		
		FragmentUtil.showFragment(getFragmentManager(), dialog);
	}
	
	/**
	 * An empty selection falls back to the configured defaults. Changes go into a copy, which is
	 * kept only if ensureCriteriaAllowed passes, so a refused offline change leaves the current
	 * criteria untouched.
	 */
	protected void applyStatusFilter(List<OptionItem> selectedOptions)
	{
		if(filterCriteria == null)
			return;
		
		if(selectedOptions == null || selectedOptions.size() == 0)
			selectedOptions = buildStatusOptions(null);
		
		FilterCriteria updatedCriteria = FilterCriteria.copyOf(filterCriteria);
		updatedCriteria.setOptions(PropertyField.PROPERTY_STATUS, new ArrayList<OptionItem>(selectedOptions));
		
		if(ensureCriteriaAllowed(updatedCriteria))
		{
			filterCriteria = updatedCriteria;
			updateFilterLabel(selectedOptions);
			searchArea(searchRadius);
			// Clears the old markers so results from the previous filter are not shown while the
			// new search runs.
			overlayView.setMarkers(null);
		}
	}
	
	/**
	 * chooserCriteria must be non-null, since its options are read right away. Unlike
	 * applyStatusFilter, it is not checked against ensureCriteriaAllowed.
	 */
	public void setFilterCriteria(FilterCriteria chooserCriteria)
	{
		filterCriteria = chooserCriteria;
		updateFilterLabel(filterCriteria.getOptions(PropertyField.PROPERTY_STATUS));
		searchArea(searchRadius);
		overlayView.setMarkers(null);
	}
	
	protected boolean ensureCriteriaAllowed(FilterCriteria searchCriteria)
	{
		// Criteria restricted this way need a network connection; offline, the offline dialog is
		// shown and the change is refused.
		if(searchCriteria.isVowRestricted() && !NetworkUtil.isNetworkAvailable())
		{
			NetworkUtil.showOfflineDialog(getFragmentManager(), searchCriteria);
			return false;
		}
		
		return true;
	}
	
	/**
	 * One condition shows its label. Any other count, including zero from a config without
	 * defaults, shows the selected-count string, for example 3 selected.
	 */
	private void updateFilterLabel(List<OptionItem> conditions)
	{
		if(filterButton == null)
			return;
		
		// If the conditions are null then use the search criteria to determine what to display
		if(conditions == null)
		{
			Bundle params = findStatusFieldBundle();
			
			if(params == null)
				return;
			
			String fieldName = params.getString("fieldName");
			
			if(filterCriteria != null)
				conditions = filterCriteria.getOptions(fieldName);
			
			if(conditions == null || conditions.size() == 0)
				conditions = buildStatusOptions(params);
		}
		
		String title;
		
		if(conditions.size() == 1)
			title = String.format(getString(AppResources.StringResources.status_filter_label), conditions.get(0).getLabel());
		else
			title = String.format(getString(AppResources.StringResources.status_filter_label),
					getString(AppResources.StringResources.selected, conditions.size()));
		
		filterButton.setText(title);
	}
	
	/**
	 * Returns the first configured search-field bundle whose fieldName matches the property status
	 * field, or null if the config has none.
	 */
	private Bundle findStatusFieldBundle()
	{
		ArrayList<Bundle> fieldList = AppConfig.getInstance().getBundleList("mraSearchFieldList");
		
		if(fieldList != null)
		{
			for(Bundle bundle : fieldList)
			{
				String fieldName = bundle.getString("fieldName");
				
				if(PropertyField.PROPERTY_STATUS.getName().equals(fieldName))
					return bundle;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds the default status options. Without a field bundle it is just ACTIVE, and
	 * defaultValueList takes precedence over defaultValue. A bundle with neither key gives an
	 * empty list.
	 */
	private List<OptionItem> buildStatusOptions(Bundle params)
	{
		if(params == null)
			params = findStatusFieldBundle();
		
		List<OptionItem> results = new ArrayList<OptionItem>();
		
		if(params == null)
		{
			results.add(statusOptions.getItemByName(HomeOptions.PropertyStatus.ACTIVE.getName()));
			return results;
		}
		
		if(params.containsKey("defaultValueList"))
		{
			ArrayList<String> list = params.getStringArrayList("defaultValueList");
			
			for(String value : list)
				results.add(statusOptions.getItem(value));
		}
		else if(params.containsKey("defaultValue"))
		{
			String value = params.getString("defaultValue");
			results.add(statusOptions.getItem(value));
		}
		
		return results;
	}
	
	//---------------------------------------------------------------------------------------------
	// Search Listener Methods
	//---------------------------------------------------------------------------------------------
	
	public void setSearchEnabled(boolean enabled)
	{
		
	}
	
	@Override
	public void onSearchStarted(FilterCriteria searchCriteria)
	{
		
	}
	
	@Override
	public void onSearchEnded(FilterCriteria searchCriteria)
	{
		
	}
	
	@Override
	public void onSearchCompleted(FilterCriteria searchCriteria, List<HomeAnnotation> annotations, int totalCount)
	{
		if(updatingView != null)
			updatingView.setVisibility(View.GONE);
		
		Logger.debug(logTag, annotations.size() + " results were found from the search query");
		
		if(annotations.size() < 25 && searchRadius >= maxSearchRadius && searchRadius < 1600)
		{
			int newRadius = (int)(searchRadius * 1.5);
			
			if(newRadius > 1600)
				newRadius = 1600;
			
			searchArea(newRadius);
			return;
		}
		
		// Sorting runs off the UI thread, and the markers are built in onPostExecute on the UI
		// thread.
		new SortAnnotationsTask(annotations).execute();
	}
	
	@Override
	public void onSearchFailed(FilterCriteria searchCriteria, Exception ex)
	{
		if(getActivity() != null)
		{
			// Try Again repeats the search with the current, possibly widened, radius.
			new AlertDialog.Builder(getActivity())
				.setTitle(AppResources.StringResources.error)
				.setMessage("There was a problem locating any homes in the area. Would you like to try searching the area again?")
				.setPositiveButton("Try Again", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						searchArea(searchRadius);
					}
				})
				.setNeutralButton("Close", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(listener != null)
							listener.onHomeSpotterClosed();
					}
				})
				.create()
				.show();
		}
	}
	
	@Override
	public List<HomeAnnotation> processSearchResults(
			FilterCriteria searchCriteria, List<HomeAnnotation> annotations, int totalCount)
	{
		// Passes results through unchanged, so onSearchCompleted sees exactly what the engine
		// found.
		return annotations;
	}
	
	//---------------------------------------------------------------------------------------------
	// Annotation Management
	//---------------------------------------------------------------------------------------------
	
	protected List<HomeSpotterMarker> buildMarkers(List<HomeAnnotation> annotations)
	{
		List<HomeSpotterMarker> markers = new ArrayList<HomeSpotterMarker>();
		
		if(annotations.size() > 25)
			annotations = annotations.subList(0, 25);
		
		Collections.sort(annotations, new Comparator()
		{
			@Override
			public int compare(Object a, Object b)
			{
				return compare((HomeAnnotation)a, (HomeAnnotation)b);
			}
			
			public int compare(HomeAnnotation a, HomeAnnotation b)
			{
				return a.getSortIndex() - b.getSortIndex();
			}
		});
		
		for(HomeAnnotation annotation : annotations)
			markers.add(new HomeSpotterMarker(new HomeAnnotation(annotation), lastLocation));
		
		// MarkerDistanceComparator puts the farthest marker first, so clustering lets farther
		// markers absorb nearer ones that share their bearing.
		Collections.sort(markers, new MarkerDistanceComparator());
		
		clusterMarkers(markers);
		
		return markers;
	}
	
	protected void showMarkers(List<HomeSpotterMarker> markers)
	{
		if(overlayView != null)
			overlayView.setMarkers(markers);
	}
	
	/**
	 * Orders annotations nearest first by their distance from lastLocation.
	 */
	class AnnotationDistanceComparator implements Comparator
	{
		@Override
		public int compare(Object a, Object b)
		{
			return compare((HomeAnnotation)a, (HomeAnnotation)b);
		}
		
		public int compare(HomeAnnotation a, HomeAnnotation b)
		{
			double aDistance = a.getCoordinate().distanceFromLocation(lastLocation);
			double bDistance = b.getCoordinate().distanceFromLocation(lastLocation);
			
			if(aDistance == bDistance)
				return 0;
			else if(aDistance > bDistance)
				return 1;
			else
				return -1;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			return false;
		}
	}
	
	/**
	 * Orders markers farthest first: a larger distance returns -1.
	 */
	class MarkerDistanceComparator implements Comparator
	{
		@Override
		public int compare(Object a, Object b)
		{
			return compare((HomeSpotterMarker)a, (HomeSpotterMarker)b);
		}
		
		public int compare(HomeSpotterMarker a, HomeSpotterMarker b)
		{
			double aDistance = a.getCoordinate().distanceFromLocation(lastLocation);
			double bDistance = b.getCoordinate().distanceFromLocation(lastLocation);
			
			if(aDistance == bDistance)
				return 0;
			else if(aDistance > bDistance)
				return -1;
			else
				return 1;
		}
		
		@Override
		public boolean equals(Object b)
		{
			return false;
		}
	}
	
	/**
	 * Sorts the search results in place, nearest first, on a background thread, then shows a toast
	 * if there are none or builds and shows the markers.
	 */
	private class SortAnnotationsTask extends AsyncTask<Void, Void, Void>
	{
		private List<HomeAnnotation> annotations;
		
		public SortAnnotationsTask(List<HomeAnnotation> annotations)
		{
			this.annotations = annotations;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			Collections.sort(annotations, new AnnotationDistanceComparator());
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if(annotations.isEmpty())
			{
				if(getActivity() != null)
					Toast.makeText(getActivity(), "No properties within 1 mile", Toast.LENGTH_LONG).show();
			}
			else
				showMarkers(buildMarkers(annotations));
		}
	}
	
	/**
	 * Selecting a conversation in the chat list opens the share dialog for it.
	 */
	public void onEventMainThread(ChatListEvent chatEvent)
	{
		switch(chatEvent.getType())
		{
		case ConversationSelected:
			shareConversation(chatEvent.getConversation());
			break;
		}
	}
	
	public void onEvent(ChatConversationEvent chatEvent)
	{
		if(chatEvent.getConversation() != null)
		{
			ConversationFragment conversationFragment = ConversationFragment.newInstance(chatEvent.getConversation(), false);
			FragmentUtil.showFragment(getFragmentManager(), conversationFragment);
		}
	}
	
	public void shareConversation(ChatConversation conversation)
	{
		showShareDialog(conversation, false);
	}
	
	/**
	 * Always opens the conversation in share mode with a fixed title; openTrigger does not change
	 * what is shown.
	 */
	public void showShareDialog(ChatConversation conversation, boolean openTrigger)
	{
		ConversationFragment conversationFragment = ConversationFragment.newInstance(conversation, false);
		conversationFragment.setShareMode(true);
		conversationFragment.setTitle("Share Property...");
		conversationFragment.show(getFragmentManager(), ConversationFragment.TAG);
	}
	
	//---------------------------------------------------------------------------------------------
	// Clustering Methods
	//---------------------------------------------------------------------------------------------
	
	// Clusters markers whose bearings are within 0.2 of each other
	private void clusterMarkers(List<HomeSpotterMarker> markers)
	{
		List<HomeSpotterMarker> removedMarkers = new ArrayList<HomeSpotterMarker>();
		
		String clusterCode = HomeOptions.PropertyType.GENERIC_CLUSTER.getName();
		OptionItem clusterItem = new OptionItem(clusterCode, clusterCode);
		
		// Check each marker
		for(int i = 0; i < markers.size(); i++)
		{
			HomeSpotterMarker marker = markers.get(i);
			
			if(removedMarkers.contains(marker))
				continue;
			
			// Check against each marker
			for(int j = 0; j < markers.size(); j++)
			{
				if(i == j)
					continue;
				
				HomeSpotterMarker tempMarker = markers.get(j);
				
				if(removedMarkers.contains(tempMarker))
					continue;
				
				if(Math.abs(marker.getBearing() - tempMarker.getBearing()) < .2)
				{
					HomeAnnotation annotation = marker.getAnnotation();
					
					// If the original marker isn't a cluster then make it one
					if(marker.getAnnotation().getClusterSize() == 0)
					{
						HomeAnnotation clusterHead = new HomeAnnotation(annotation);
						annotation.addClusterChild(clusterHead);
						annotation.setPropertyType(clusterItem);
					}
					
					if(tempMarker.getAnnotation().getClusterSize() == 0)
					{
						annotation.addClusterChild(new HomeAnnotation(tempMarker.getAnnotation()));
					}
					else // If the temp marker is a cluster then copy all children
					{
						for(HomeAnnotation temp : tempMarker.getAnnotation().getClusterChildren())
							annotation.addClusterChild(new HomeAnnotation(temp));
					}
					
					removedMarkers.add(tempMarker);
				}
			}
		}
		
		for(HomeSpotterMarker marker : removedMarkers)
			markers.remove(marker);
	}
	
	//---------------------------------------------------------------------------------------------
	// Device Orientation
	//---------------------------------------------------------------------------------------------
	
	// Updates the display rotation used to re-map the sensor coordinates
	public void setDisplayRotation(int rotation)
	{
		this.displayRotation = rotation;
	}
	
	public void refreshMenu()
	{
		if(navigationMenu != null)
			navigationMenu.refresh();
	}
	
	/**
	 * Wraps into the range -180 up to but not including 180. Example: 190 becomes -170, and -190
	 * becomes 170.
	 */
	private float normalizeAngle(float angle)
	{
		while(angle >= 180)
			angle = angle - 360;
		
		while(angle < -180)
			angle = angle + 360;
		
		return angle;
	}
	
	//---------------------------------------------------------------------------------------------
	// Refresher Thread
	//---------------------------------------------------------------------------------------------
	
	class RefreshThread extends Thread
	{
		private boolean isRunning;
		
		public RefreshThread()
		{
			isRunning = false;
		}
		
		public void startRefreshing()
		{
			isRunning = true;
			super.start();
		}
		
		/**
		 * The interrupt wakes the thread from sleep so it sees isRunning false and exits. Clearing
		 * the fragment's field makes onResume create a new thread.
		 */
		public void stopRefreshing()
		{
			isRunning = false;
			this.interrupt();
			refreshThread = null;
		}
		
		@Override
		public void run()
		{
			while(isRunning)
			{
				try
				{
					// This runs on the refresh thread, not the UI thread. It copies
					// smoothedOrientation under the fragment's lock and reads whatever
					// displayRotation holds at that moment.
					float[] angles;
					synchronized(HomeSpotterFragment.this)
					{
						angles = smoothedOrientation.clone();
					}
					overlayView.updateOrientation(angles, displayRotation);
					
					// Throttle the refresh rate to 60 fps
					sleep(16);
				}
				catch(InterruptedException e) {}
			}
		}
	}
}
