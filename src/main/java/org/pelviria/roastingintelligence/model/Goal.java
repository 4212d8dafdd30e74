/*
 * A target for a measurement. It holds a name and a message, global and absolute flags, an
 * optional time window, lower and upper bounds given as Measure values, and the ids of the
 * profiles it applies to. The fields are only stored and returned; nothing checks that the start
 * comes before the end or that the lower bound sits below the upper.
 */
package org.pelviria.roastingintelligence.model;

import java.util.Set;

public class Goal {

  private String _name;
  private String _localizedMessage;

  private boolean _global;
  private boolean _absolute;

  /**
   * The boxed Long types let either end of the window stay null.
   */
  private Long _startTime;
  private Long _endTime;
  /**
   * Either bound may be null, as no default is set.
   */
  private Measure _lowerBound;
  private Measure _upperBound;

  /**
   * Unlike other collections in this package, this set has no default and stays null until set.
   */
  private Set<Long> _profiles;

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public String getLocalizedMessage() {
    return _localizedMessage;
  }

  public void setLocalizedMessage(String localizedMessage) {
    _localizedMessage = localizedMessage;
  }

  public boolean isGlobal() {
    return _global;
  }

  public void setGlobal(boolean global) {
    _global = global;
  }

  public boolean isAbsolute() {
    return _absolute;
  }

  public void setAbsolute(boolean absolute) {
    _absolute = absolute;
  }

  public Long getStartTime() {
    return _startTime;
  }

  public void setStartTime(Long startTime) {
    _startTime = startTime;
  }

  public Long getEndTime() {
    return _endTime;
  }

  public void setEndTime(Long endTime) {
    _endTime = endTime;
  }

  public Measure getLowerBound() {
    return _lowerBound;
  }

  public void setLowerBound(Measure lowerBound) {
    _lowerBound = lowerBound;
  }

  public Measure getUpperBound() {
    return _upperBound;
  }

  public void setUpperBound(Measure upperBound) {
    _upperBound = upperBound;
  }

  public Set<Long> getProfiles() {
    return _profiles;
  }

  public void setProfiles(Set<Long> profiles) {
    _profiles = profiles;
  }

}
