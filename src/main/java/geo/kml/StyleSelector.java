package geo.kml;

/**
 * A KML style selector: a Style.
 */
public abstract class StyleSelector {
}
