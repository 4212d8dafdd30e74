/*
 * Describes one component of a blend: an id, a name, a percentage share, and the ids of its lots.
 * The lot ids are written to JSON as "lots". The nested comparator orders components by
 * percentage, smallest first.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;

public class BlendComponent implements Serializable {

  private static final long serialVersionUID = -1388265633801768726L;

  private Long _id;
  private String _name;
  /**
   * Starts at zero so that a new instance can be compared before a percentage is set.
   */
  private BigDecimal _percentage = BigDecimal.ZERO;

  /**
   * The LinkedHashSet drops duplicate ids and keeps insertion order until a setter replaces it.
   */
  private Collection<Long> _lotIds = new LinkedHashSet<>();

  public Long getId() {
    return _id;
  }

  public void setId(Long id) {
    _id = id;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public BigDecimal getPercentage() {
    return _percentage;
  }

  public void setPercentage(BigDecimal percentage) {
    _percentage = percentage;
  }

  @JsonProperty("lots")
  public Collection<Long> getLotIds() {
    return _lotIds;
  }

  public void setLotIds(Collection<Long> lotIds) {
    _lotIds = lotIds;
  }

  public static class PercentageComparator implements Comparator<BlendComponent> {

    @Override
    public int compare(BlendComponent o1, BlendComponent o2) {
      // BigDecimal.compareTo ignores scale, so 50.0 and 50.00 compare as equal.
      return o1._percentage.compareTo(o2._percentage);
    }

  }
}
