/*
 * Builds and validates the preparation form for a roast: a profile choice, one lot picker per
 * blend component, and the start weight. init rebuilds the grid rows from the selected profile,
 * keeping components, lotCombos and weightFields in the same index order. For a blend, the total
 * weight is split across per-component weight fields by their percentages, and editing any
 * component field writes the sum back into the total. Weight and lot changes call
 * validateRemainingWeights, which flags lots holding less than the required weight. The two
 * validation bindings depend on the combos and fields present when they are created, so they
 * belong after init.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ComboBoxHighlight;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.util.ComboBoxSearch;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.LotSearch;
import com.pelviria.roastingintelligence.ui.util.NumberInputValidBinding;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.ComponentLot;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.StringUtil;

/**
 * Grid whose first six rows come from its loaded layout; rows from index six on are added by init,
 * one per blend component or a single row otherwise.
 */
public class PreparationPanel extends GridPane implements Initializable {

	@FXML
	private ComboBoxHighlight<Profile> profileSelect;

	@FXML
	private MeasureEditor totalWeightField;

	@FXML
	private UserPanel userPanel;

	/**
	 * Shown at column 2, row 4 only in the single-lot layout, when the chosen lot holds less than
	 * the total weight.
	 */
	private final Label singleOriginWarning = new Label();

	private ComboBoxSearch<Profile> profileSearch;

	/**
	 * Index i here matches index i in lotCombos; in a blend it also matches lotLabels, which stays
	 * empty otherwise.
	 */
	private final List<BlendComponent> components = new ArrayList<>();

	private final List<Label> lotLabels = new ArrayList<>();
	private final List<ComboBox<Lot>> lotCombos = new ArrayList<>();
	/**
	 * Keyed by the inner ComboBox so resetLots can find the search helper for each combo in
	 * lotCombos.
	 */
	private final Map<ComboBox<Lot>, LotSearch> lotSearches = new LinkedHashMap<>();
	private final Map<ComboBox<Lot>, Label> percentageLabels = new HashMap<>();
	/**
	 * Insertion order follows components, which distributeWeightToComponents relies on when it
	 * pairs field i with percentage i; it stays empty in the single-lot layout.
	 */
	private final Map<BlendComponent, MeasureEditor> weightFields = new LinkedHashMap<>();

	/**
	 * True when the total weight text is a number above the machine's maximum start weight; init
	 * replaces the placeholder set in initialize.
	 */
	private BooleanBinding totalWeightInvalidBinding;

	private final MeasureFormat measureFormat = MeasureFormat.getInstance();
	/**
	 * Formats component fractions as percentages, e.g. 0.3333 shows as 33.33% because at most two
	 * fraction digits are kept.
	 */
	private final NumberFormat percentageFormat;

	/**
	 * A non-null value switches empty inputs to warning highlights, marking what must be filled
	 * before an automatic start.
	 */
	private SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactory = new SimpleObjectProperty<>();

	public PreparationPanel() {
		JavaFxUtil.loadComponent(this);

		// initialize the percentage formatter
		percentageFormat = NumberFormat.getPercentInstance();
		// Limits percentage labels to two decimals; extra digits are rounded away for display
		// only.
		percentageFormat.setMaximumFractionDigits(2);
	}

	/**
	 * Sets up listeners on the fixed controls; the per-component controls are created later by
	 * init.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// initialize the profile search
		profileSearch = new ComboBoxSearch<>(profileSelect.getComboBox());

		// highlight the profile select field if auto start is set, no profile is selected and the field isn't focused
		profileSelect.highlightProperty().bind(Bindings.createObjectBinding(() -> {
			// The focus check lifts the warning while the user is in the field and returns it once
			// they leave still empty.
			if (getAutoStartSourceFactory() != null && profileSelect.getComboBox().valueProperty().get() == null && !profileSelect.getComboBox().isFocused()) {
				return ComboBoxHighlight.Status.WARNING;
			}
			return ComboBoxHighlight.Status.NONE;
		}, autoStartSourceFactory, profileSelect.getComboBox().valueProperty(), profileSelect.getComboBox().focusedProperty()));

		// validate all the remaining weights whenever the weight changes
		totalWeightField.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
			validateRemainingWeights();
		});

		// distribute the total weight to the components when the field loses focus or the enter key is pressed
		totalWeightField.getInput().focusedProperty().addListener((observable, oldValue, newValue) -> {
			// newValue false means focus was lost, so the split runs once after editing rather
			// than on every keystroke.
			if (!newValue) {
				distributeWeightToComponents();
			}
		});
		totalWeightField.setOnKeyReleased(event -> {
			if (KeyCode.ENTER.equals(event.getCode())) {
				distributeWeightToComponents();
			}
		});

		// placeholder binding that is never true; init() replaces it with the real validation binding
		totalWeightInvalidBinding = Bindings.createBooleanBinding(() -> {
			return false;
		}, totalWeightField.getInput().textProperty());

		// initialize the single origin warning
		singleOriginWarning.getStyleClass().add("text--warning");
		singleOriginWarning.setGraphic(Icon.WARNING.load("icon--warning"));
		// The label is built once here and only attached to the grid by validateRemainingWeights
		// when needed.
		singleOriginWarning.setTooltip(new Tooltip("The required weight is greater than the available weight!"));

		JavaFxUtil.setDefaultLineSpacing(this);
	}

	/**
	 * Falls back to ONE when there is no component at the index, so a lone field would receive the
	 * full weight.
	 */
	private BigDecimal getRoastPercentage(int index) {
		return components.size() > index ? components.get(index).getPercentage() : BigDecimal.ONE;
	}

