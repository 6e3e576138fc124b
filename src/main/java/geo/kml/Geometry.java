package geo.kml;

/**
 * A KML geometry: a Point or a Track.
 */
public abstract class Geometry {
}
