/*
 * Shades the full height of an XY plot between two domain values in a given color and marks the
 * start value with a vertical line. Both values can be changed through the setters. The draw
 * method restores the paint and composite it changes on the shared Graphics2D.
 */
package org.pelviria.roastingintelligence.ui.chart;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;

public class PredictionAnnotation extends AbstractXYAnnotation
{
    private static final long serialVersionUID = -8622516300627228740L;

    private double _x1, _x2;
    private final Color _color;

    public PredictionAnnotation(final double x1, final double  x2, final Color color)
    {
        _x1 = x1;
        _x2 = x2;
        _color = color;
    }

    public double getX1()
    {
        return _x1;
    }

    public void setX1(final double x1)
    {
        _x1 = x1;
    }

    public double getX2()
    {
        return _x2;
    }

    public void setX2(final double x2)
    {
        _x2 = x2;
    }

    public Color getColor()
    {
        return _color;
    }

    @Override
    public void draw(final Graphics2D g2d, final XYPlot plot, final Rectangle2D dataArea, final ValueAxis domainAxis, final ValueAxis rangeAxis,
                     final int rendererIndex, final PlotRenderingInfo info)
    {
        final Composite originalComposite = g2d.getComposite();
        final Paint originalPaint = g2d.getPaint();
        g2d.setPaint(_color);

        final PlotOrientation orientation = plot.getOrientation();
        final RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), orientation);

        // Both values become pixel positions on the resolved domain axis edge, so the band follows
        // zooming.
        final double j2Dx1 = domainAxis.valueToJava2D(_x1, dataArea, domainEdge);
        final double j2Dx2 = domainAxis.valueToJava2D(_x2, dataArea, domainEdge);
        final double areaWidth = j2Dx2 - j2Dx1;

        // The band is filled at 10% opacity so curves stay visible. Then the line at x1 is drawn
        // at 50% opacity in the same color with the current stroke.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));
        g2d.fillRect((int) j2Dx1, (int) dataArea.getMinY(), (int) areaWidth, (int) dataArea.getHeight());
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        g2d.drawLine((int) j2Dx1, (int) dataArea.getMinY(), (int) j2Dx1, (int) dataArea.getMaxY());

        g2d.setComposite(originalComposite);
        g2d.setPaint(originalPaint);
    }

    /**
     * Equality is identity, so a list holding several predictions with equal bounds still tells
     * them apart. The inherited hash stays consistent, because equal objects are the same
     * instance.
     */
    @Override
    public boolean equals(final Object obj)
    {
        return this == obj;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }
}