	/**
	 * Returns early when the total is empty or there are no component fields, which is the
	 * single-lot layout.
	 */
	private void distributeWeightToComponents() {
		if (totalWeightField.getValue() == null || weightFields.isEmpty()) {
			return;
		}
		// The total stays disabled while each component field is rewritten, because each of their
		// listeners writes the recomputed sum back into the total.
		totalWeightField.setDisable(true);
		BigDecimal totalWeight = BigDecimal.valueOf(totalWeightField.getValue().doubleValue());
		// Rounds to three decimals half-even, e.g. 12.3456 becomes 12.346 and 2.0005 becomes
		// 2.000.
		totalWeight = totalWeight.setScale(3, BigDecimal.ROUND_HALF_EVEN);

		BigDecimal[] percentages = new BigDecimal[weightFields.size()];
		for (int i = 0; i < weightFields.size(); i++) {
			percentages[i] = getRoastPercentage(i);
		}
		Iterator<MeasureEditor> it = weightFields.values().iterator();
		BigDecimal[] weights = MathUtil.distribute(totalWeight, percentages);
		// Weights are written in weightFields iteration order, which is the order percentages were
		// read in.
		for (BigDecimal weight : weights) {
			it.next().setValue(weight.doubleValue());
		}
		totalWeightField.setDisable(false);
	}

	/**
	 * Starts at zero in the total field's unit and skips component fields with no value, so partly
	 * filled blends sum only what is entered.
	 */
	private Measure calcTotalWeight() {
		Measure totalWeight = new Measure(0.0, totalWeightField.getUnit());
		for (MeasureEditor weightField : weightFields.values()) {
			if (weightField.getMeasure() != null) {
				totalWeight = totalWeight.add(weightField.getMeasure());
			}
		}
		return totalWeight;
	}

	/**
	 * Uses the component name when it is not blank, else a 1-based position: an unnamed third
	 * component shows as #3; text is cut to 20 characters.
	 */
	public void updateLotLabels(AppModel appModel) {
		// set the component index
		for (int i = 0; i < lotLabels.size(); i++) {
			String text = null;
			if (components.size() > i) {
				BlendComponent component = components.get(i);
				if (StringUtils.isNotBlank(component.getName())) {
					text = component.getName();
				} else {
					text = '#' + String.valueOf(i + 1);
				}
			}
			lotLabels.get(i).setText(StringUtil.abbreviateString(text, 20));
		}
	}

