/*
 * Hyperlink whose click opens its url property through RoastingIntelligenceApp.showDocument.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Hyperlink;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;

public class WebLink extends Hyperlink {

    private StringProperty url = new SimpleStringProperty();

    public WebLink() {
        // Each url change replaces the action handler with one bound to the new value, so there is
        // no handler until a url is first set.
        url.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> setOnAction(e -> {
            RoastingIntelligenceApp.showDocument(newValue);
        }));
    }

    public WebLink(String text, String url) {
        this.url.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> setOnAction(e -> {
            RoastingIntelligenceApp.showDocument(newValue);
        }));

        this.setText(text);
        // Setting the url after the listener is attached fires it. A null url is no change from
        // the initial null, so no action is set.
        this.setUrl(url);
    }


    public StringProperty urlProperty() {
        return url;
    }

    public String getUrl() {
        return url.get();
    }

    public void setUrl(String url) {
        this.url.set(url);
    }
}
