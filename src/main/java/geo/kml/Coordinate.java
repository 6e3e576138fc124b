/*
 * Holds one KML position as three doubles set once by the constructor; with no setters, a
 * Coordinate never changes after creation.
 */
package geo.kml;

/**
 * One position, in KML order: longitude, latitude, altitude.
 */
public class Coordinate {
	private double longitude;
	private double latitude;
	private double altitude;

	public Coordinate(double longitude, double latitude, double altitude) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
