/*
 * Maps an element whose href attribute Simple XML requires by default.
 */
package geo.kml.link;

import org.simpleframework.xml.Attribute;

public class Link {
	@Attribute
	private String href;


}
