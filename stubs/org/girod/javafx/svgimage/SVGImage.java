// Stands in for fxsvgimage's SVGImage: the node built from an SVG document (path, rect, circle, ellipse, line, polygon and polyline in groups, with their fill and stroke), sized to its viewBox.
package org.girod.javafx.svgimage;

import java.util.Arrays;

import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SVGImage extends Group {
	private final SVGContent _content;
	private final Group _root = new Group();

	public SVGImage(SVGContent content) {
		_content = content;
		Element svg = content.document.getDocumentElement();
		String[] viewBox = svg.getAttribute("viewBox").trim().split("[\\s,]+");
		double width = number(svg, "width");
		double height = number(svg, "height");
		if (viewBox.length == 4) {
			double boxWidth = Double.parseDouble(viewBox[2]);
			double boxHeight = Double.parseDouble(viewBox[3]);
			_root.getTransforms().addAll(new Scale(width > 0 ? width / boxWidth : 1, height > 0 ? height / boxHeight : 1),
					new Translate(-Double.parseDouble(viewBox[0]), -Double.parseDouble(viewBox[1])));
			width = boxWidth;
			height = boxHeight;
		}
		if (width > 0 && height > 0) {
			Rectangle viewport = new Rectangle(width, height);
			viewport.setFill(null);
			_root.getChildren().add(viewport);
		}
		add(svg);
		getChildren().add(_root);
	}

	public SVGContent getSVGContent() {
		return _content;
	}

	public SVGImage scaleTo(double width) {
		double factor = width / getLayoutBounds().getWidth();
		_root.getTransforms().add(0, new Scale(factor, factor));
		return this;
	}

	private void add(Element parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element element = (Element) node;
			// Groups are flattened and their transform is dropped, and tags such as text or use
			// give no node, whereas fxsvgimage renders them.
			if (element.getTagName().equals("g")) {
				add(element);
				continue;
			}
			Shape shape = shape(element);
			if (shape != null) {
				shape.setFill(paint(element, "fill", Color.BLACK));
				shape.setStroke(paint(element, "stroke", null));
				String strokeWidth = attribute(element, "stroke-width");
				shape.setStrokeWidth(strokeWidth != null ? Double.parseDouble(strokeWidth.replace("px", "")) : 1);
				String lineCap = attribute(element, "stroke-linecap");
				if (lineCap != null) {
					shape.setStrokeLineCap(StrokeLineCap.valueOf(lineCap.toUpperCase()));
				}
				String lineJoin = attribute(element, "stroke-linejoin");
				if (lineJoin != null) {
					shape.setStrokeLineJoin(StrokeLineJoin.valueOf(lineJoin.toUpperCase()));
				}
				_root.getChildren().add(shape);
			}
		}
	}

	private static Shape shape(Element element) {
		switch (element.getTagName()) {
		case "path":
			SVGPath path = new SVGPath();
			path.setContent(element.getAttribute("d"));
			path.setFillRule("evenodd".equals(attribute(element, "fill-rule")) ? FillRule.EVEN_ODD : FillRule.NON_ZERO);
			return path;
		case "rect":
			Rectangle rectangle = new Rectangle(number(element, "x"), number(element, "y"), number(element, "width"), number(element, "height"));
			rectangle.setArcWidth(2 * number(element, element.hasAttribute("rx") ? "rx" : "ry"));
			rectangle.setArcHeight(2 * number(element, element.hasAttribute("ry") ? "ry" : "rx"));
			return rectangle;
		case "circle":
			return new Circle(number(element, "cx"), number(element, "cy"), number(element, "r"));
		case "ellipse":
			return new Ellipse(number(element, "cx"), number(element, "cy"), number(element, "rx"), number(element, "ry"));
		case "line":
			return new Line(number(element, "x1"), number(element, "y1"), number(element, "x2"), number(element, "y2"));
		case "polygon":
			return new Polygon(points(element));
		case "polyline":
			return new Polyline(points(element));
		default:
			return null;
		}
	}

	private static double[] points(Element element) {
		String points = element.getAttribute("points").trim();
		return points.isEmpty() ? new double[0] : Arrays.stream(points.split("[\\s,]+")).mapToDouble(Double::parseDouble).toArray();
	}

	private static double number(Element element, String name) {
		String value = element.getAttribute(name).replace("px", "").trim();
		try {
			return value.isEmpty() ? 0 : Double.parseDouble(value);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static Paint paint(Element element, String name, Paint defaultPaint) {
		String value = attribute(element, name);
		if (value == null) {
			return defaultPaint;
		}
		if (value.equals("none")) {
			return null;
		}
		if (value.equals("currentColor")) {
			value = attribute(element, "color");
			return value != null ? Color.web(value) : Color.BLACK;
		}
		// Only plain colours are parsed, so a gradient url() makes Color.web throw, while
		// fxsvgimage resolves it.
		return Color.web(value);
	}

	/** An attribute or style property of the element, else of its nearest ancestor that has it. */
	private static String attribute(Element element, String name) {
		for (Node node = element; node instanceof Element; node = node.getParentNode()) {
			Element e = (Element) node;
			for (String declaration : e.getAttribute("style").split(";")) {
				String[] property = declaration.split(":", 2);
				if (property.length == 2 && property[0].trim().equals(name)) {
					return property[1].trim();
				}
			}
			if (e.hasAttribute(name)) {
				return e.getAttribute(name);
			}
		}
		return null;
	}
}
