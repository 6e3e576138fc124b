package geo.kml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Element;

public class Document extends Feature {
	/**
	 * KML spells this element with a capital S.
	 */
	@Element(name="Snippet", required=false)
	private String snippet;

	/**
	 * Each Style is written as its own element, ahead of the features.
	 */
	@ElementList(entry="Style", type=Style.class, inline=true, required=false)
	private List<StyleSelector> styleSelectors;

	/**
	 * The contained features, each named by its class; other features are skipped when read.
	 */
	@ElementListUnion({
		@ElementList(entry="Placemark", type=Placemark.class, inline=true, required=false),
		@ElementList(entry="Document", type=Document.class, inline=true, required=false)
	})
	private List<Feature> features;

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setStyleSelectors(List<StyleSelector> styleSelectors) {
		this.styleSelectors = styleSelectors;
	}

	public List<Feature> getFeatures() {
		return features;
	}

	public void setFeatures(List<Feature> features) {
		this.features = features;
	}
}
