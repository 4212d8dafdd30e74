/*
 * Anything with a numeric id and a name, such as Lot.
 */
package org.pelviria.roastingintelligence.model;

public interface Identifiable {

  public Long getId();

  public String getName();

}
