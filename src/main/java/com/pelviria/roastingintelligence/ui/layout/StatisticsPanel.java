/*
 * Builds a summary of one roast in two grids. The main grid shows a label, a value and a target
 * range for each measure or time; the second grid lists goals that no row used. Callers call
 * reset(Unit) to clear rows below the header, then add rows in order, and each add writes at the
 * y1 or y2 row counter and then increments it. Goals come in a shared Queue, and each goal shown
 * in a range cell is removed from it, so addOtherGoals run last shows only the goals left over. A
 * preview button opens the chart that init(AppModel, ...) prepared in a separate reused window.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.LinkToRoastLabel;
import com.pelviria.roastingintelligence.ui.components.MeasureLabel;
import com.pelviria.roastingintelligence.ui.components.TimeLabel;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.GridPaneZebraStyle;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.net.URL;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.JFreeChart;

public class StatisticsPanel extends VBox implements Initializable {
	
	private static final int START_Y = 1; // rows above this index are kept on reset
	
	@FXML
	private GridPane gridPane;
	
	@FXML
	private GridPane gridPaneOtherGoals;
	
	@FXML
	private VBox notesContainer;
	
	@FXML
	private VBox profileNotesContainer;
	
	@FXML
	private LinkToRoastLabel idTagLabel;
	
	@FXML
	private Label dateLabel;
	
	@FXML
	private Button previewChartButton;
	
	/**
	 * An empty notes text keeps the matching container hidden, through the bindings made in the
	 * constructor.
	 */
	private final StringProperty notes = new SimpleStringProperty();
	private final StringProperty profileNotes = new SimpleStringProperty();
	
	private final ReferenceChartPanel previewChartPanel = new ReferenceChartPanel();
	/**
	 * One window per panel, reused each time the preview button is pressed.
	 */
	private final Stage previewChartWindow;
	
	/**
	 * Next free row in the main grid (y1) and in the other-goals grid (y2).
	 */
	private int y1 = START_Y;
	private int y2 = START_Y;
	
	/**
	 * Target unit for measures compatible with Celsius.
	 */
	private Unit tempUnit = Unit.CELSIUS;
	
	public StatisticsPanel() {
		JavaFxUtil.loadComponent(this);
		previewChartWindow = new Stage();
		previewChartWindow.setTitle(Messages.m_("Reference chart"));
		previewChartWindow.setMinWidth(700.0);
		previewChartWindow.setMinHeight(500.0);
		// Placeholder root until showReferenceChart sets the chart panel as root.
		previewChartWindow.setScene(new Scene(new Label(Messages.m_("There is no data available for this view"))));
		previewChartWindow.getScene().getStylesheets().add(JavaFxController.STYLE_SHEET);
		// Ctrl+R in the chart window resets the chart's zoom.
		previewChartWindow.getScene().getAccelerators().put(KeyboardShortcut.CTRL_R.getKeyCodeCombination(), 
				() -> ChartUtils.restoreZoom(previewChartPanel.getChartViewer()));
		notesContainer.visibleProperty().bind(notes.isNotEmpty());
		profileNotesContainer.visibleProperty().bind(profileNotes.isNotEmpty());
		// Depends on the children list, so adding or clearing goal rows shows or hides the grid.
		gridPaneOtherGoals.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> gridPaneOtherGoals.getChildren().size() > START_Y, gridPaneOtherGoals.getChildren()));
		// Odd rows are shaded and column 1 is right-aligned. applyToExisting styles the children
		// that are already in the grid.
		GridPaneZebraStyle.apply(gridPane, (r, c) -> r % 2 == 0 ? "" : "-fx-background-color: -fx-color-neutral-20").withAlignmentSelector((r, c) -> c == 1 ? Pos.TOP_RIGHT : Pos.TOP_LEFT).applyToExisting();
		GridPaneZebraStyle.apply(gridPaneOtherGoals, (r, c) -> r % 2 == 0 ? "" : "-fx-background-color: -fx-color-neutral-20").applyToExisting();
	}
	
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		JavaFxUtil.setDefaultLineSpacing(this);
	}
	
	public StringProperty notesProperty() {
		return notes; 
	}
	
	public String getNotes() {
		return notes.get(); 
	}
	
	public void setNotes(String notes) {
		this.notes.set(notes); 
	}
	
	/**
	 * Each call returns a new binding.
	 */
	public BooleanBinding notesVisibleProperty() {
		return notes.isNotEmpty(); 
	}
	
	public boolean isNotesVisible() {
		return notesVisibleProperty().get(); 
	}
	
	public StringProperty profileNotesProperty() {
		return profileNotes; 
	}
	
	public String getProfileNotes() {
		return profileNotes.get(); 
	}
	
	public void setProfileNotes(String profileNotes) {
		this.profileNotes.set(profileNotes); 
	}
	
	public BooleanBinding profileNotesVisibleProperty() {
		return profileNotes.isNotEmpty(); 
	}
	
	public void init(Roast roast) {		
		idTagLabel.init(roast);
		dateLabel.setText(String.format("(%s %s)", JavaFxUtil.formatDate(roast.getStartDate()), JavaFxUtil.formatTime(roast.getStartDate())));
	}
	
	public void init(AppModel appModel, Roast roast, JFreeChart jFreeChart) {
		// Roasts without curves get no preview button.
		previewChartButton.setVisible(!roast.getCurves().isEmpty());
		previewChartPanel.init(appModel, roast, jFreeChart);
	}
	
	/**
	 * Only hides the button and the window; the grid rows stay until reset(Unit) is called.
	 */
	public void reset() {
		previewChartButton.setVisible(false);
		previewChartWindow.hide();
	}
	
	public void setTempUnit(Unit tempUnit) {
		this.tempUnit = tempUnit;
	}
	
	/**
	 * Removes every goal named goalName from the collection, and the label keeps the text of the
	 * last match; with no match it reads "-". Absolute goals read "lower - upper", "< upper" or ">
	 * lower". Relative goals read "lower/+upper", or "+/- upper" when upper equals the absolute
	 * value of lower.
	 */
	private Label createGoalRangeLabel(Collection<Goal> goals, String goalName) {
		NumberFormat f = DurationFormat.getDurationInstance(true);
		MeasureFormat mf = MeasureFormat.getInstance(4);
		Label label = new Label("-");
		// An explicit iterator is needed so that matches can be removed during the loop.
		for(Iterator<Goal> it = goals.iterator(); it.hasNext(); ) {
			Goal g = it.next();
			if(g.getName().equals(goalName)) {
				it.remove();
				String goalLabel = "";
				if(g.getLowerBound() != null) {
					if(g.getLowerBound().getUnit().equals(Unit.DURATION)) {
						// Bound amounts are multiplied by 1000 before formatting. The start and
						// end times below are formatted without scaling.
						goalLabel += f.format(g.getLowerBound().getAmount() * 1000.0);
					} else {
						// When both bounds share a unit, the lower bound is written without it, so
						// the unit appears only once, after the upper bound.
						if(g.getUpperBound() != null && g.getLowerBound().getUnit().equals(g.getUpperBound().getUnit())) {
							goalLabel += mf.getNumberFormat().format(g.getLowerBound().getAmount()); // skip unit
						} else {
							goalLabel += mf.format(g.getLowerBound());						
						}
					}
				}
				if(g.getUpperBound() != null) {
					if(g.isAbsolute()) {
						goalLabel += g.getLowerBound() != null ? " - " : "< ";
					} else {
						// A symmetric range drops the lower text. For example, -5 and 5 give "+/-
						// 5".
						if(g.getLowerBound() != null && g.getUpperBound().equals(g.getLowerBound().abs())) {
							// symmetric range: show only the upper bound
							goalLabel = "+/- ";
						} else {
							// For example, -3 and 5 give "-3/+5".
							goalLabel += "/+";
						}
					}
					if(g.getUpperBound().getUnit().equals(Unit.DURATION)) {
						goalLabel += f.format(g.getUpperBound().getAmount() * 1000.0);
					} else {
						goalLabel += mf.format(g.getUpperBound());
					}
				} else if(g.getLowerBound() != null) {
					// With only a lower bound the text becomes, for example, "> 200".
					goalLabel = "> " + goalLabel;
				}
				String timeLabel = "";
				// A goal limited to a time window gets " (start - end)" appended.
				if(g.getStartTime() != null) {
					String time = f.format(g.getStartTime());
					time += " - ";
					time += f.format(g.getEndTime());
					Matcher m = Pattern.compile(".+ \\((.+)\\)").matcher(timeLabel);
					if(m.matches()) {
						timeLabel = timeLabel.replace(m.group(1), time);
					} else {
						timeLabel = String.format(" (%s)", time);
					}
				}			
				goalLabel += timeLabel;
				label.setText(goalLabel);
			}
		}		
		return label;
	}
	
	/**
	 * Removes only the children whose row index is START_Y or higher. Header rows and children
	 * with no row index stay.
	 */
	public void reset(Unit tempUnit) {
		this.tempUnit = tempUnit;
		for(Iterator<Node> it = gridPane.getChildren().iterator(); it.hasNext(); ) {
			Node n = it.next();
			Integer rowIndex = GridPane.getRowIndex(n);
			if(rowIndex != null && rowIndex >= START_Y) {
				it.remove();
			}			
		}
		y1 = START_Y;
		for(Iterator<Node> it = gridPaneOtherGoals.getChildren().iterator(); it.hasNext(); ) {
			Node n = it.next();
			Integer rowIndex = GridPane.getRowIndex(n);
			if(rowIndex != null && rowIndex >= START_Y) {
				it.remove();
			}			
		}
		y2 = START_Y;
	}
	
	/**
	 * A null measure adds no row and leaves y1 unchanged. The range cell spans every remaining
	 * column, and the queue given in goals loses each goal it shows.
	 */
	public void addStatisticMeasure(String measureName, Measure measure, Queue<Goal> goals, String labelText) {
		if(measure != null) {
			// Only units compatible with Celsius are converted to tempUnit; any other measure is
			// shown as it is.
			Measure convertedMeasure = measure.getUnit().isCompatible(Unit.CELSIUS) ? measure.toUnit(tempUnit) : measure;
			gridPane.add(new Label(labelText), 0, y1);
			gridPane.add(new MeasureLabel(convertedMeasure), 1, y1);
			if(goals != null) {
				gridPane.add(createGoalRangeLabel(goals, measureName), 2, y1, Integer.MAX_VALUE, 1);	
			} else {
				Label label = new Label("");
				gridPane.add(label, 2, y1, Integer.MAX_VALUE, 1);
			}
			y1++;
		}
	}
	
	/**
	 * This overload and the ones after it look up the measure by name in the roast's map. Where no
	 * label text is given, the localized measure name is used.
	 */
	public void addStatisticMeasure(String measureName, Roast roast, Queue<Goal> goals, String labelText) {
		addStatisticMeasure(measureName, roast.getMeasures().get(measureName), goals, labelText);
	}
	
	public void addStatisticMeasure(String measureName, Roast roast, String labelText) {
		addStatisticMeasure(measureName, roast.getMeasures().get(measureName), null, labelText);
	}
	
	public void addStatisticMeasure(String measureName, Measure measure, Queue<Goal> goals) {
		addStatisticMeasure(measureName, measure, goals, Messages.m_(measureName));
	}
	
	public void addStatisticMeasure(String measureName, Roast roast) {
		addStatisticMeasure(measureName, roast.getMeasures().get(measureName), null, Messages.m_(measureName));
	}
	
	public void addStatisticMeasure(String measureName, Roast roast, Queue<Goal> goals) {
		addStatisticMeasure(measureName, roast.getMeasures().get(measureName), goals);
	}
	
	/**
	 * Shows the curve's first entry in iteration order as the charge value. Nothing is added if
	 * the curve is missing or empty.
	 */
	public void addStatisticCurveStart(String measureName, Roast roast) {
		Curve curve = roast.getCurves().get(measureName);
		if(curve != null) {
			Map.Entry<Long, Double> first = curve.entrySet().stream().findFirst().orElse(null);
			if(first != null) {
				gridPane.add(new Label(Messages.m_("Charge") + " " + Messages.m_(measureName)), 0, y1);
				gridPane.add(new MeasureLabel(new Measure(first.getValue(), curve.getUnit())), 1, y1);
				Label label = new Label("");
				gridPane.add(label, 2, y1, Integer.MAX_VALUE, 1);
				y1++;
			}
		}
	}
	
	/**
	 * Always adds a row. goals must not be null here, because the range cell iterates it.
	 */
	public void addTime(String name, long time, Queue<Goal> goals) {
		gridPane.add(new Label(Messages.m_(name)), 0, y1);
		gridPane.add(new TimeLabel(time), 1, y1);
		gridPane.add(createGoalRangeLabel(goals, name), 2, y1, Integer.MAX_VALUE, 1);
		y1++;
	}
	
	/**
	 * Adds nothing when the roast has no measure with this name.
	 */
	public void addTime(String measureName, Roast roast, Queue<Goal> goals) {
		Measure timeMeasure = roast.getMeasures().get(measureName);
		if(timeMeasure != null) {
			gridPane.add(new Label(Messages.m_(measureName)), 0, y1);
			gridPane.add(new TimeLabel(timeMeasure), 1, y1);
			gridPane.add(createGoalRangeLabel(goals, measureName), 2, y1, Integer.MAX_VALUE, 1);
			y1++;
		}
	}
	
	/**
	 * The loop ends only because createGoalRangeLabel removes the peeked goal, and every other
	 * goal with the same name, from the queue. Goals that share a name therefore share one row.
	 */
	public void addOtherGoals(Queue<Goal> goals) {
		while(!goals.isEmpty()) {
			Goal g = goals.peek();
			gridPaneOtherGoals.add(new Label(g.getLocalizedMessage()), 0, y2);			
			gridPaneOtherGoals.add(createGoalRangeLabel(goals, g.getName()), 1, y2);
			y2++;
		}
	}
	
	/**
	 * The chart panel is set as the scene root each time. An open window is hidden and shown
	 * again. Its position is computed in a second runLater, after show, relative to the window
	 * that holds the button.
	 */
	@FXML
	protected void showReferenceChart(ActionEvent event) {		
		previewChartWindow.getScene().setRoot(previewChartPanel);
		Platform.runLater(() -> {
			if(previewChartWindow.isShowing()) {
				previewChartWindow.hide();
			}
			previewChartWindow.show();			
			Platform.runLater(() -> {
				Point2D position = JavaFxUtil.getScreenPosition(previewChartWindow, (Stage) previewChartButton.getScene().getWindow());
				previewChartWindow.setX(position.getX());
				previewChartWindow.setY(position.getY());
			});
		});
	}

}
