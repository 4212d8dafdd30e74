/*
 * Marks a predicted span on an XY plot from three percentiles. It draws a translucent bar along
 * the bottom from the 10th to the 90th percentile, dashed ticks at both ends, a dashed full-height
 * line at the median, and a caption beside that line. Setters change the percentiles, which are
 * read on each draw. The draw method restores the paint, composite and stroke it changes; it
 * leaves the font as the caller set it.
 */
package org.pelviria.roastingintelligence.ui.chart;

import com.pelviria.util.text.DurationFormat;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;

public class FirstCrackAnnotation extends AbstractXYAnnotation
{
    private static final long serialVersionUID = -8622516300627228741L;
    private static final int HEIGHT = 10;
    /**
     * The dashes are 2 px thick, 10 px on and 5 px off. They are used for the median line and both
     * end ticks.
     */
    private static final Stroke STROKE_DASHED = new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 1, new float[] { 10, 5 }, 0);

    private final DurationFormat _durationFormat = DurationFormat.getDurationInstance(true);
    private long _percentile10, _percentile50, _percentile90;

    public FirstCrackAnnotation(final long percentile10, final long percentile50, final long percentile90)
    {
        _percentile10 = percentile10;
        _percentile50 = percentile50;
        _percentile90 = percentile90;
    }

    public double getPercentile10()
    {
        return _percentile10;
    }

    public void setPercentile10(final long percentile10)
    {
        _percentile10 = percentile10;
    }

    public double getPercentile50()
    {
        return _percentile50;
    }

    public void setPercentile50(final long percentile50)
    {
        _percentile50 = percentile50;
    }

    public double getPercentile90()
    {
        return _percentile90;
    }

    public void setPercentile90(final long percentile90)
    {
        _percentile90 = percentile90;
    }

    @Override
    public void draw(final Graphics2D g2d, final XYPlot plot, final Rectangle2D dataArea, final ValueAxis domainAxis, final ValueAxis rangeAxis,
                     final int rendererIndex, final PlotRenderingInfo info)
    {
        final Composite originalComposite = g2d.getComposite();
        final Paint originalPaint = g2d.getPaint();
        final Stroke originalStroke = g2d.getStroke();

        g2d.setPaint(Defaults.COLOR_DEVELOPMENT);

        final PlotOrientation orientation = plot.getOrientation();
        final RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), orientation);

        final double j2Dx1 = domainAxis.valueToJava2D(_percentile10, dataArea, domainEdge);
        final double j2Dx2 = domainAxis.valueToJava2D(_percentile50, dataArea, domainEdge);
        final double j2Dx3 = domainAxis.valueToJava2D(_percentile90, dataArea, domainEdge);
        // The band runs from the 10th to the 90th percentile pixel. The median only places the
        // line and the caption.
        final double areaWidth = j2Dx3 - j2Dx1;

        // The band is filled at 25% opacity, then opacity goes back to full for the lines and the
        // text.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
        g2d.fillRect((int) j2Dx1, (int) dataArea.getMaxY() - HEIGHT, (int) areaWidth, HEIGHT);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));

        g2d.setStroke(STROKE_DASHED);
        g2d.drawLine((int) j2Dx2, (int) dataArea.getMinY(), (int) j2Dx2, (int) dataArea.getMaxY());

        // The end ticks are HEIGHT pixels tall, matching the band, so they frame it at both ends.
        g2d.drawLine((int) j2Dx1, (int) dataArea.getMaxY(), (int) j2Dx1, (int) dataArea.getMaxY() - HEIGHT);
        g2d.drawLine((int) j2Dx3, (int) dataArea.getMaxY(), (int) j2Dx3, (int) dataArea.getMaxY() - HEIGHT);

        // The caption shows the median through the duration format, plus the larger distance from
        // the median to either outer percentile, divided by 1000 and suffixed with "s". For
        // 400000, 430000 and 470000 that is max(40000, 30000) / 1000 = 40, printed as ~40s. Long
        // division drops any remainder.
        final String text = String.format("%s%n%s (~%ds)", Messages.m_("First crack prediction"),
                                          _durationFormat.format(_percentile50),
                                          Math.max(Math.abs(_percentile50 - _percentile90), Math.abs(_percentile50 - _percentile10)) / 1000);
        final GlyphVector glyphVector = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), text);
        final double textHeight = glyphVector.getLogicalBounds().getHeight();

        g2d.setPaint(Color.BLACK);
        // The caption starts 5 px right of the median line and is raised above the band by its own
        // height plus two HEIGHT gaps.
        g2d.drawString(text, (float) (j2Dx2 + 5), (float) (dataArea.getMaxY() - HEIGHT - textHeight - HEIGHT));

        g2d.setStroke(originalStroke);
        g2d.setComposite(originalComposite);
        g2d.setPaint(originalPaint);
    }

    /**
     * Equality is identity, so a list lookup matches only this instance, even if another
     * annotation has the same percentiles.
     */
    @Override
    public boolean equals(final Object obj)
    {
        return this == obj;
    }

    /**
     * The inherited hash stays consistent with identity equality, because equal objects are the
     * same instance.
     */
    @Override
    public int hashCode()
    {
        return super.hashCode();
    }
}
