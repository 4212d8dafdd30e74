/*
 * Builds printable roast labels from a fixed catalogue of named fields. Each field constant turns
 * the shared Data and a Roast into display text and registers itself in a static ordered map by
 * id. toData reads the print mapping from slot keys such as "A" or "B.1" to field ids, formats
 * each mapped field for one roast and may add a QR entry holding the roast's URL. The constructor
 * takes that map and lays the slots out as stacked rows: A with the top QR, then B, C, D beside E,
 * and F with the bottom QR. A row is added only when it has content.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.util.text.DurationFormat;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;

public class RoastLabel extends GridPane {

	public static final String STYLE_DEFAULT = "DEFAULT";
	public static final String STYLE_CARD = "CARD";

	public enum QrCodePosition {
		TOP,
		BOTTOM,
		HIDDEN;
	}

	/**
	 * Shared percent formatter for loss and lot shares: up to three decimals, none forced, ties to
	 * even. A ratio of 0.125 prints as 12.5% and 0.5 as 50%, with digits and sign following the
	 * default locale.
	 */
	private static NumberFormat percentFormat = NumberFormat.getPercentInstance();

	static {
		percentFormat.setMinimumFractionDigits(0);
		percentFormat.setMaximumFractionDigits(3);
		percentFormat.setRoundingMode(RoundingMode.HALF_EVEN);
	}

	private static DurationFormat durationFormat = DurationFormat.getDurationInstance();

	private static MeasureFormat measureFormat = MeasureFormat.getInstance();

	/**
	 * Registry filled by each RoastLabelComponent constructor. It must be declared before the
	 * component constants below, because static fields are initialised in textual order and the
	 * constructors would otherwise put into a null map. Its order is declaration order, which
	 * getComponents exposes read-only.
	 */
	private static Map<String, RoastLabelComponent> components = new LinkedHashMap<>();

	public static Collection<RoastLabelComponent> getComponents() {
		return Collections.unmodifiableCollection(components.values());
	}

	public static RoastLabelComponent getComponent(String name) {
		return components.get(name);
	}

	public static final RoastLabelComponent IDTAG_NAME = new RoastLabelComponent(
			"idTagName",
			"ID-Tag / Name",
			(d, r) -> String.format("%s %s", r.getLot().getIdTag(), r.getLot().getName()));

	public static final RoastLabelComponent DATE = new RoastLabelComponent(
			"date",
			Messages.m_("Date"),
			(d, r) -> Defaults.DATE_FORMAT.format(r.getStartDate()));

	/**
	 * Uses the TEXT style so the multi-line result is shown as flowing text rather than a one-line
	 * label.
	 */
	public static final RoastLabelComponent GREEN_LOTS = new RoastLabelComponent(
			"greenLots",
			Messages.m_("Green lots"),
			Messages.m_("Green lots (ID-Tag / Name)"),
			ComponentStyle.TEXT,
			(d, r) -> {
				// Builds one line per source transaction, joined by newlines; the blank check
				// keeps a newline off the first line.
				String s = "";
				for (LotTransaction t : r.getLot().getSources()) {
					if (!s.isBlank()) {
						s += "\n";
					}

					// Source lots missing from Data still get a line, with "?" in place of tag and
					// name.
					if (d.getLots().containsKey(t.getLot())) {
						Lot l = d.getLots().get(t.getLot());
						s += l.getIdTag() + " " + l.getName();
					} else {
						s += "?";
					}

					// Appends the transaction weight and its share of the roast start weight, so a
					// weight of 6 from a start weight of 12 gets "(50%)".
					s += String.format(" | %s (%s)",
							measureFormat.format(t.getWeight()),
							percentFormat.format(t.getWeight().divide(r.getStartWeight())));
				}
				return s;

			});

	public static final RoastLabelComponent MACHINE = new RoastLabelComponent(
			"machine",
			Messages.m_("Machine"),
			(d, r) -> d.getMachines().get(r.getMachine()).getName());

	public static final RoastLabelComponent WORKER = new RoastLabelComponent(
			"worker",
			Messages.m_("Roast technician"),
			(d, r) -> r.getWorker());

	/**
	 * Yields null when the roast has no profile or Data does not know it; the null value later
	 * renders as "-".
	 */
	public static final RoastLabelComponent PROFILE = new RoastLabelComponent(
			"profile",
			Messages.m_("Profile"),
			(d, r) -> r.getProfile() != null && d.getProfiles().containsKey(r.getProfile())
					? d.getProfiles().get(r.getProfile()).getName()
					: null);

	public static final RoastLabelComponent DURATION = new RoastLabelComponent(
			"duration",
			Messages.m_("Duration"),
			(d, r) -> durationFormat.format(r.getDuration()));

	public static final RoastLabelComponent WEIGHTS = new RoastLabelComponent(
			"weights",
			Messages.m_("Weight (Start / End / Loss)"),
			(d, r) -> String.format("%s / %s / %s",
					measureFormat.format(r.getStartWeight()),
					measureFormat.format(r.getEndWeight()),
					percentFormat.format(r.getWeightChange())));

	/**
	 * Null when the roast has no "roastValue" measure, which renders as "-".
	 */
	public static final RoastLabelComponent ROAST_VALUE_1 = new RoastLabelComponent(
			"roastValue1",
			Messages.m_("Roast value 1"),
			(d, r) -> r.getMeasures().containsKey("roastValue")
					? measureFormat.format(r.getMeasures().get("roastValue"))
					: null);

	/**
	 * Always returns text, with each missing measure shown as "-" inside it, e.g. "- / -" when
	 * both are absent.
	 */
	public static final RoastLabelComponent ROAST_VALUE_12 = new RoastLabelComponent(
			"roastValue12",
			Messages.m_("Roast value 1 / 2"),
			(d, r) -> String.format("%s / %s",
					r.getMeasures().containsKey("roastValue")
							? measureFormat.format(r.getMeasures().get("roastValue"))
							: "-",
					r.getMeasures().containsKey("roastValue2")
							? measureFormat.format(r.getMeasures().get("roastValue2"))
							: "-"));

	public static final RoastLabelComponent NOTES = new RoastLabelComponent(
			"notes",
			Messages.m_("Roast notes"),
			Messages.m_("Roast notes"),
			ComponentStyle.TEXT,
			(d, r) -> r.getNotes());

	public enum ComponentStyle {
		LABEL,
		TEXT;
	}

	/**
	 * One selectable label field: its registry id, the title shown above its value, a separate
	 * label text, the rendering style and the formatter.
	 */
	public static final class RoastLabelComponent {

		private final String id;
		private final String title;
		private final String label;
		private final ComponentStyle style;
		private final BiFunction<Data, Roast, String> formatter;

		/**
		 * Registers this instance under its id. A later component with the same id replaces the
		 * earlier one in lookups but keeps the earlier one's position in the ordering.
		 */
		public RoastLabelComponent(String id, String title, String label, ComponentStyle style, BiFunction<Data, Roast, String> formatter) {
			this.id = id;
			this.title = title;
			this.label = label;
			this.style = style;
			this.formatter = formatter;

			// every component registers itself so it can be looked up by id
			components.put(id, this);
		}

		/**
		 * Short form for single-line fields: the title doubles as the label and the style is
		 * LABEL.
		 */
		public RoastLabelComponent(String id, String title, BiFunction<Data, Roast, String> formatter) {
			this(id, title, title, ComponentStyle.LABEL, formatter);
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getLabel() {
			return label;
		}

		public ComponentStyle getStyle() {
			return style;
		}

		/**
		 * Returns the empty string when no formatter was given; otherwise returns whatever the
		 * formatter yields, which may be null.
		 */
		public String format(Data data, Roast value) {
			return formatter != null ? formatter.apply(data, value) : "";
		}

		/**
		 * A null roast skips formatting and yields a null value, still tied to this component so
		 * its title can be shown.
		 */
		public RoastLabelData forValue(Data data, Roast value) {
			return new RoastLabelData(this, value != null ? format(data, value) : null);
		}
	}

	/**
	 * Result keys are slot names, inserted with the QR entry first and then in the mapping's own
	 * iteration order. Every mapped id must name a registered component, since getComponent
	 * returns null otherwise.
	 */
	public static Map<String, RoastLabelData> toData(AppModel model, Roast roast) {

		Map<String, String> labelMapping = model.getPreferences().getPrintLabelMapping();

		Map<String, RoastLabelData> data = new LinkedHashMap<>();

		// Resolves an absolute path against the app URI, so it replaces any path the base URI has;
		// the id used is the roast's lot id.
		String url = model.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();

		// Adds at most one QR entry; HIDDEN or an unset position adds none. These keys must match
		// the ones init reads.
		if (QrCodePosition.TOP.equals(model.getPreferences().getPrintQrCodePosition())) {
			data.put("QR.TOP_LEFT", new RoastLabelData(url));
		} else if (QrCodePosition.BOTTOM.equals(model.getPreferences().getPrintQrCodePosition())) {
			data.put("QR.BOTTOM_RIGHT", new RoastLabelData(url));
		}

		for (Map.Entry<String, String> e : labelMapping.entrySet()) {
			data.put(e.getKey(), getComponent(e.getValue()).forValue(model.getData(), roast));
		}

		return data;
	}

	/**
	 * The value of one slot, either paired with its component or, for QR entries, a bare value
	 * with no component.
	 */
	public final static class RoastLabelData {

		private final RoastLabel.RoastLabelComponent component;
		private final String value;

		private RoastLabelData(RoastLabelComponent component, String value) {
			this.component = component;
			this.value = value;
		}

		/**
		 * Used here only for QR URLs. Such data must not reach createTitled, which reads the
		 * component's style and title.
		 */
		public RoastLabelData(String value) {
			this.component = null;
			this.value = value;
		}

		public RoastLabelComponent getComponent() {
			return component;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return value != null ? value : "";
		}
	}

	private final QrCodeRenderer qrCodeRenderer;

	public RoastLabel(Map<String, RoastLabelData> data, QrCodeRenderer qrCodeRenderer) {

		this.qrCodeRenderer = qrCodeRenderer;

		init(data);
	}

	/**
	 * TEXT-style fields show "-" for null, empty or whitespace-only values. LABEL-style fields
	 * show "-" only for null, so an empty string stays empty.
	 */
	private AbstractTitled createTitled(RoastLabelData data) {
		AbstractTitled titled;
		if (ComponentStyle.TEXT.equals(data.getComponent().getStyle())) {
			TitledText titledText = new TitledText();
			titledText.getTextFlow().getChildren().add(new Text(StringUtils.isNotBlank(data.getValue()) ? data.getValue() : "-"));
			titled = titledText;
		} else {
			TitledLabel titledLabel = new TitledLabel();
			titledLabel.setText(data.getValue() != null ? data.toString() : "-");
			titled = titledLabel;
		}
		titled.setTitle(data.getComponent().getTitle());

		return titled;
	}

	private void init(Map<String, RoastLabelData> data) {

		getStyleClass().add("roast-label");

		RoastLabelData qrTop = data.get("QR.TOP_LEFT");
		RoastLabelData qrBottom = data.get("QR.BOTTOM_RIGHT");
		RoastLabelData dataA = data.get("A");
		RoastLabelData dataB1 = data.get("B.1");
		RoastLabelData dataB2 = data.get("B.2");
		RoastLabelData dataB3 = data.get("B.3");
		RoastLabelData dataC = data.get("C");
		RoastLabelData dataD1 = data.get("D.1");
		RoastLabelData dataD2 = data.get("D.2");
		RoastLabelData dataD3 = data.get("D.3");
		RoastLabelData dataE1 = data.get("E.1");
		RoastLabelData dataE2 = data.get("E.2");
		RoastLabelData dataE3 = data.get("E.3");
		RoastLabelData dataF = data.get("F");

		// One growing column lets each row span the full label width.
		ColumnConstraints cc = new ColumnConstraints();
		cc.setFillWidth(true);
		cc.setHgrow(Priority.ALWAYS);
		getColumnConstraints().add(cc);

		// The row counter advances only when a row is actually added, so absent slots leave no
		// empty grid rows.
		int y = 0;

		HBox hboxA = new HBox();
		hboxA.getStyleClass().add("roast-label--padding");
		if (dataA != null) {

			Region titleLabelA = createTitled(dataA);
			titleLabelA.setMaxWidth(Double.POSITIVE_INFINITY);
			titleLabelA.getStyleClass().add("titled-label--h1");

			HBox.setHgrow(titleLabelA, Priority.ALWAYS);
			hboxA.getChildren().add(titleLabelA);
		}
		// The QR code sits to the right of the A title; blank URLs are skipped.
		if (qrTop != null && StringUtils.isNotBlank(qrTop.getValue())) {
			hboxA.getChildren().add(qrCodeRenderer.renderImageView(qrTop.getValue()));
		}

		if (!hboxA.getChildren().isEmpty()) {
			setRowIndex(hboxA, y++);
			setFillWidth(hboxA, true);
			getChildren().add(hboxA);
		}

		GridPane paneB = new GridPane();
		paneB.getStyleClass().add("roast-label--padding");

		if (dataB1 != null) {
			AbstractTitled propertyLabelB1 = createTitled(dataB1);
			HBox.setHgrow(propertyLabelB1, Priority.ALWAYS);
			paneB.getChildren().add(propertyLabelB1);
		}

		if (dataB2 != null) {
			AbstractTitled propertyLabelB2 = createTitled(dataB2);
			HBox.setHgrow(propertyLabelB2, Priority.ALWAYS);
			paneB.getChildren().add(propertyLabelB2);
		}

		if (dataB3 != null) {
			AbstractTitled propertyLabelB3 = createTitled(dataB3);
			HBox.setHgrow(propertyLabelB3, Priority.ALWAYS);
			paneB.getChildren().add(propertyLabelB3);
		}

		// Each present B field gets its own column of equal percentage width: two fields take 50%
		// each, three take about 33.3%.
		if (!paneB.getChildren().isEmpty()) {

			for (int i = 0; i < paneB.getChildren().size(); i++) {
				GridPane.setColumnIndex(paneB.getChildren().get(i), i);

				ColumnConstraints cc1 = new ColumnConstraints();
				cc1.setPercentWidth(100.0 / paneB.getChildren().size());

				paneB.getColumnConstraints().add(cc1);
			}
			setRowIndex(paneB, y++);
			setFillWidth(paneB, true);
			getChildren().add(paneB);
		}

		// C is dropped when its value is null, unlike B, which renders null as "-".
		if (dataC != null && dataC.getValue() != null) {

			AbstractTitled titleLabelC = createTitled(dataC);
			titleLabelC.setMaxWidth(Double.POSITIVE_INFINITY);
			titleLabelC.getStyleClass().add("titled-label--h2");
			titleLabelC.getStyleClass().add("roast-label--padding");

			setRowIndex(titleLabelC, y++);
			getChildren().add(titleLabelC);
		}

		GridPane paneDE = new GridPane();
		paneDE.getStyleClass().add("roast-label--padding");

		VBox vboxD = new VBox();
		vboxD.getStyleClass().add("roast-label--spacing");
		// Only D.1 is skipped on a null value; D.2 and D.3 show "-" instead.
		if (dataD1 != null && dataD1.getValue() != null) {
			AbstractTitled propertyLabelD1 = createTitled(dataD1);
			VBox.setVgrow(propertyLabelD1, Priority.ALWAYS);
			vboxD.getChildren().add(propertyLabelD1);
		}
		if (dataD2 != null) {
			AbstractTitled propertyLabelD2 = createTitled(dataD2);
			VBox.setVgrow(propertyLabelD2, Priority.ALWAYS);
			vboxD.getChildren().add(propertyLabelD2);
		}
		if (dataD3 != null) {
			AbstractTitled propertyLabelD3 = createTitled(dataD3);
			VBox.setVgrow(propertyLabelD3, Priority.ALWAYS);
			vboxD.getChildren().add(propertyLabelD3);
		}
		if (!vboxD.getChildren().isEmpty()) {
			GridPane.setHgrow(vboxD, Priority.ALWAYS);
			paneDE.getChildren().add(vboxD);
		}

		VBox vboxE = new VBox();
		vboxE.getStyleClass().add("roast-label--spacing");
		if (dataE1 != null) {
			AbstractTitled propertyLabelE1 = createTitled(dataE1);
			VBox.setVgrow(propertyLabelE1, Priority.ALWAYS);
			vboxE.getChildren().add(propertyLabelE1);
		}
		if (dataE2 != null) {
			AbstractTitled propertyLabelE2 = createTitled(dataE2);
			VBox.setVgrow(propertyLabelE2, Priority.ALWAYS);
			vboxE.getChildren().add(propertyLabelE2);
		}
		if (dataE3 != null) {
			AbstractTitled propertyLabelE3 = createTitled(dataE3);
			VBox.setVgrow(propertyLabelE3, Priority.ALWAYS);
			vboxE.getChildren().add(propertyLabelE3);
		}

		// E goes in column 1 with a 50/50 split only when D exists; on its own it stays in column
		// 0 and takes the full width.
		if (!vboxE.getChildren().isEmpty()) {
			if (!vboxD.getChildren().isEmpty()) {
				GridPane.setColumnIndex(vboxE, 1);

				ColumnConstraints cc1 = new ColumnConstraints();
				cc1.setPercentWidth(50);
				paneDE.getColumnConstraints().add(cc1);

				ColumnConstraints cc2 = new ColumnConstraints();
				cc2.setPercentWidth(50);
				paneDE.getColumnConstraints().add(cc2);
			}

			GridPane.setHgrow(vboxE, Priority.ALWAYS);
			paneDE.getChildren().add(vboxE);
		}

		if (!paneDE.getChildren().isEmpty()) {
			setRowIndex(paneDE, y++);
			getChildren().add(paneDE);
		}

		HBox hboxF = new HBox();
		hboxF.getStyleClass().add("roast-label--padding");
		if (dataF != null) {
			Region propertyLabelF = createTitled(dataF);
			// Unbounded max width lets F stretch, which keeps the bottom QR code at the right
			// edge.
			propertyLabelF.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(propertyLabelF, Priority.ALWAYS);
			hboxF.getChildren().add(propertyLabelF);
		}

		if (qrBottom != null && StringUtils.isNotBlank(qrBottom.getValue())) {
			hboxF.getChildren().add(qrCodeRenderer.renderImageView(qrBottom.getValue()));
		}

		if (!hboxF.getChildren().isEmpty()) {
			setRowIndex(hboxF, y++);
			setFillWidth(hboxF, true);
			getChildren().add(hboxF);
		}
	}
}
