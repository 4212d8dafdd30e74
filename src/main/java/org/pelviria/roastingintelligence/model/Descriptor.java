/*
 * A sensory descriptor with a name, an intensity and a positive flag. It has no equals override,
 * so sets compare instances by identity, which is why Analysis groups them by name instead.
 */
package org.pelviria.roastingintelligence.model;

public class Descriptor {

  private String _name;
  private Float _intensity;
  private boolean _positive;

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public Float getIntensity() {
    return _intensity;
  }

  public void setIntensity(Float intensity) {
    _intensity = intensity;
  }

  public boolean isPositive() {
    return _positive;
  }

  public void setPositive(boolean positive) {
    _positive = positive;
  }

}
