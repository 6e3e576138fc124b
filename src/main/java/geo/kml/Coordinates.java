package geo.kml;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Commit;

/**
 * A KML coordinates element: tuples "lon,lat,alt" separated by white space. The altitude may be
 * left out and then reads as 0; a tuple that is not two or three numbers fails the read.
 */
public class Coordinates {
	@Text(required=false)
	private String text;

	private ArrayList<Coordinate> coordinateList = new ArrayList<Coordinate>();

	public ArrayList<Coordinate> getCoordinateList() {
		return coordinateList;
	}

	public void setCoordinates(List<Coordinate> coordinates) {
		coordinateList = new ArrayList<Coordinate>(coordinates);
		StringBuilder sb = new StringBuilder();
		for (Coordinate c : coordinateList) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(format(c.getLongitude())).append(',')
				.append(format(c.getLatitude())).append(',')
				.append(format(c.getAltitude()));
		}
		text = sb.toString();
	}

	@Commit
	private void commit() {
		coordinateList = new ArrayList<Coordinate>();
		if (text == null) {
			return;
		}
		for (String tuple : text.trim().split("\\s+")) {
			if (tuple.length() == 0) {
				continue;
			}
			String[] parts = tuple.split(",", -1);
			if (parts.length < 2 || parts.length > 3) {
				throw new IllegalArgumentException("bad coordinate: " + tuple);
			}
			double alt = (parts.length == 3) ? Double.parseDouble(parts[2]) : 0.0;
			coordinateList.add(new Coordinate(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), alt));
		}
	}

	/**
	 * The shortest decimal that reads back as the same double, without an exponent, which KML
	 * readers do not take.
	 */
	private static String format(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return Double.toString(d);
		}
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}
}
