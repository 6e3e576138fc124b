package geo.kml;

import org.simpleframework.xml.Element;

/**
 * The path of a trip, written as a KML LineString so any KML reader draws it (a gx:Track would
 * need a time for every point). A missing coordinates element leaves the field null.
 */
public class Track extends Geometry {
	@Element(required=false)
	private Coordinates coordinates;

	public Coordinates getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(Coordinates coordinates) {
		this.coordinates = coordinates;
	}
}
