package org.pelviria.roastingintelligence.measurement;

/**
 * Listener on all sorts of changes of measurement devices. 
 *
 */
public interface MeasurementListener
{
  /**
   * Method called when a measurement source reports a status change.
   * @param source The source whose status just changed.
   */
  public void statusChanged( MeasurementSource source );
}
