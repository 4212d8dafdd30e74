/*
 * Shades the full height of an XY plot between two domain values with a faint grey wash. When
 * tooltip text is set, it also writes that text as an opaque boxed label near the bottom-left of
 * the region. The bounds can be moved through the setters between draws. The draw method restores
 * the composite, paint and font it changes on the shared Graphics2D.
 */
package org.pelviria.roastingintelligence.ui.chart;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;

public class BetweenBatchAnnotation extends AbstractXYAnnotation
{
    private static final long serialVersionUID = -733113061493291960L;
    /**
     * This grey fills the region itself at 10% opacity, so plotted curves stay visible through it.
     */
    private static final Color COLOR_BACKGROUND = new Color(196, 196, 196);
    private static final Color COLOR_TEXT_BACKGROUND = new Color(226, 231, 233);

    private double _x1, _x2;
    private final Font _font;

    public BetweenBatchAnnotation(final double x1, final double  x2, final Font font)
    {
        _x1 = x1;
        _x2 = x2;
        _font = font;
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

    @Override
    public void draw(final Graphics2D g2d, final XYPlot plot, final Rectangle2D dataArea, final ValueAxis domainAxis, final ValueAxis rangeAxis,
                     final int rendererIndex, final PlotRenderingInfo info)
    {
        final Composite originalComposite = g2d.getComposite();
        final Paint originalPaint = g2d.getPaint();
        final Font originalFont = g2d.getFont();

        if (_font != null)
            g2d.setFont(_font);
        g2d.setPaint(COLOR_BACKGROUND);

        final PlotOrientation orientation = plot.getOrientation();
        final RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), orientation);

        // Both bounds are mapped to pixels on the resolved domain axis edge, so the region follows
        // zooming and a moved domain axis.
        final double j2Dx1 = domainAxis.valueToJava2D(_x1, dataArea, domainEdge);
        final double j2Dx2 = domainAxis.valueToJava2D(_x2, dataArea, domainEdge);
        final double areaWidth = j2Dx2 - j2Dx1;

        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));
        g2d.fillRect((int) j2Dx1, (int) dataArea.getMinY(), (int) areaWidth, (int) dataArea.getHeight());

        if (getToolTipText() != null)
        {
            final GlyphVector glyphVector = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), getToolTipText());
            // The label starts 20 px right of the region's left edge, with its baseline 20 px
            // above the bottom of the data area, whatever the region's width.
            final float textX = (float) (j2Dx1 + 20);
            final float textY = (float) (dataArea.getMaxY() - 20);
            g2d.setColor(COLOR_TEXT_BACKGROUND);
            // Opacity goes back to full for the label, so its light box hides what lies beneath.
            // The box uses the logical bounds plus 3 px of padding on every side.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
            final Rectangle2D textBounds = glyphVector.getLogicalBounds();
            g2d.fillRect((int) (textX + textBounds.getX() - 3), (int) (textY + textBounds.getY() - 3),
                         (int) textBounds.getWidth() + 6, (int) textBounds.getHeight() + 6);
            g2d.setColor(Color.BLACK);
            g2d.drawString(getToolTipText(), textX, textY);
        }

        g2d.setComposite(originalComposite);
        g2d.setPaint(originalPaint);
        g2d.setFont(originalFont);
    }
}
