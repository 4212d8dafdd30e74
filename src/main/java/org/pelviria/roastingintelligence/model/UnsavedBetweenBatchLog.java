/*
 * Log of the time between two batches, known by the previous batch date before it is saved. Once
 * the next batch date is set, the duration is derived and the curves can be trimmed and shifted.
 * Serialization applies the property filter registered as "unsavedBetweenBatchLog".
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

@JsonFilter("unsavedBetweenBatchLog")
public class UnsavedBetweenBatchLog extends BetweenBatchLog {

	private final Date previousBatchDate;
	private Date nextBatchDate;

	@JsonCreator
	public UnsavedBetweenBatchLog(@JsonProperty("previousBatchDate") Date previousBatchDate, @JsonProperty("nextBatchDate") Date nextBatchDate) {
		this.previousBatchDate = previousBatchDate;
		this.nextBatchDate = nextBatchDate;
	}

	public UnsavedBetweenBatchLog(Date previousBatchDate) {
		this.previousBatchDate = previousBatchDate;
	}

	public Date getPreviousBatchDate() {
		return previousBatchDate;
	}

	public Date getNextBatchDate() {
		return nextBatchDate;
	}

	public void setNextBatchDate(Date nextBatchDate) {
		this.nextBatchDate = nextBatchDate;
		// The duration is in milliseconds from the start date to the next batch date; both must be
		// non-null.
		setDuration(nextBatchDate.getTime() - getStartDate().getTime());
	}

	public void normalizeCurves(){
		for(Map.Entry<String, Curve> entry : getCurves().entrySet()){
			Curve curve = entry.getValue();
			// The offset is the first key of the untrimmed curve, in the curve's iteration order.
			Long firstKey = curve.keySet().stream().findFirst().orElse(null);
			Curve normalizedCurve = new Curve(curve.getUnit());
			// Example: keys 1000, 2000 and 3000 with the next batch at 2500 give keys 0 and 1000.
			// setNextBatchDate must be called before this.
			curve.entrySet().stream()
					.filter(e -> e.getKey() < nextBatchDate.getTime())
					.forEach(e -> normalizedCurve.put(e.getKey() - firstKey, e.getValue()));
			entry.setValue(normalizedCurve);
		}

	}

}
