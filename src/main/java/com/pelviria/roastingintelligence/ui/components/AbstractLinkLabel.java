/*
 * Label styled as a link that, when clicked, passes its path resolved against a base URI from a
 * system property to RoastingIntelligenceApp.showDocument. Subclasses supply the item-specific
 * path through init.
 */
package com.pelviria.roastingintelligence.ui.components;

import java.net.URI;
import java.net.URISyntaxException;

import javafx.scene.control.Label;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;

public abstract class AbstractLinkLabel<T> extends Label {

  private URI baseUrl;
  protected String path;

  public AbstractLinkLabel() {
    getStyleClass().add("label--link");
    String urlProperty = System.getProperty("org.pelviria.roastingintelligence.baseUrl");
    try {
      this.baseUrl = new URI(urlProperty);
    } catch (URISyntaxException ex) {
      throw new RuntimeException(String.format("Error parsing URL from %s=%s",
              "org.pelviria.roastingintelligence.baseUrl", urlProperty), ex);
    }
    // The path is read at click time, so init must set it before the first click.
    setOnMouseClicked(event -> RoastingIntelligenceApp.showDocument(baseUrl
            .resolve(path)
            .toString()));
  }

  public abstract void init(T item);
}
