/*
 * Pairs a cupping sheet item with its assigned sensory descriptors, using the JSON names
 * "cuppingSkinItem" and "assignedSensorialDescriptors".
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Set;

public class CuppingItem {

  private CuppingSheetItem _cuppingSheetItem;
  /**
   * Starts as an immutable empty set. Analysis flattens these sets across all items.
   */
  private Set<Descriptor> _descriptors = Collections.emptySet();

  @JsonProperty("cuppingSkinItem")
  public CuppingSheetItem getCuppingSheetItem() {
    return _cuppingSheetItem;
  }

  public void setCuppingSheetItem(CuppingSheetItem cuppingSheetItem) {
    _cuppingSheetItem = cuppingSheetItem;
  }

  @JsonProperty("assignedSensorialDescriptors")
  public Set<Descriptor> getDescriptors() {
    return _descriptors;
  }

  public void setDescriptors(Set<Descriptor> descriptors) {
    _descriptors = descriptors;
  }

}
