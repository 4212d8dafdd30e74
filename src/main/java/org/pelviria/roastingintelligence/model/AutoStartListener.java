package org.pelviria.roastingintelligence.model;

/**
 * Simple observer for the different states that Roastbrain can be in.
 */
public interface AutoStartListener {

  /**
   * Both callbacks take no arguments, so listeners must keep any state themselves.
   */
  public void autoStart();

  public void autoStop();

}
