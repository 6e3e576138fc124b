package geo;

import geo.kml.Kml;

import java.io.File;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

/**
 * Reads and writes KML 2.2 files with Simple XML.
 */
public class KmlReader {
	/**
	 * Files are written indented and in UTF-8, with an XML declaration so other programs such as
	 * Google Earth take them as KML.
	 */
	private final Serializer serializer = new Persister(new Format(2, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));

	/**
	 * Reads leniently: elements and attributes these classes do not map, as files of other
	 * programs hold, are skipped. A file that is missing, empty or not well-formed XML throws.
	 */
	public Kml read(File file) throws Exception {
		return serializer.read(Kml.class, file, false);
	}

	/**
	 * Replaces the whole file with the given document.
	 */
	public void write(Kml kml, File file) throws Exception {
		serializer.write(kml, file);
	}
}
