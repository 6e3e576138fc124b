package geo.kml;

import java.util.ArrayList;

import org.simpleframework.xml.Element;

public class Point extends Geometry {
	@Element(required=false)
	private String altitudeMode;

	@Element(required=false)
	private Coordinates coordinates;

	/**
	 * The given coordinate and altitude are only kept to build the coordinates element, so the
	 * coordinate passed in is never changed.
	 */
	private Coordinate coordinate;
	private Double altitude;

	public void setAltitudeMode(String altitudeMode) {
		this.altitudeMode = altitudeMode;
	}

	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
		update();
	}

	/**
	 * Replaces the altitude of the coordinate, whichever of the two is set first.
	 */
	public void setAltitude(double altitude) {
		this.altitude = altitude;
		update();
	}

	private void update() {
		if (coordinate == null) {
			return;
		}
		double alt = (altitude != null) ? altitude : coordinate.getAltitude();
		ArrayList<Coordinate> list = new ArrayList<Coordinate>();
		list.add(new Coordinate(coordinate.getLongitude(), coordinate.getLatitude(), alt));
		coordinates = new Coordinates();
		coordinates.setCoordinates(list);
	}
}
