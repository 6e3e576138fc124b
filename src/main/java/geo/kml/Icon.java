/*
 * A KML Icon element holding only an optional href.
 */
package geo.kml;

import org.simpleframework.xml.Element;

public class Icon {
	@Element(required=false)
	private String href;

	public void setHref(String href) {
		this.href = href;
	}
}
