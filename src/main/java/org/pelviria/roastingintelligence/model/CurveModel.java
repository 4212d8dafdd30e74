package org.pelviria.roastingintelligence.model;

import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;

/**
 * Times are Long keys, as in Curve. Listeners are told of changes through fireCurveChanged.
 */
public interface CurveModel {

  public CurveModel getRootModel();

  public <T extends CurveModel> T getModel(Class<T> modelClass);

  public String getName();

  public Date getZeroPoint();

  public Unit getUnit();

  // Single point value at time T
  public Double getValue(long time);

  // All points in this curve indexed by time...
  public SortedMap<Long, Double> getValues();

  // Subset of curve from time 
  public SortedMap<Long, Double> tailCurve(Long time);

  // Observer pattern
  public void addListener(CurveModelListener listener);

  public void removeListener(CurveModelListener listener);

  public void fireCurveChanged();

  /**
   * A variant of fireCurveChanged that also carries the time.
   */
  public void fireCurveChanged(long time);

}
