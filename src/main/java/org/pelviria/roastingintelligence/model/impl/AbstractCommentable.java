/*
 * Base for models that keep roasting comments keyed by time and answer time/temperature lookups on
 * a curve supplied by the subclass through getPrimaryCurve(). At most one comment exists per time.
 * Adding or removing a comment notifies the listeners in registration order on the calling thread.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.CollectionUtil;

public abstract class AbstractCommentable implements Commentable {
    protected final TreeMap<Long, RoastingComment> _comments = new TreeMap<Long, RoastingComment>();
    private final List<CommentListener> listeners = new ArrayList<CommentListener>();

    protected abstract CurveModel getPrimaryCurve();

    @Override
    public Measure getTempAtTime(long time) {
        CurveModel beanCurve = this.getPrimaryCurve();
        // A null key from CollectionUtil.getProximateKey, called with 500, makes the result null.
        Long key = CollectionUtil.getProximateKey(beanCurve.getValues(), time, 500L);
        if (key != null) {
            return new Measure(beanCurve.getValue(key), beanCurve.getUnit());
        }
        return null;
    }

    /**
     * Scans from latest to earliest and returns the earliest time of the trailing run of values
     * above temp. Example: 0→100, 1000→150, 2000→200 with temp 160: 2000 is remembered, then 150
     * is at or below temp, so 2000 is returned. If no value is at or below temp, the latest time
     * is returned.
     */
    @Override
    public Long getTimeForTemp(double temp) {
        CurveModel beanCurve = this.getPrimaryCurve();
        if ((beanCurve == null) || (beanCurve.getValues().isEmpty())) {
            return null;
        }
        List<Long> keys = new ArrayList<Long>(beanCurve.getValues().keySet());
        Collections.reverse(keys);
        Long lastKey = keys.get(0);
        for (Long key : keys) {
            Double value = beanCurve.getValue(key);
            if (value.doubleValue() <= temp) {
                return lastKey;
            } else {
                lastKey = key;
            }
        }
        return keys.get(0);
    }

    /**
     * When temp is at or above the temperature at time, scans forward from time, inclusive, for
     * the first value at or above temp. Otherwise, and also when no temperature is found at time,
     * it scans earlier keys backward for the first value at or below temp. Returns null if nothing
     * matches.
     */
    @Override
    public Long getTimeForTemp(long time, double temp) {
        CurveModel beanCurve = this.getPrimaryCurve();
        if (beanCurve == null) {
            return null;
        }
        Measure currentTemp = this.getTempAtTime(time);
        List<Long> keys = new ArrayList<Long>();
        Comparator<Double> c;
        if ((currentTemp != null) && !(temp < currentTemp.getAmount())) {
            keys.addAll(beanCurve.getValues().tailMap(time).keySet());
            c = (t1, t2) -> t2.compareTo(t1);
        } else {
            keys.addAll(beanCurve.getValues().headMap(time).keySet());
            Collections.reverse(keys);
            c = (t1, t2) -> t1.compareTo(t2);
        }
        for (Long key : keys) {
            Double t = beanCurve.getValue(key);
            if (c.compare(t, temp) <= 0) {
                return key;
            }
        }
        return null;
    }

    @Override
    public Collection<RoastingComment> getComments() {
        return this._comments.values();
    }

    @Override
    public RoastingComment addComment(RoastingComment comment) {
        // A comment at a time already in use replaces the old one. Listeners see the old one
        // removed, then the new one added, and the old one is returned.
        RoastingComment replacedComment = this._comments.put(comment.getTime(), comment);
        if (replacedComment != null) {
            this.fireCommentRemoved(replacedComment);
        }
        this.fireCommentAdded(comment);
        return replacedComment;
    }

    @Override
    public void removeComment(RoastingComment comment) {
        // Removes by time and notifies listeners even when nothing was stored.
        this._comments.remove(comment.getTime());
        this.fireCommentRemoved(comment);
    }

    @Override
    public void addCommentListener(CommentListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeCommentListener(CommentListener listener) {
        this.listeners.remove(listener);
    }

    protected void fireCommentAdded(RoastingComment comment) {
        for (CommentListener listener : this.listeners) {
            listener.commentAdded(comment);
        }
    }

    @Override
    public void fireCommentUpdated(RoastingComment comment) {
        for (CommentListener listener : this.listeners) {
            listener.commentUpdated(comment);
        }
    }

    protected void fireCommentRemoved(RoastingComment comment) {
        for (CommentListener listener : this.listeners) {
            listener.commentRemoved(comment);
        }
    }
}