	/**
	 * Must run whenever the selected profile changes, as it discards and rebuilds every
	 * per-component control.
	 */
	public void init(AppModel appModel) {
		components.clear();
		lotLabels.clear();
		lotCombos.clear();
		lotSearches.clear();
		weightFields.clear();

		// Compares the parsed text with the model's maximum start weight; with no maximum set, the
		// input is never flagged as too large.
		totalWeightInvalidBinding = new NumberInputValidBinding(totalWeightField.getInput().textProperty(), v -> {
			return appModel.getMaxStartWeight() != null && Double.compare(v.doubleValue(), appModel.getMaxStartWeight()) > 0;
		});
		totalWeightField.highlightProperty().bind(Bindings.createObjectBinding(() -> {
			// Blank or too large gives a warning while auto-start is set; without auto-start only
			// a too-large value is shown, as an error.
			if (getAutoStartSourceFactory() != null && (totalWeightField.getInput().textProperty().get().isBlank() || totalWeightInvalidBinding.get())) {
				return MeasureEditor.Status.WARNING;
			}
			if (totalWeightInvalidBinding.get()) {
				return MeasureEditor.Status.ERROR;
			}
			return MeasureEditor.Status.NONE;
		}, totalWeightInvalidBinding, autoStartSourceFactory));
		totalWeightField.setMinWidth(90);
		totalWeightField.setUnit(appModel.getPreferences().getWeightUnit());
		GridPane.setColumnSpan(totalWeightField, Integer.MAX_VALUE);

		// recreate the column constraints
		getColumnConstraints().clear();
		// Drops everything a previous init appended, keeping the first eight children, which come
		// from the loaded layout.
		getChildren().remove(8, getChildren().size());

		// if there's more than one component, reserve space for the lot labels
		if (appModel.getSelectedProfile() != null && appModel.getSelectedProfile().getComponents().size() > 1) {
			getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));
		}
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.ALWAYS));
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));
		getColumnConstraints().add(JavaFxUtil.newColumnConstraints(Priority.NEVER));

		int x = 0;
		int y = 6; // first six rows are reserved
		int i = 0;
		boolean singleOrigin = true;
		Iterator<BlendComponent> it = appModel.getSelectedProfile() != null ? appModel.getSelectedProfile().getComponents().iterator() : null;
		// The i++ == 0 test forces one row even with no profile or no components; then one row is
		// added per remaining component. A three-component profile yields three rows, and no
		// profile yields one row with a null component.
		while (i++ == 0 || it != null && it.hasNext()) {
			BlendComponent component = it != null && it.hasNext() ? it.next() : null;

			Label lotLabel = null;
			if (component != null) {
				components.add(component);

				// Only a blend gets labels, percentages and per-component weights; a one-component
				// profile keeps singleOrigin true.
				if (appModel.getSelectedProfile().getComponents().size() > 1) {
					singleOrigin = false;

					// add lot label
					lotLabel = new Label();
					lotLabel.setMinWidth(20);
					lotLabels.add(lotLabel);
					add(lotLabel, x++, y);
				}
			}

			// add lot combo box
			final ComboBoxHighlight<Lot> lotCombo = new ComboBoxHighlight<>();
			lotCombo.highlightProperty().bind(Bindings.createObjectBinding(() -> {
				if (getAutoStartSourceFactory() != null && lotCombo.getComboBox().valueProperty().get() == null && !lotCombo.getComboBox().isFocused()) {
					return ComboBoxHighlight.Status.WARNING;
				}
				return ComboBoxHighlight.Status.NONE;
			}, autoStartSourceFactory, lotCombo.getComboBox().valueProperty(), lotCombo.getComboBox().focusedProperty()));
			lotCombo.setMinWidth(150);
			lotCombo.setMaxWidth(Double.MAX_VALUE);
			lotCombo.setFocusTraversable(false);
			lotCombo.getComboBox().getItems().setAll(appModel.getData().getLots().values());
			lotSearches.put(lotCombo.getComboBox(), new LotSearch(lotCombo.getComboBox()));
			// Cells are reused, so the highlight class is removed before it may be re-added for
			// lots listed on this component.
			lotCombo.getComboBox().setCellFactory(listView -> new ListCell<>() {
				@Override
				protected void updateItem(Lot item, boolean empty) {
					super.updateItem(item, empty);
					getStyleClass().remove("combo-box--highlight");
					if (item != null) {
						String text = item.toString();
						if (item.getProject() != null) {
							text = item.getProject().getName() + " - " + text;
						}
						setText(text);
						if (component != null && component.getLotIds().contains(item.getId())) {
							getStyleClass().add("combo-box--highlight");
						}
					} else {
						setText("");
					}
				}
			});
			// Picking a lot clears it from every other combo, so each lot is used by at most one
			// component.
			lotCombo.getComboBox().valueProperty().addListener((observable, oldValue, newValue) -> {
				for (ComboBox<Lot> otherCombo : lotCombos) {
					if (otherCombo != lotCombo.getComboBox() && newValue != null && newValue.equals(otherCombo.getValue())) {
						otherCombo.setValue(null);
					}
				}

				validateRemainingWeights();
			});

			lotCombos.add(lotCombo.getComboBox());
			// With no lot label the combo spans two columns and x skips the second one, keeping
			// later columns aligned.
			add(lotCombo, x++, y, lotLabel != null ? 1 : 2, 1);
			if (lotLabel == null) {
				x++;
			}

			// In a blend every row has a component, so component is never null inside this branch.
			if (!singleOrigin) {
				// add percentage label
				String percentage = percentageFormat.format(component.getPercentage());
				final Label label = new Label(percentage);
				label.setMinWidth(Double.NEGATIVE_INFINITY);
				label.setMaxWidth(Double.POSITIVE_INFINITY);
				// The empty graphic reserves the slot that validateRemainingWeights later fills
				// with a warning icon or a 16-pixel spacer.
				label.setGraphic(Icon.EMPTY.load());
				label.setGraphicTextGap(16);
				label.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
				GridPane.setHalignment(label, HPos.RIGHT);
				percentageLabels.put(lotCombo.getComboBox(), label);
				add(label, x++, y);

				// add green coffee weight input
				final MeasureEditor weightInput = new MeasureEditor(appModel.getPreferences().getWeightUnit());
				weightInput.setEditable(!singleOrigin);
				weightInput.setMinWidth(90);
				weightInput.highlightProperty().bind(Bindings.createObjectBinding(() -> {
					if (getAutoStartSourceFactory() != null && weightInput.valueProperty().get() == null) {
						return MeasureEditor.Status.WARNING;
					}
					return MeasureEditor.Status.NONE;
				}, autoStartSourceFactory, weightInput.valueProperty()));
				// Editing one component rewrites the total as the sum of all component fields,
				// then rechecks lot stock.
				weightInput.valueProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
					totalWeightField.setMeasure(calcTotalWeight());
					validateRemainingWeights();
				});
				weightFields.put(component, weightInput);
				add(weightInput, x++, y);
			}

			x = 0;
			y++;
		}

		// recreate the row constraints
		getRowConstraints().clear();
		// One constraint per row, covering the six reserved rows plus every row added above; fill
		// height is off so rows keep their preferred height.
		for (int j = 0; j < y; j++) {
			RowConstraints rc = new RowConstraints();
			rc.setFillHeight(false);
			getRowConstraints().add(rc);
		}

		// update lot labels and distribute the weight to components
		updateLotLabels(appModel);
		// Applies any existing total to the new component fields straight away.
		distributeWeightToComponents();

		JavaFxUtil.setDefaultLineSpacing(this);
	}

	/**
	 * Each combo lists its component's own lots first, then all others: with component lots 7 and
	 * 3 and known lots 1, 3 and 7, the list is 7, 3, then 1. Lot ids not found in the data are
	 * skipped.
	 */
	public void resetLots(AppModel appModel, Long[] selectedLotIds) {
		// the available lots for each component depend on whether we're in blend mode or not
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			BlendComponent component = components.size() > i ? components.get(i) : null;

			Vector<Lot> lots = new Vector<>();
			Collection<Lot> allLots = appModel.getData().getLots().values();
			if (component != null) {
				for (Long lotId : component.getLotIds()) {
					if (appModel.getData().getLots().containsKey(lotId)) {
						lots.add(appModel.getData().getLots().get(lotId));
					}
				}
				lots.addAll(CollectionUtils.subtract(allLots, lots));
			} else {
				lots.addAll(allLots);
			}

			lotSearches.get(lotCombo).reset(lots);

			// A previous choice is restored only if its lot is still in the list; otherwise, or
			// when the array is shorter than the combos, the combo is cleared.
			if (selectedLotIds.length > i && selectedLotIds[i] != null && lots.contains(appModel.getData().getLots().get(selectedLotIds[i]))) {
				lotCombo.setValue(appModel.getData().getLots().get(selectedLotIds[i]));
			} else {
				lotCombo.setValue(null);
			}
		}
	}

	/**
	 * Checks each chosen lot's stock, converted to the panel's unit, against the weight it must
	 * supply: in a blend the component field, otherwise the total.
	 */
	public void validateRemainingWeights() {
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);

			Lot lot = lotCombo.getValue();
			BlendComponent component = components.size() > i ? components.get(i) : null;
			if (lotCombos.size() > 1) {
				Label percentageLabel = percentageLabels.get(lotCombo);
				MeasureEditor weightField = weightFields.get(component);

				// show warning if the lot's weight is not sufficient
				if (lot != null && weightField.getValue() != null && (lot.getWeight().toUnit(getUnit()).getAmount() - weightField.getValue().doubleValue()) < 0.0) {
					percentageLabel.setGraphic(Icon.WARNING.load("icon--warning"));
					percentageLabel.setTooltip(new Tooltip("The required weight is greater than the available weight!"));
				} else {
					// The 16 by 16 spacer keeps the label as wide as when the icon is shown, so
					// the column does not shift.
					Region region = new Region();
					region.setPrefWidth(16);
					region.setPrefHeight(16);
					percentageLabel.setGraphic(region);
					percentageLabel.setTooltip(null);
				}

				// relayout after swapping the graphic
				percentageLabel.getParent().requestLayout();
			} else {
				if (lot != null && totalWeightField.getValue() != null && (lot.getWeight().toUnit(getUnit()).getAmount() - totalWeightField.getValue().doubleValue()) < 0.0) {
					GridPane.setHalignment(singleOriginWarning, HPos.RIGHT);
					// The warning shows the required total weight, formatted with its unit.
					singleOriginWarning.setText(measureFormat.format(totalWeightField.getMeasure()));
					if (!getChildren().contains(singleOriginWarning)) {
						add(singleOriginWarning, 2, 4);
					}
				} else {
					getChildren().remove(singleOriginWarning);
				}
			}
		}
	}

	/**
	 * Selects the scheduled profile and then fills lots and weights from the schedule.
	 */
	public void setSelectedScheduled(Scheduled scheduled, AppModel appModel) {
		Profile profile = appModel.getData().getProfiles().get(scheduled.getProfileId());

		// initialize profile selection
		profileSelect.getComboBox().setValue(profile);

		// initialize lot selection
		if ((components.isEmpty() || components.size() == 1) && !scheduled.getComponentLots().isEmpty()) {
			// With zero or one component, only the first scheduled lot is used, regardless of its
			// component id.
			ComponentLot componentLot = scheduled.getComponentLots().get(0);
			Lot scheduledLot = appModel.getData().getLots().get(componentLot.getLotId());
			lotCombos.get(0).setValue(scheduledLot);
		} else {
			int i = 0;
			for (ComboBox<Lot> lotCombo : lotCombos) {
				if (components.size() > i) {
					Lot scheduledLot = null;
					BlendComponent component = components.get(i);
					for (ComponentLot componentLot : scheduled.getComponentLots()) {
						// Matches scheduled lots by component id; if several match, the last one
						// wins, and with no match the combo is cleared.
						if (component.getId().equals(componentLot.getComponentId())) {
							scheduledLot = appModel.getData().getLots().get(componentLot.getLotId());
						}
					}
					lotCombo.setValue(scheduledLot);
				}
				i++;
			}
		}

		// update raw material weight field and the individual weight fields
		if (scheduled.getWeight() != null) {
			// The scheduled weight is converted to the preferred unit before being shown, then
			// split across components.
			totalWeightField.setValue(scheduled.getWeight().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
		}
		distributeWeightToComponents();
	}

	/**
	 * True while the roast cannot start: no profile, an empty or negative total (zero passes), a
	 * total above capacity, any lot unchosen, or any component weight empty.
	 */
	public BooleanBinding createValidationBinding(AppModel appModel) {
		ObservableBooleanValue lotsMissing = Bindings.createBooleanBinding(() -> lotCombos.stream().anyMatch(c -> c.getValue() == null),
				lotCombos.stream().map(c -> c.valueProperty()).toArray(Observable[]::new));
		ObservableBooleanValue weightsMissing = Bindings.createBooleanBinding(() -> weightFields.values().stream().anyMatch(m -> m.getValue() == null),
				weightFields.values().stream().map(m -> m.valueProperty()).toArray(Observable[]::new));

		// binding is true when any of the required values is not set and the start button can't be pushed
		return profileSelect.getComboBox().valueProperty().isNull().or(
				Bindings.createBooleanBinding(() -> totalWeightField.getValue() == null || totalWeightField.getValue().doubleValue() < 0,
						totalWeightField.valueProperty()))
				.or(totalWeightInvalidBinding).or(lotsMissing).or(weightsMissing);
	}

	/**
	 * Gives an empty string when nothing blocks the start; capacity is checked first, then the
	 * profile, then lots, then weights.
	 */
	public ObservableValue<? extends String> createValidationMessageBinding() {
		ObservableBooleanValue lotsMissing = Bindings.createBooleanBinding(() -> lotCombos.stream().anyMatch(c -> c.getValue() == null),
				lotCombos.stream().map(c -> c.valueProperty()).toArray(Observable[]::new));
		ObservableBooleanValue weightsMissing = Bindings.createBooleanBinding(() -> weightFields.values().stream().anyMatch(m -> m.getValue() == null),
				weightFields.values().stream().map(m -> m.valueProperty()).toArray(Observable[]::new));
		final BooleanBinding weightInvalid = Bindings.createBooleanBinding(() -> totalWeightField.getValue() == null || totalWeightField.getValue().doubleValue() < 0,
				totalWeightField.valueProperty());

		// the message describes the first problem that prevents the roast from starting
		Collection<Observable> dependencies = new ArrayList<>();
		dependencies.add(totalWeightInvalidBinding);
		dependencies.add(weightInvalid);
		dependencies.add(profileSelect.getComboBox().valueProperty());
		dependencies.add(lotsMissing);
		dependencies.add(weightsMissing);
		return Bindings.createStringBinding(() -> {
			if (totalWeightInvalidBinding.get()) {
				return Messages.m_("Start weight is larger than the machine's capacity!");
			}
			if (profileSelect.getComboBox().getValue() == null) {
				return Messages.m_("To start your roast, please select a profile");
			}
			if (lotsMissing.get()) {
				return Messages.m_("To start your roast, please select a lot for every component");
			}
			if (weightInvalid.get() || weightsMissing.get()) {
				return Messages.m_("Start weight is invalid!");
			}
			return "";
		}, dependencies.toArray(new Observable[0]));
	}

	// getters and setters

	public ComboBox<Profile> getProfileSelect() {
		return profileSelect.getComboBox();
	}

	public ComboBoxSearch<Profile> getProfileSearch() {
		return profileSearch;
	}

	/**
	 * Entries are in row order and are null where no lot is chosen.
	 */
	public Lot[] getSelectedLots() {
		Lot[] lots = new Lot[lotCombos.size()];
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			lots[i] = lotCombo.getValue();
		}
		return lots;
	}

	/**
	 * Maps each chosen lot to the weight it supplies, in row order; a blend uses the component's
	 * field, a single lot uses the total.
	 */
	public Map<Lot, Measure> getLotComponents() {
		LinkedHashMap<Lot, Measure> lotComponents = new LinkedHashMap<>();
		for (int i = 0; i < lotCombos.size(); i++) {
			ComboBox<Lot> lotCombo = lotCombos.get(i);
			Lot lot = lotCombo.getValue();
			if (lot != null) {
				MeasureEditor weightField;
				if (lotCombos.size() > 1) {
					BlendComponent component = components.get(i);
					weightField = weightFields.get(component);
				} else {
					weightField = totalWeightField;
				}
				lotComponents.put(lot, weightField.getMeasure());
			}
		}
		return lotComponents;
	}

	/**
	 * Requires a value in the total field; unboxing an empty value throws.
	 */
	public Double getStartWeight() {
		return totalWeightField.getValue().doubleValue();
	}

	/**
	 * Also splits the new total across the component fields.
	 */
	public void setStartWeight(Double startWeight) {
		totalWeightField.setValue(startWeight);
		distributeWeightToComponents();
	}

	public Unit getUnit() {
		return totalWeightField.getUnit();
	}

	/**
	 * Keeps every weight input on the same unit, which validateRemainingWeights and
	 * calcTotalWeight read through getUnit.
	 */
	public void setUnit(Unit weightUnit) {
		// set the unit for all the individual green coffee input boxes
		for (MeasureEditor weightField : weightFields.values()) {
			weightField.setUnit(weightUnit);
		}
		totalWeightField.setUnit(weightUnit);
	}

	/**
	 * Sends focus to the total weight field rather than to the grid itself.
	 */
	@Override
	public void requestFocus() {
		/* focus on the roast quantity input */
		totalWeightField.requestFocus();
	}

	public UserPanel getUserPanel() {
		return userPanel;
	}

	public SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty() {
		return autoStartSourceFactory;
	}

	public Class<? extends MeasurementSourceFactory> getAutoStartSourceFactory() {
		return autoStartSourceFactory.get();
	}

	/**
	 * Bindings made earlier keep observing the previous property object, so a replacement must
	 * happen before initialize and init build them.
	 */
	public void setAutoStartSourceFactoryProperty(SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty) {
		this.autoStartSourceFactory = autoStartSourceFactoryProperty;
	}

}
