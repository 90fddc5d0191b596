/*
 * Turns the device's last known position into text, using Geocoder. getCurrentLocality picks the
 * best enabled provider under coarse, low-power criteria and returns the locality of the first
 * match. getCurrentLocality2 prefers a cached GPS fix over a network fix and returns the first
 * address line through getAddressByLocation. Only cached fixes are read; no location updates are
 * requested. Both entry points return "" when no provider is enabled or no fix exists.
 */
package com.gartalix.protech.util;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

/**
 * 定位座標處理
 * 
 *
 */
public class GetLocation {
	private Context cont = null;
	/**
	 * Set by each public entry point before use. doWork_GetLocality reads it without checking, so
	 * it must be reached through getCurrentLocality.
	 */
	private LocationManager mLocationManager = null;
	
	public GetLocation(Context cont){
		this.cont = cont;
	}
	
	
	/* 
	 * 查詢地址
	 */
	public String getCurrentLocality2(){
		Location location = null;
		mLocationManager = (LocationManager) cont.getSystemService(Context.LOCATION_SERVICE);
		

		// Returns "" early when both providers are disabled.
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			return "";
		} 

		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}			 
		
		// The network fix is read only when GPS is disabled or GPS had no cached fix.
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && location==null){
			location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}			

		if(location != null) {
			return getAddressByLocation(location);
		}
 
		
		return "";
	}
	
	/**
	 * 查詢地址
	 * @return
	 */
	public String getCurrentLocality(){
		mLocationManager = (LocationManager) cont.getSystemService(Context.LOCATION_SERVICE);
		return doWork_GetLocality();
	}
	
	/**
	 * 依據經緯線查地址
	 * @param location
	 * @return
	 */
	public String getAddressByLocation(Location location){
		// Stays "" when location is null or geocoding throws.
		String sReturnMsg = "";
		if(location != null) {
			try{
				Double dLongitude = location.getLongitude(); //經度;
				Double dLatitude = location.getLatitude(); //緯度

				Geocoder gc = new Geocoder(cont);
				List<Address>locations = gc.getFromLocation(dLatitude, dLongitude, 1);
				// An empty result list makes get(0) throw. The catch below then leaves the empty
				// string in place.
				Address address = locations.get(0);

				// Returns the first address line, whereas doWork_GetLocality returns only the
				// locality.
				sReturnMsg = address.getAddressLine(0);
			}catch (Exception e) {
				e.printStackTrace();
			}
		} 

		return sReturnMsg;
	}
	
	/**
	 * 查詢地址(主要)
	 */
	private String doWork_GetLocality(){
		String sReturnMsg = "";
		Criteria criteria = new Criteria();

		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		// Passing true limits the choice to enabled providers. The result is null when none match.
		String provider = mLocationManager.getBestProvider(criteria, true);
		if(provider == null)
			return "";
		Location location = mLocationManager.getLastKnownLocation(provider);
		
		if(location == null)
			return "";
		
		
		
		Geocoder gc = new Geocoder(cont);
		
		try {
			List<Address> addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			 
			if (addresses.size() > 0) {
			    // getLocality returns null when the locality is unknown, so this method can return
			    // null instead of "".
			    sReturnMsg = addresses.get(0).getLocality();
			} 
		} catch (Exception e) {
			Log.d("TAG", e.getLocalizedMessage() + "   err");
		}
		
		return sReturnMsg;
	}
}
