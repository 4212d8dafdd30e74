/*
 * Links one lot id to one blend component id under the JSON names "lot" and "component". Only
 * reading goes through ReferenceDeserializer; the getters write the ids as plain numbers.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

import org.pelviria.roastingintelligence.util.json.ReferenceDeserializer;

public class ComponentLot implements Serializable {

  private static final long serialVersionUID = -1667782486892223469L;

  private Long _lotId;
  private Long _componentId;

  @JsonProperty("lot")
  public Long getLotId() {
    return _lotId;
  }

  /**
   * The setter repeats the JSON name so that reading maps "lot" onto this id.
   */
  @JsonProperty("lot")
  @JsonDeserialize(using = ReferenceDeserializer.class)
  public void setLotId(Long lotId) {
    _lotId = lotId;
  }

  @JsonProperty("component")
  public Long getComponentId() {
    return _componentId;
  }

  @JsonProperty("component")
  @JsonDeserialize(using = ReferenceDeserializer.class)
  public void setComponentId(Long componentId) {
    _componentId = componentId;
  }

}
