/*
 * Formats Machine entries for a list cell as the machine's text, then "@" and its location, then
 * its capacity with a translated unit.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.text.NumberFormat;

import javafx.scene.control.ListCell;

import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.util.Messages;

public class MachineListCell extends ListCell<Machine> {

    /**
     * The formatter drops trailing zeros and shows at most 2 decimals. For example, 15 shows as
     * "15", 12.5 as "12.5" and 1.234 as "1.23".
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();

    public MachineListCell() {
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(2);
    }

    @Override
    protected void updateItem(Machine item, boolean empty) {
        super.updateItem(item, empty);

        // Empty cells and null items both show the translated "None".
        if (empty || item == null) {
            setText(Messages.c_("Machine", "None"));
        } else {
            String text = item.toString();
            if (item.getLocation() != null) {
                text = text + " @ " + item.getLocation().getName();
            }

            if (item.getCapacity() != null) {
                text = text
                        + String.format(" (%s %s)", numberFormat.format(item.getCapacity().getAmount()), Messages.m_(item.getCapacity().getUnit()));
            }
            setText(text);
        }
        setGraphic(null);
    }

}
