/*
 * Builds a one-line roast summary: the single source lot's tag and name plus the start weight, or
 * else the number of sources plus the start weight.
 */
package com.pelviria.roastingintelligence.util;

import com.pelviria.roastingintelligence.Data;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Roast;

public final class DataUtil {
	
	public static String formatSourceLotsInfo(Data data, Roast roast) {
		if (roast.getLot().getSources().size() == 1) {
			Long sourceId = ((LotTransaction) roast.getLot().getSources().iterator().next()).getLot();
			// A source id missing from the cached lots shows as "?" for tag and name instead of
			// failing.
			Lot source = (Lot) data.getLots().get(sourceId);
			return String.format(
				"%s - %s | %,.2f %s",
				source != null ? source.getIdTag() : "?",
				source != null ? source.getName() : "?",
				roast.getStartWeight().getAmount(),
				roast.getStartWeight().getUnit()
			).trim();
		} else {
			// Zero sources also land here, e.g. giving "0 Lot(s) | " followed by the weight.
			return String.format(
				"%d Lot(s) | %,.2f %s",
				roast.getLot().getSources().size(),
				roast.getStartWeight().getAmount(),
				roast.getStartWeight().getUnit()
			).trim();
		}
	}
	
	private DataUtil() {
		// no instances
	}
}
