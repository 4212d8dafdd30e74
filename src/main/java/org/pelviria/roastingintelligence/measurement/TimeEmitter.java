/*
 * Supplies a current time and an interval, both as long values.
 */
package org.pelviria.roastingintelligence.measurement;

public interface TimeEmitter
{
    public long getTime();

    public long getInterval();
}
