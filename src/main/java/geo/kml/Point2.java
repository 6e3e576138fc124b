/*
 * Maps an optional coordinates element in the gx namespace for Simple XML.
 */
package geo.kml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

@Namespace(prefix="gx")
public class Point2 {
	private @Element(required=false) Coordinates coordinates;
}
