// Stands in for fxsvgimage's SVGContent: the parsed SVG document an image is built from, and the URL it was read from.
package org.girod.javafx.svgimage;

import java.net.URL;

import org.w3c.dom.Document;

public class SVGContent {
	public final URL url;
	final Document document;

	SVGContent(URL url, Document document) {
		this.url = url;
		this.document = document;
	}

	public boolean isFromURL() {
		return url != null;
	}
}
