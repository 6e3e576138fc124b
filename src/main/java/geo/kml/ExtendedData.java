package geo.kml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class ExtendedData {
	/**
	 * The Data elements; an ExtendedData without any reads as an empty list.
	 */
	@ElementList(entry="Data", inline=true, required=false)
	private List<DataField> dataFields = new ArrayList<DataField>();

	public List<DataField> getDataFields() {
		return dataFields;
	}

	public void setDataFields(List<DataField> dataFields) {
		this.dataFields = dataFields;
	}
}
