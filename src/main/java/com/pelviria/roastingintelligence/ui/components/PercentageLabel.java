/*
 * Vertical component showing an optional caption above a large monospace percentage. The
 * percentage property is bound to its label through a format with exactly one fraction digit. The
 * caption text property is taken from the caption label during initialize().
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.FONT_MONOSPACE_URL;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.loadComponent;

import java.net.URL;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows a percentage with an optional text above.
 */
public class PercentageLabel extends VBox implements Initializable {
  private static final Log log = LogFactory.getLog(TimerLabel.class);
  /**
   * Loaded once for the class, at 2.4 times the default font size. If loading fails, the error is
   * logged and this stays null.
   */
  private static Font font;
  static {
    try {
      font = Font.loadFont(FONT_MONOSPACE_URL.openStream(),
          Font.getDefault().getSize() * 2.4);
    } catch (Exception ex) {
      log.error("Error loading font " + FONT_MONOSPACE_URL, ex);
    }
  }

  @FXML
  private Label textLabel;
  @FXML
  private Label percentageLabel;

  /**
   * Aliases the caption label's text property. It is assigned in initialize(), so textProperty()
   * returns null before the layout is loaded.
   */
  private StringProperty text;
  private final DoubleProperty percentage = new SimpleDoubleProperty();

  /**
   * Percent format fixed to one fraction digit. For example, 0.1234 is shown as 12.3% in an
   * English locale.
   */
  private final NumberFormat percentageFormat = NumberFormat.getPercentInstance();

  public PercentageLabel() {
    loadComponent(this);
    percentageLabel.setFont(font);
    percentageFormat.setMinimumFractionDigits(1);
    percentageFormat.setMaximumFractionDigits(1);
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    text = textLabel.textProperty();
    // The label is bound to the percentage, so each setPercentage() call reformats the text.
    percentageLabel.textProperty().bind(Bindings.createStringBinding(() -> {
      return percentageFormat.format(percentage.get());
    } , percentage));
  }

  public StringProperty textProperty() {
    return text;
  }

  public String getText() {
    return text.get();
  }

  public void setText(String text) {
    this.text.set(text);
  }

  public DoubleProperty percentageProperty() {
    return percentage;
  }

  public double getPercentage() {
    return percentage.get();
  }

  /**
   * @param percentage
   *          the value between 0 and 1
   */
  public void setPercentage(double percentage) {
    this.percentage.set(percentage);
  }

}
