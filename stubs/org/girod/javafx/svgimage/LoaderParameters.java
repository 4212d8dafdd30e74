// Stands in for fxsvgimage's LoaderParameters: the style sheet and scale an SVG image is loaded with (lines scale with the image).
package org.girod.javafx.svgimage;

public class LoaderParameters {
	public String styleSheets;
	public double scale = -1;
	public boolean scaleLineWidth = true;
}
