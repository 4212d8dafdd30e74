/*
 * Receives callbacks when a roasting comment is added, updated or removed.
 */
package org.pelviria.roastingintelligence.model;

public interface CommentListener {

  public void commentAdded(RoastingComment comment);

  public void commentUpdated(RoastingComment comment);

  public void commentRemoved(RoastingComment comment);

}
