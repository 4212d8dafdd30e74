/*
 * A map from time to value, kept sorted by time in ascending order, together with a fixed unit.
 * Both the copy constructor and clone keep the unit.
 */
package org.pelviria.roastingintelligence.model;

import com.pelviria.util.model.Unit;

import java.util.TreeMap;

public class Curve extends TreeMap<Long, Double> {

  private static final long serialVersionUID = -771484998290838684L;

  private final Unit _unit;

  public Curve(Unit unit) {
    _unit = unit;
  }

  public Curve(Curve curve) {
    super(curve);
    _unit = curve.getUnit();
  }

  public Unit getUnit() {
    return _unit;
  }

  @Override
  public Curve clone() {
    // TreeMap.clone copies the entries shallowly, and the final unit field is carried over by the
    // copy.
    return (Curve) super.clone();
  }
}
