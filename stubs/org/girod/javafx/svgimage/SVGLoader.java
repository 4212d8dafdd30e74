// Stands in for fxsvgimage's SVGLoader: reads an SVG file with the JDK's XML parser into an SVGImage.
package org.girod.javafx.svgimage;

import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class SVGLoader {
	public static SVGImage load(URL url, LoaderParameters params) {
		SVGImage image;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			image = new SVGImage(new SVGContent(url, factory.newDocumentBuilder().parse(url.toExternalForm())));
		} catch (Exception ex) {
			if (GlobalConfig.getInstance().getExceptionsHandling() != 0) {
				throw new IllegalArgumentException("Error loading SVG " + url, ex);
			}
			return null;
		}
		if (params.styleSheets != null) {
			image.getStylesheets().add(params.styleSheets);
		}
		if (params.scale > 0) {
			image.setScaleX(params.scale);
			image.setScaleY(params.scale);
		}
		return image;
	}
}
