package com.zennonix;

/**
 * The device's last position (WGS-84), kept by Base.
 */
public class LatLng {
	/**
	 * Fixed at construction; a new position needs a new instance.
	 */
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
