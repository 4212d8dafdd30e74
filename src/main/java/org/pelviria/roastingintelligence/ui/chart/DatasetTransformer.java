/*
 * Contract for deriving one XY dataset from another.
 */
package org.pelviria.roastingintelligence.ui.chart;

import org.jfree.data.xy.XYDataset;

public interface DatasetTransformer
{
    XYDataset transform(final XYDataset dataset);
}
