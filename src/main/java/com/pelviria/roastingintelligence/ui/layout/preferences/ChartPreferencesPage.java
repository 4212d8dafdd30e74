/*
 * A preferences page for chart axis ranges, the event-marking mode, event auto-marking, reference
 * comment history and the gas-curve-as-comments threshold. It exposes each of these as a getter
 * and setter over its FXML controls, and delegates event lists and pre-fills to
 * CommentsCustomizationTable. initialize splits translated strings so that text can sit around
 * inline controls, binds the temperature fields' units to the shared preferences context, and
 * enables the reset button only while some axis differs from its default. It needs
 * PreferencesWindowController.Context.get() to return a context that already holds a
 * RorPreferencesPage, because the RoR maximum default is derived from that page's value.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.roastingintelligence.ui.layout.CommentsCustomizationTable;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;

public class ChartPreferencesPage extends GridPane implements Initializable {

  /**
   * Used only to report a translation that does not split into three parts.
   */
  private final Log log = LogFactory.getLog(ChartPreferencesPage.class);

  @FXML
  private TimeEditor chartXAxisField;
  @FXML
  private MeasureEditor chartYAxisMinField;
  @FXML
  private MeasureEditor chartYAxisMaxField;
  @FXML
  private MeasureEditor chartRorMinField;
  @FXML
  private MeasureEditor chartRorMaxField;
  @FXML
  private Button chartAxesResetButton;
  /**
   * Shown after a reset to signal that the axes were changed; it is hidden again by
   * resetChangeLabel.
   */
  @FXML
  private Label chartAxesChangedLabel;

  @FXML
  private Label markEventsPrefixLabel;
  @FXML
  private ToggleGroup markEventsToggleGroup;
  @FXML
  private RadioButton markEventsByTempRadio;
  @FXML
  private RadioButton markEventsByTimeRadio;

  @FXML
  private CheckBox eventAutoMarkingCheckbox;
  @FXML
  private CheckBox referenceCommentHistoryHiddenCheckbox;
  @FXML
  private CheckBox gasCurveAsCommentsCheckbox;
  @FXML
  private TextField gasCurveAsCommentsField;
  @FXML
  private Label gasCurveAsCommentsSuffixLabel;

  @FXML
  private CommentsCustomizationTable commentsCustomizationTable;

  @FXML
  private Label xAxisLabel;
  @FXML
  private Label yAxisLabel;
  @FXML
  private FormComponent eventsForm;
  @FXML
  private FormComponent commentsForm;


  public ChartPreferencesPage() {
    JavaFxUtil.loadComponent(this);
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // add labels around checkbox
    String translation = Messages.m_("Show gas curve as comments when there are no more than {0}");
    // The text before the literal {0} labels the checkbox and the text after it goes to the suffix
    // label, so the number field appears between them. The English text ends with {0}, and split
    // drops the trailing empty string, giving one part; in that case the suffix label is left
    // untouched.
    String[] translationParts = translation.split("\\{0\\}");
    this.gasCurveAsCommentsCheckbox.setText(translationParts[0]);
    if (translationParts.length > 1) {
      this.gasCurveAsCommentsSuffixLabel.setText(translationParts[1]);
    }
    // The threshold can only be typed while the checkbox is checked.
    this.gasCurveAsCommentsField.disableProperty()
      .bind(this.gasCurveAsCommentsCheckbox.selectedProperty().not());
    // The formatter holds the value as an Integer; the threshold getter and setter cast back to
    // this type.
    this.gasCurveAsCommentsField.setTextFormatter(new TextFormatter<>(new IntegerStringConverter()));

    // split translation into prefix label and radio button texts
    String key = "Mark or hide by ☑ Bean Temperature ☑ Time";
    String message = Messages.m_(key);
    // A correct translation contains exactly two ☑ marks and so yields three parts: a prefix and
    // the two radio labels. Any other count falls back to the English key split on " ☑ ", which
    // gives "Mark or hide by", "Bean Temperature" and "Time".
    String[] markText = message.split("☑");
    if (markText.length != 3) {
      this.log.error("Inaccurate translation: " + message);
      markText = key.split(" ☑ ");
    }
    this.markEventsPrefixLabel.setText(markText[0]);
    this.markEventsByTempRadio.setText(markText[1]);
    this.markEventsByTimeRadio.setText(markText[2]);

    // The RoR page's value feeds the RoR maximum default, both here and in resetChartAxes.
    PreferencesWindowController.Context context = PreferencesWindowController.Context.get();
    RorPreferencesPage rorPreferencesPage = context.getPage(RorPreferencesPage.class);

    this.chartYAxisMinField.unitProperty().bind(context.temperatureUnitProperty());
    this.chartYAxisMaxField.unitProperty().bind(context.temperatureUnitProperty());
    this.chartRorMinField.unitProperty().bind(context.temperatureUnitProperty());
    this.chartRorMaxField.unitProperty().bind(context.temperatureUnitProperty());

    // These flags match the second argument passed to context.getDefault for the same axes: false
    // for the two Y-axis bounds and true for the two RoR bounds.
    this.chartYAxisMinField.enableUnitValueCoupling(false);
    this.chartYAxisMaxField.enableUnitValueCoupling(false);
    this.chartRorMinField.enableUnitValueCoupling(true);
    this.chartRorMaxField.enableUnitValueCoupling(true);

    // Binding managed to visible keeps the hidden label from taking up layout space.
    this.chartAxesChangedLabel.managedProperty().bind(this.chartAxesChangedLabel.visibleProperty());
    // resetChartAxes makes the label visible, so it is hidden straight away. This way only a reset
    // requested by the user shows it.
    this.resetChartAxes();
    this.resetChangeLabel();
    // The button is disabled only when all five values equal their defaults. The binding is
    // recomputed whenever the RoR page's value or any of the five axis fields changes. For
    // example, with a RoR of 200, 200 × 0.94 = 188.0 rounds to 188, and that is the RoR maximum
    // the field must hold.
    this.chartAxesResetButton.disableProperty().bind(
      Bindings.createBooleanBinding(
        () -> {
          // 1020 is in the units returned by getChartXAxis, which are the stored value divided by
          // 1000.
          if (1020 != this.getChartXAxis()) {
            return false;
          }
          if (context.getDefault(45d, false) != this.getChartYAxisMin()) {
            return false;
          }
          if (context.getDefault(275d, false) != this.getChartYAxisMax()) {
            return false;
          }
          if (context.getDefault(0d, true) != this.getChartRorMin()) {
            return false;
          }
          int ror = rorPreferencesPage.getRor();
          int rorMaxDefault = context.getDefault(MathUtil.roundHalfToEven(ror * 0.94, 0), true);
          return rorMaxDefault == this.getChartRorMax();
        },
        rorPreferencesPage.rorValueProperty(),
        this.chartXAxisField.valueProperty(),
        this.chartYAxisMinField.valueProperty(),
        this.chartYAxisMaxField.valueProperty(),
        this.chartRorMinField.valueProperty(),
        this.chartRorMaxField.valueProperty()
      )
    );

    // show arrows as nodes
    PreferencesWindowController.addTitleArrow(this.xAxisLabel);
    PreferencesWindowController.addTitleArrow(this.yAxisLabel);
    PreferencesWindowController.addTitleArrow(this.eventsForm);
    PreferencesWindowController.addTitleArrow(this.commentsForm);
  }

  @FXML
  public void resetChartAxes() {
    PreferencesWindowController.Context context = PreferencesWindowController.Context.get();
    this.setChartXAxis(1020);
    this.setChartYAxisMin(context.getDefault(45d, false));
    this.setChartYAxisMax(context.getDefault(275d, false));
    this.setChartRorMin(context.getDefault(0d, true));
    this.setChartRorMax(context.getDefault(MathUtil.roundHalfToEven(
      context.getPage(RorPreferencesPage.class).getRor() * 0.94, 0), true));
    this.chartAxesChangedLabel.setVisible(true);
  }

  public long getChartXAxis() {
    // Integer division truncates, so a stored 1020500 reads as 1020.
    return this.chartXAxisField.getValue() / 1000;
  }

  public void setChartXAxis(long chartXAxis) {
    this.chartXAxisField.setValue(chartXAxis * 1000);
  }

  public int getChartYAxisMin() {
    // intValue drops any fractional part of the field's value, and the same applies to the other
    // three axis getters.
    return this.chartYAxisMinField.getValue().intValue();
  }

  public void setChartYAxisMin(int chartYAxisMin) {
    this.chartYAxisMinField.setValue(chartYAxisMin);
  }

  public int getChartYAxisMax() {
    return this.chartYAxisMaxField.getValue().intValue();
  }

  public void setChartYAxisMax(int chartYAxisMax) {
    this.chartYAxisMaxField.setValue(chartYAxisMax);
  }

  public int getChartRorMin() {
    return this.chartRorMinField.getValue().intValue();
  }

  public void setChartRorMin(int chartRorMin) {
    this.chartRorMinField.setValue(chartRorMin);
  }

  public int getChartRorMax() {
    return this.chartRorMaxField.getValue().intValue();
  }

  public void setChartRorMax(int chartRorMax) {
    this.chartRorMaxField.setValue(chartRorMax);
  }

  public boolean isCommentingByTempEnabled() {
    // Requires a selected toggle with user data. Any user data other than TEMP, regardless of
    // case, means marking by time.
    return "TEMP".equalsIgnoreCase(this.markEventsToggleGroup.getSelectedToggle().getUserData().toString());
  }

  public void setCommentingByTempEnabled(boolean commentingByTempEnabled) {
    JavaFxUtil.selectToggle(this.markEventsToggleGroup, commentingByTempEnabled ? "TEMP" : "TIME");
  }

  public boolean isEventAutoMarkingEnabled() {
    return this.eventAutoMarkingCheckbox.isSelected();
  }

  public void setEventAutoMarkingEnabled(boolean eventAutoMarkingEnabled) {
    this.eventAutoMarkingCheckbox.setSelected(eventAutoMarkingEnabled);
  }

  public boolean isReferenceCommentHistoryHidden() {
    return this.referenceCommentHistoryHiddenCheckbox.isSelected();
  }

  public void setReferenceCommentHistoryHidden(boolean hideReferenePastComments) {
    this.referenceCommentHistoryHiddenCheckbox.setSelected(hideReferenePastComments);
  }

  /**
   * Returns -1 when the checkbox is unchecked or the field holds no value.
   */
  @SuppressWarnings("unchecked")
  public int getGasCurveAsCommentsThreshold() {
    if (this.gasCurveAsCommentsCheckbox.isSelected()) {
      Integer value = ((TextFormatter<Integer>) this.gasCurveAsCommentsField.getTextFormatter()).getValue();
      return value != null ? value : -1;
    } else {
      return -1;
    }
  }

  @SuppressWarnings("unchecked")
  public void setGasCurveAsCommentsThreshold(int gasCurveAsCommentsThreshold) {
    TextFormatter<Integer> formatter = (TextFormatter<Integer>) this.gasCurveAsCommentsField.getTextFormatter();
    // Zero or a negative value unchecks the box but puts 25 in the field, so 25 appears if the box
    // is checked again. A later get returns -1 until the box is checked.
    if (gasCurveAsCommentsThreshold > 0) {
      this.gasCurveAsCommentsCheckbox.setSelected(true);
      formatter.setValue(gasCurveAsCommentsThreshold);
    } else {
      this.gasCurveAsCommentsCheckbox.setSelected(false);
      formatter.setValue(25);
    }
  }

  public String[] getEnabledEventsSidebar() {
    return this.commentsCustomizationTable.getEnabledEventsSidebar();
  }

  public void setEnabledEventsSidebar(String... events) {
    this.commentsCustomizationTable.setEnabledEventsSidebar(events);
  }

  public String[] getEnabledEventsChart() {
    return this.commentsCustomizationTable.getEnabledEventsChart();
  }

  public void setEnabledEventsChart(String... events) {
    this.commentsCustomizationTable.setEnabledEventsChart(events);
  }

  public String[] getEnabledEventsPopup() {
    return this.commentsCustomizationTable.getEnabledEventsPopup();
  }

  public void setEnabledEventsPopup(String... events) {
    this.commentsCustomizationTable.setEnabledEventsPopup(events);
  }

  public Set<String> getPreFills() {
    // The insertion order is kept, so gas always comes before airflow.
    Set<String> preFills = new LinkedHashSet<>();
    if (this.commentsCustomizationTable.isGasPreFillEnabled()) {
      preFills.add("gas");
    }
    if (this.commentsCustomizationTable.isAirflowPreFillEnabled()) {
      preFills.add("airflow");
    }
    return preFills;
  }

  public int getNumCommentsSidebar() {
    return this.commentsCustomizationTable.getNumCommentsSidebar();
  }

  public void setNumCommentsSidebar(int numCommentsSidebar) {
    this.commentsCustomizationTable.setNumCommentsSidebar(numCommentsSidebar);
  }

  /**
   * Only the entries "gas" and "airflow" are looked at; any other strings in the set are ignored.
   */
  public void setPreFills(Set<String> preFills) {
    this.commentsCustomizationTable.setGasPreFillEnabled(preFills.contains("gas"));
    this.commentsCustomizationTable.setAirflowPreFillEnabled(preFills.contains("airflow"));
  }

  public void resetChangeLabel() {
    this.chartAxesChangedLabel.setVisible(false);
  }

}
