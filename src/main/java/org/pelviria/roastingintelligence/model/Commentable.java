/*
 * Contract for a timed temperature record that carries comments. It looks up temperature by time
 * and time by temperature, optionally starting from a given time. It adds and removes comments. It
 * notifies registered CommentListener instances, including through fireCommentUpdated.
 */
package org.pelviria.roastingintelligence.model;

import java.util.Collection;

public interface Commentable {

  public Long getDuration();

  public Measure getTempAtTime(long time);

  public Long getTimeForTemp(double temperature);

  public Long getTimeForTemp(long startTime, double temperature);

  public Collection<RoastingComment> getComments();

  public RoastingComment addComment(RoastingComment comment);

  public void removeComment(RoastingComment comment);

  public void fireCommentUpdated(RoastingComment comment);

  public void addCommentListener(CommentListener listener);

  public void removeCommentListener(CommentListener listener);

}
