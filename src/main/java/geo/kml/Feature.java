package geo.kml;

import org.simpleframework.xml.Element;

/**
 * A KML feature. The fields of a subclass are written after these ones.
 */
public abstract class Feature {
	@Element(required=false)
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
