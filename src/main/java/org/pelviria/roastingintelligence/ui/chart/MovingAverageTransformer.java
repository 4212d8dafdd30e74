/*
 * Wraps JFreeChart's MovingAverage as a DatasetTransformer, averaging each series of the given
 * dataset over a fixed period.
 */
package org.pelviria.roastingintelligence.ui.chart;

import org.jfree.data.time.MovingAverage;
import org.jfree.data.xy.XYDataset;

/**
 * Computes a moving average from a dataset.
 */
@Deprecated
public class MovingAverageTransformer implements DatasetTransformer
{
    private final String _name;
    private final int _period;

    public MovingAverageTransformer(final String name, final int period)
    {
        _name = name;
        _period = period;
    }

    @Override
    public XYDataset transform(final XYDataset dataset)
    {
        // The name is passed as the suffix for the new series keys. A skip of 0 averages from the
        // first item on.
        final XYDataset movingAverageSeries = MovingAverage.createMovingAverage(dataset, _name, _period, 0L);

        return movingAverageSeries;
    }
}
