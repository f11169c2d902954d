package com.garrator.tolink.Library;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Listens to the GPS and network providers from construction until stopUsingGPS, and keeps the
 * newest fix (at first the last known one).
 */
public class GPSTracker implements LocationListener {
	private static final long MIN_TIME = 1000 * 10;   // ms between updates
	private static final float MIN_DISTANCE = 10;      // metres between updates
	private final LocationManager locationManager;
	private Location location;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		restartGPS();
	}

	// Takes the newest last known fix when it is newer than the one held
	public Location getLocation() {
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime()))
					location = last;
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no such provider
			}
		}
		return location;
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}

	public long getTime() {
		return location == null ? 0 : location.getTime();
	}

	public String getProvider() {
		return location == null ? "" : location.getProvider();
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	public void restartGPS() {
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				if (locationManager.isProviderEnabled(provider))
					locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no such provider
			}
		}
		getLocation();
	}

	@Override
	public void onLocationChanged(Location loc) {
		location = loc;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
