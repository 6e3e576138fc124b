/*
 * A KML PolyStyle holding only an optional fill colour, which can be set but not read back.
 */
package geo.kml;

import org.simpleframework.xml.Element;

public class PolyStyle {
	/**
	 * KML's aabbggrr hex colour.
	 */
	@Element(required=false)
	private String color;

	public void setColor(String color) {
		this.color = color;
	}
}
