/*
 * A KML LineStyle with an optional colour and width; a width left unset writes no element.
 */
package geo.kml;

import org.simpleframework.xml.Element;

public class LineStyle {
	/**
	 * KML's aabbggrr hex colour.
	 */
	@Element(required=false)
	private String color;

	@Element(required=false)
	private Float width;

	public void setColor(String color) {
		this.color = color;
	}

	public void setWidth(float width) {
		this.width = width;
	}
}
