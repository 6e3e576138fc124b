/*
 * Wraps an optional Icon element, written under the name Icon.
 */
package geo.kml;

import org.simpleframework.xml.Element;

public class IconStyle {
	@Element(name="Icon", required=false)
	private Icon icon;

	public void setIcon(Icon icon) {
		this.icon = icon;
	}
}
