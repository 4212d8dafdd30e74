/*
 * The outcome of a consistency check on one lot. It holds a creation date, a check count, a list
 * of processing alerts and the lot id.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.pelviria.roastingintelligence.util.json.ReferenceDeserializer;

public class LotConsistencyCheck implements Serializable {

  private static final long serialVersionUID = -4667781463965107950L;

  private Date _created;
  /**
   * Starts at 0 until it is set.
   */
  private int _checkCount;
  /**
   * Starts as an empty mutable list, which callers may add to or replace.
   */
  private List<ProcessingAlert> _alerts = new ArrayList<>();
  private Long _lot;

  public Date getCreated() {
    return _created;
  }

  public void setCreated(Date created) {
    _created = created;
  }

  public int getCheckCount() {
    return _checkCount;
  }

  public void setCheckCount(int checkCount) {
    _checkCount = checkCount;
  }

  public List<ProcessingAlert> getAlerts() {
    return _alerts;
  }

  public void setAlerts(List<ProcessingAlert> alerts) {
    _alerts = alerts;
  }

  /**
   * Jackson merges the annotations on a property's accessors, so this applies when "lot" is read,
   * even though it sits on the getter.
   */
  @JsonDeserialize(using = ReferenceDeserializer.class)
  public Long getLot() {
    return _lot;
  }

  public void setLot(Long lot) {
    _lot = lot;
  }

}
