package geo.kml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Text;

/**
 * A KML Data element: a name attribute and a value element. A null value writes no value element
 * and reads back as null; an empty one writes an empty element and reads back as "".
 */
public class DataField {
	@Attribute(required=false)
	private String name;

	/**
	 * Held in an object of its own, since Simple XML reads an empty String element as null.
	 */
	@Element(required=false)
	private Value value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		if (value == null) {
			return null;
		}
		return (value.text == null) ? "" : value.text;
	}

	public void setValue(String value) {
		if (value == null) {
			this.value = null;
		} else {
			this.value = new Value();
			this.value.text = value;
		}
	}

	private static class Value {
		@Text(required=false)
		private String text;
	}
}
