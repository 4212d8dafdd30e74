/*
 * Receives the start, turning point and end dates detected for a roast, each together with the
 * roasting model it belongs to.
 */
package org.pelviria.roastingintelligence.model;

import java.util.Date;

import org.pelviria.roastingintelligence.RoastingModel;

public interface RoastingAnalyzerListener {
	
	void startDetected(RoastingModel roastingModel, Date startDate);
	void truningPointDetected(RoastingModel roastingModel, Date date);
	void endDetected(RoastingModel roastingModel, Date endDate);

}
