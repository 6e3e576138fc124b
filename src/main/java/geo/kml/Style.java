package geo.kml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Its id is what a styleUrl "#id" refers to. The sub-styles are written in KML's order.
 */
public class Style extends StyleSelector {
	@Attribute(required=false)
	private String id;

	@Element(name="IconStyle", required=false)
	private IconStyle iconStyle;

	@Element(name="LineStyle", required=false)
	private LineStyle lineStyle;

	@Element(name="PolyStyle", required=false)
	private PolyStyle polyStyle;

	public void setId(String id) {
		this.id = id;
	}

	public void setIconStyle(IconStyle iconStyle) {
		this.iconStyle = iconStyle;
	}

	public void setLineStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
	}

	public void setPolyStyle(PolyStyle polyStyle) {
		this.polyStyle = polyStyle;
	}
}
