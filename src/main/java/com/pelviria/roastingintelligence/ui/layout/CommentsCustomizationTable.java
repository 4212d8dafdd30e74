/*
 * Builds a settings grid in which each comment kind gets a row of checkboxes for sidebar, chart
 * and popup, next to two prefill toggles and a combo for how many comments the sidebar lists. The
 * injected gridPane is completed in initialize: shortcut labels are localized per OS, a label and
 * its checkboxes are added for each COMMENTS entry, and every cell below row 0 is then rewrapped
 * in a padded, colored StackPane. The three maps keyed by comment name are the shared state, and
 * the get and set methods convert between them and sorted arrays of selected names. The maps stay
 * empty until initialize runs, so before then every events getter returns an empty array.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.InfoBox;
import com.pelviria.roastingintelligence.ui.components.ToggleSwitch;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;

import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.util.Messages;

public class CommentsCustomizationTable extends BorderPane implements Initializable {

	/**
	 * Hex colors without the leading '#', which is prepended when the style string is built.
	 */
	private final static String GREEN = "d9dfd4";
	private final static String WHITE = "fcfbfc";
	private final static String GREEN_WHITE = "e7ebe3";
	/**
	 * Order fixes the grid rows: entry i goes to row 2 + i, so gas is row 2 and TEXT_COMMENT is
	 * row 7; each entry is also the message key for its row label.
	 */
	private static final String[] COMMENTS = new String[]{"gas", "airflow", "colorChange", "firstCrack", "secondCrack", "TEXT_COMMENT"};

	@FXML
    private GridPane gridPane;
	@FXML
	private ToggleSwitch gasPreFillToggle;
	@FXML
	private ToggleSwitch airflowPreFillToggle;
	@FXML
	private ComboBox<Integer> numCommentsComboBox;
	private final NumberFormat format = NumberFormat.getInstance();

	private final Map<String, CheckBox> sidebarCheckBoxes = new HashMap<>();
	private final Map<String, CheckBox> chartCheckBoxes = new HashMap<>();
	private final Map<String, CheckBox> popupCheckBoxes = new HashMap<>();

	public CommentsCustomizationTable() {
		JavaFxUtil.loadComponent(this);
	}

	/**
	 * Maps combo values to display text: 0 gives "None", 10 gives "All", and any other value is
	 * locale formatted, e.g. 5 gives "5".
	 */
	private String formatNumComments(Integer num) {
		if (num == 0) {
			return Messages.m_("None");
		} else if (num == 10) {
			return Messages.m_("All");
		} else {
			return format.format(num);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// translate shortcut labels
		for (Node child : gridPane.getChildren()) {
			if (child instanceof Label) {
				Label label = (Label) child;
				// Matches the literal text from the FXML, so the label becomes the Cmd variant on
				// macOS and the translated Ctrl variant elsewhere.
				switch (label.getText()) {
					case "Ctrl+1":
						label.setText(SystemUtils.IS_OS_MAC ? Messages.m_("Cmd+1") : Messages.m_("Ctrl+1"));
						break;
					case "Ctrl+2":
						label.setText(SystemUtils.IS_OS_MAC ? Messages.m_("Cmd+2") : Messages.m_("Ctrl+2"));
						break;
					case "Ctrl+3":
						label.setText(SystemUtils.IS_OS_MAC ? Messages.m_("Cmd+3") : Messages.m_("Ctrl+3"));
						break;
				}
			}
		}

		for (int i = 0; i < COMMENTS.length; i++) {
			sidebarCheckBoxes.put(COMMENTS[i], new CheckBox());
			chartCheckBoxes.put(COMMENTS[i], new CheckBox());
			popupCheckBoxes.put(COMMENTS[i], new CheckBox());

			gridPane.add(new Label(Messages.m_(COMMENTS[i])), 0, 2 + i);
			gridPane.add(sidebarCheckBoxes.get(COMMENTS[i]), 1, 2 + i);
			gridPane.add(chartCheckBoxes.get(COMMENTS[i]), 2, 2 + i);
			// The last entry, TEXT_COMMENT, gets no popup checkbox, so column 3 stays empty in row
			// 7 and the popup map's box for it is never shown.
			if (i != COMMENTS.length -1) gridPane.add(popupCheckBoxes.get(COMMENTS[i]), 3, 2 + i);
		}

		// wrap checkboxes into StackPanes for increased padding and add colors
		for (Node node : new ArrayList<>(gridPane.getChildrenUnmodifiable())) {
            Integer rowIndex = GridPane.getRowIndex(node);
			// Row 0 holds the header and is left unwrapped, as are nodes with no row index.
			if (rowIndex == null || rowIndex <= 0) continue;

            Integer columnIndex = GridPane.getColumnIndex(node);
            if (columnIndex == null)
                continue;

			Integer columnSpan = GridPane.getColumnSpan(node);
			Integer rowSpan = GridPane.getRowSpan(node);
			// The node leaves the grid before going into the StackPane, and the pane takes over
			// its original cell.
			gridPane.getChildren().remove(node);
			StackPane stackPane = new StackPane();
			if (!(node instanceof InfoBox)) {
				stackPane.setPadding(new Insets(3));
			}

			stackPane.getChildren().add(node);
			StackPane.setAlignment(node, columnIndex == 0 ? Pos.CENTER_RIGHT : Pos.CENTER);
			// Rows 2, 4, 6 and 8 are shaded: popup-side columns 3 and 4 get GREEN_WHITE and the
			// others GREEN. In other rows only columns 3 and 4 are tinted WHITE. Thus the gas
			// sidebar box (row 2, column 1) is GREEN and the airflow popup box (row 3, column 3)
			// is WHITE.
			if (rowIndex == 2 || rowIndex == 4 || rowIndex == 6 || rowIndex == 8) {
				stackPane.setStyle("-fx-background-color: #"
						+ ((columnIndex == 3 || columnIndex == 4) ? GREEN_WHITE : GREEN));
			} else if (rowIndex > 0 && (columnIndex == 3 || columnIndex == 4)) {
                stackPane.setStyle("-fx-background-color: #" + WHITE);
            }

			// Restores the original spans, defaulting to 1 where none was set.
			gridPane.add(stackPane, columnIndex, rowIndex, columnSpan != null ? columnSpan : 1, rowSpan != null ? rowSpan : 1);
		}

		// number of events shown in sidebar
		numCommentsComboBox.setItems(FXCollections.observableArrayList(0, 3, 4, 5, 6, 10));
		numCommentsComboBox.setButtonCell(new RendererListCell<>(this::formatNumComments));
		numCommentsComboBox.setCellFactory(v -> new RendererListCell<>(this::formatNumComments));

		JavaFxUtil.setDefaultLineSpacing(this);
	}

	/**
	 * The HashMap gives no fixed order, so the selected names are sorted to return a stable
	 * alphabetical array.
	 */
	private String[] getEvents(Map<String, CheckBox> checkBoxes) {
		List<String> events = new ArrayList<>();
		for (Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
			if (entry.getValue().isSelected()) events.add(entry.getKey());
		}
		String[] array = events.toArray(new String[events.size()]);
		Arrays.sort(array);
		return array;
	}

	private void setEvents(Map<String, CheckBox> checkBoxes, String...events) {
		if (events != null) {
			// Sorts the passed array in place, which binarySearch needs; a caller's explicit array
			// is reordered too.
			Arrays.sort(events);
			for (Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
				// Every box whose name is absent is cleared, and names with no box are ignored; a
				// null array leaves all boxes unchanged.
				entry.getValue().setSelected(Arrays.binarySearch(events, entry.getKey()) >= 0);
			}
		}
	}

	public String[] getEnabledEventsSidebar() {
		return getEvents(sidebarCheckBoxes);
	}

	public void setEnabledEventsSidebar(String... events) {
		setEvents(sidebarCheckBoxes, events);
	}

	public String[] getEnabledEventsChart() {
		return getEvents(chartCheckBoxes);
	}

	public void setEnabledEventsChart(String... events) {
		setEvents(chartCheckBoxes, events);
	}

	public String[] getEnabledEventsPopup() {
		return getEvents(popupCheckBoxes);
	}

	public void setEnabledEventsPopup(String... events) {
		setEvents(popupCheckBoxes, events);
	}

	public boolean isGasPreFillEnabled() {
		return gasPreFillToggle.isOn();
	}

	public void setGasPreFillEnabled(boolean gasPreFillEnabled) {
		this.gasPreFillToggle.setOn(gasPreFillEnabled);
	}

	public boolean isAirflowPreFillEnabled() {
		return airflowPreFillToggle.isOn();
	}

	public void setAirflowPreFillEnabled(boolean airflowPreFillEnabled) {
		this.airflowPreFillToggle.setOn(airflowPreFillEnabled);
	}

	public int getNumCommentsSidebar() {
		return numCommentsComboBox.getValue();
	}

	public void setNumCommentsSidebar(int numCommentsSidebar) {
		this.numCommentsComboBox.setValue(numCommentsSidebar);
	}

}
