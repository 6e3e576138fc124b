/*
 * A KML Placemark that adds an optional description, a styleUrl, ExtendedData and a list of
 * geometries to Feature's name. No field has a default, so only elements found when reading or set
 * by a caller are filled, and getExtendedData and getGeometries can return null.
 */
package geo.kml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public class Placemark extends Feature {
	@Element(required=false)
	private String description;

	@Element(required=false)
	private String styleUrl;

	@Element(name="ExtendedData", required=false)
	private ExtendedData extendedData;

	/**
	 * A Point or a Track (written as a LineString); other geometries are skipped when read.
	 */
	@ElementListUnion({
		@ElementList(entry="Point", type=Point.class, inline=true, required=false),
		@ElementList(entry="LineString", type=Track.class, inline=true, required=false)
	})
	private List<Geometry> geometries;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStyleUrl(String styleUrl) {
		this.styleUrl = styleUrl;
	}

	public ExtendedData getExtendedData() {
		return extendedData;
	}

	public void setExtendedData(ExtendedData extendedData) {
		this.extendedData = extendedData;
	}

	public List<Geometry> getGeometries() {
		return geometries;
	}

	public void setGeometries(List<Geometry> geometries) {
		this.geometries = geometries;
	}
}
