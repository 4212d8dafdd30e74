/*
 * One cupping session result. It holds an inclusion flag, a date, a score, notes and a set of
 * cupping items, which are written to JSON as "resultItems". Analysis.getDescriptorsCounted reads
 * the items through getItems.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

public class Cupping {

  private boolean _takenIntoAccount;
  private Date cuppingDate;
  private Float _score;

  private String _notes;

  /**
   * Starts as an immutable empty set, so replace it through setItems rather than adding to it.
   */
  private Set<CuppingItem> _items = Collections.emptySet();

  public boolean isTakenIntoAccount() {
    return _takenIntoAccount;
  }

  public void setTakenIntoAccount(boolean takenIntoAccount) {
    _takenIntoAccount = takenIntoAccount;
  }

  public Date getCuppingDate() {
    return cuppingDate;
  }

  public void setCuppingDate(Date cuppingDate) {
    this.cuppingDate = cuppingDate;
  }

  public Float getScore() {
    return _score;
  }

  public void setScore(Float score) {
    _score = score;
  }

  public String getNotes() {
    return _notes;
  }

  public void setNotes(String notes) {
    _notes = notes;
  }

  @JsonProperty("resultItems")
  public Set<CuppingItem> getItems() {
    return _items;
  }

  public void setItems(Set<CuppingItem> items) {
    _items = items;
  }

}
