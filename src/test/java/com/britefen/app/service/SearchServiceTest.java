package com.britefen.app.service;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.britefen.app.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class SearchServiceTest extends AppTest {
	/** A geocoder whose one address has a single street line. */
	@Implements(Geocoder.class)
	public static class OneLineGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "12 MG Road");
			address.setSubLocality("Ashok Nagar");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = OneLineGeocoder.class)
	public void locationStringStartsWithTheStreetLine() {
		Location location = new Location("gps");
		location.setLatitude(12.9722);
		location.setLongitude(77.595);
		// The expected text is the street line, then ", ", then the sub-locality. No other address
		// field is set, so nothing else can appear in it.
		assertEquals("12 MG Road, Ashok Nagar", SearchService.getInstance(RuntimeEnvironment.getApplication())
				.getLocationString(RuntimeEnvironment.getApplication(), location));
	}
}
