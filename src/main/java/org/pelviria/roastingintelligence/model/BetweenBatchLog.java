/*
 * Records the interval between two roast batches. It holds a start date, a duration, the ids of
 * the previous and next batch, and the times of the lowest and highest temperature. It also keeps
 * a curve for each channel name and a set of comments. The batch ids and the curves are written
 * and read through custom Jackson serializers, and the temperature times are left out when null.
 * getCurves(Collection) picks out stored curves for active channels. isEmpty judges emptiness by
 * duration alone.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.util.json.CurveDeserializer;
import org.pelviria.roastingintelligence.util.json.CurveSerializer;
import org.pelviria.roastingintelligence.util.json.ReferenceDeserializer;
import org.pelviria.roastingintelligence.util.json.ReferenceSerializer;

public class BetweenBatchLog {
  private Date startDate;
  private Long duration;
  /**
   * Neighbouring batches are held as ids only, converted by ReferenceSerializer and
   * ReferenceDeserializer.
   */
  private Long previousBatch;
  private Long nextBatch;

  private Long lowestTemperatureTime;
  private Long highestTemperatureTime;

  /**
   * Keys are matched against Channel.getName by getCurves(Collection).
   */
  private Map<String, Curve> curves = new HashMap<>();
  /**
   * Insertion order is kept. There is no setter, so callers change the set through getComments.
   */
  private Set<RoastingComment> comments = new LinkedHashSet<>();

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public Long getDuration() {
    return duration;
  }

  public void setDuration(Long duration) {
    this.duration = duration;
  }

  @JsonSerialize(using = ReferenceSerializer.class)
  public Long getPreviousBatch() {
    return previousBatch;
  }

  @JsonDeserialize(using = ReferenceDeserializer.class)
  public void setPreviousBatch(Long previousBatch) {
    this.previousBatch = previousBatch;
  }

  @JsonSerialize(using = ReferenceSerializer.class)
  public Long getNextBatch() {
    return nextBatch;
  }

  @JsonDeserialize(using = ReferenceDeserializer.class)
  public void setNextBatch(Long nextBatch) {
    this.nextBatch = nextBatch;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Long getLowestTemperatureTime() {
    return lowestTemperatureTime;
  }

  public void setLowestTemperatureTime(Long lowestTemperatureTime) {
    this.lowestTemperatureTime = lowestTemperatureTime;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Long getHighestTemperatureTime() {
    return highestTemperatureTime;
  }

  public void setHighestTemperatureTime(Long highestTemperatureTime) {
    this.highestTemperatureTime = highestTemperatureTime;
  }

  @JsonSerialize(using = CurveSerializer.class)
  public Map<String, Curve> getCurves() {
    return curves;
  }

  @JsonDeserialize(using = CurveDeserializer.class)
  public void setCurves(Map<String, Curve> curves) {
    this.curves = curves;
  }

  /**
   * The result follows the order of the channels argument. A channel is skipped when it is
   * inactive (no source factory or no probe type) or has no stored curve. Given BT active and ET
   * inactive, with curves for both, only BT is returned. The Curve objects are the stored ones,
   * not copies.
   */
  public Map<String, Curve> getCurves(Collection<Channel> channels) {
    Map<String, Curve> curves = new LinkedHashMap<>();
    for (Channel channel : channels) {
      // The local map shadows the field, so `this.curves` is needed to read the stored curves.
      if (channel.isActive() && this.curves.containsKey(channel.getName())) {
        Curve curve = this.curves.get(channel.getName());
        curves.put(channel.getName(), curve);
      }
    }
    return curves;
  }

  public boolean isEmpty() {
    // A null, zero or negative duration counts as empty. For example, 0 gives true.
    return (duration == null) || (duration <= 0);
  }

  public Set<RoastingComment> getComments() {
    return comments;
  }

}
