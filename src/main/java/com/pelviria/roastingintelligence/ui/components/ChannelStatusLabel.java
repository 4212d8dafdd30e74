package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Provides a compact view of the most current data of a channel.
 */
public class ChannelStatusLabel extends HBox implements Initializable {

    private static final Log log = LogFactory.getLog(ChannelStatusLabel.class);
    /**
     * Built once per class at three and two times the default font size; a default of 12 gives 36
     * and 24. Either can be null if loading fails.
     */
    private static final Font FONT3EM =  loadFont(Font.getDefault().getSize() * 3);
    private static final Font FONT2EM = loadFont(Font.getDefault().getSize() * 2);
    /**
     * Shared by all instances: exactly one fraction digit and no grouping. With a period
     * separator, 1234.56 shows as "1234.6".
     */
    private static final NumberFormat FORMAT = NumberFormat.getInstance();
    private static final String NULL_STRING = "-";

    @FXML private Label nameLabel;
    @FXML private Label valueLabel;
    @FXML private Label unitLabel;
    @FXML private Text rorValueLabel;
    @FXML private StackPane rorContainer;

    static {
        FORMAT.setMinimumFractionDigits(1);
        FORMAT.setMaximumFractionDigits(1);
        FORMAT.setGroupingUsed(false);
    }

    private Measure value;
    private Measure secondaryValue;
    private Color valueCcolor;
    private Color rorColor;

    public ChannelStatusLabel() {
        JavaFxUtil.loadComponent(this);
        // initialize already ran inside loadComponent, so this font replaces any font set before
        // it.
        valueLabel.setFont(FONT3EM);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Start with placeholder name, a dash for the value and the ROR area hidden.
        setName("?");
        setValue(null);
        setRorVisible(false);
    }

    private static Font loadFont(double size) {
        try {
            // An Arabic default locale uses the system font at the given size; any other locale
            // loads the bundled monospace font. Any failure is logged and yields null.
            return Defaults.LOCALE_ARABIC.getLanguage().equals(Locale.getDefault().getLanguage())
                    ? Font.font(size)
                    : Font.loadFont(JavaFxUtil.FONT_MONOSPACE_URL.openStream(), size);
        }
        catch (Exception ex) {
            log.error("Error loading font " + JavaFxUtil.FONT_MONOSPACE_URL, ex);
            return null;
        }
    }

    /**
     * @return True if the ROR is currently visible, false if not.
     */
    public boolean isRorVisible() {
        return rorContainer.isVisible();
    }

    /**
     * Toggles the visibility of the ROR area.
     */
    public void setRorVisible(boolean visible) {
        rorContainer.setVisible(visible);
    }

    /**
     * @return True if the primary value is shown with a bigger font. False if the value is shown with a smaller font.
     */
    public boolean isPrimaryValue() {
        // Identity comparison works because this class only ever assigns FONT3EM or FONT2EM to the
        // label.
        return valueLabel.getFont() == FONT3EM;
    }

    /**
     * Sets the font size of the value label.
     * @param primaryValue True for showing the value with a bigger font. False for a smaller font size.
     */
    public void setPrimaryValue(boolean primaryValue) {
        valueLabel.setFont(primaryValue ? FONT3EM : FONT2EM);
    }

    /**
     * @return The currently set name.
     */
    public String getName() {
        return nameLabel.getText();
    }

    /**
     * Sets a new name for the labels.
     * @param name The name to be displayed.
     */
    public void setName(String name) {
        nameLabel.setText(name);
    }

    /**
     * @return The currently displayed value.
     */
    public Measure getValue() {
        return value;
    }

    /**
     * Sets a new value for the labels.
     * If the value is null then a dash will be shown.
     * @param value The value to show in the label.
     */
    public void setValue(Measure value) {
        this.value = value;
        if (value != null) {
            // A negative percentage, e.g. -1 %, shows "Auto" with the unit hidden.
            if (Unit.PERCENT.equals(value.getUnit()) && value.getAmount() < 0) {
                valueLabel.setText(Messages.m_("Auto"));
                unitLabel.setVisible(false);
            }
            else {
                String text = FORMAT.format(value.getAmount());
                valueLabel.setText(text);
                unitLabel.setText(Messages.m_(value.getUnit()));
                unitLabel.setVisible(true);
            }
        }
        else {
            valueLabel.setText("-");
            unitLabel.setVisible(false);
        }
    }

    public Measure getRorValue() {
        return secondaryValue;
    }

    /**
     * Sets a new secondary value for the ROR display.
     * If the secondary value is null then a dash will be shown.
     * @param value The secondary value to show in the ROR area.
     */
    public void setRorValue(Measure value) {
        // Setting a ROR value always makes the ROR area visible, even after setRorVisible(false).
        if (!rorContainer.isVisible()) {
            rorContainer.setVisible(true);
        }
        secondaryValue = value;
        rorValueLabel.setText(value != null ? FORMAT.format(value.getAmount()) : NULL_STRING);
    }

    /**
     * @return The currently set color for the value in this label.
     */
    public Color getValueColor() {
        return valueCcolor;
    }

    /**
     * Sets a new color for the value in this label.
     * Also changes the color of the channel name and unit.
     * @param valueColor The color to use for displaying elements of the label.
     */
    public void setValueColor(Color valueColor) {
        // The name and unit take the same color as the value.
        this.valueCcolor = valueColor;
        JavaFxUtil.setTextColor(nameLabel, valueColor);
        JavaFxUtil.setTextColor(valueLabel, valueColor);
        JavaFxUtil.setTextColor(unitLabel, valueColor);
    }

    /**
     * @return The currently set color for the secondary value in this label.
     */
    public Color getRorColor() {
        return rorColor;
    }

    /**
     * Sets a new color for the ROR box of this label.
     * @param rorColor The color to use for displaying elements inside the ROR box.
     */
    public void setRorColor(Color rorColor) {
        this.rorColor = rorColor;
        JavaFxUtil.setTextColor(rorValueLabel, rorColor);
    }

}
