package geo.kml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name="kml")
@NamespaceList({
	@Namespace(reference="http://www.opengis.net/kml/2.2"),
	@Namespace(prefix="gx", reference="http://www.google.com/kml/ext/2.2")
})
public class Kml {
	/**
	 * The one top-level feature; the element name tells which class is read. Any other feature,
	 * or none, leaves the field null.
	 */
	@ElementUnion({
		@Element(name="Document", type=Document.class, required=false),
		@Element(name="Placemark", type=Placemark.class, required=false)
	})
	private Feature feature;

	public Feature getFeature() {
		return feature;
	}

	public void setDocument(Document document) {
		this.feature = document;
	}
}
