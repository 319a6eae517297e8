/*
 * An immutable latitude and longitude pair: both are fixed at construction and only read
 * afterwards.
 */
package com.renmelia.cotweet.api;

/**
 * A location fix attached to an outgoing message. A null Geo means no location.
 */
public class Geo {
	private final double latitude;
	private final double longitude;

	public Geo(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
