/*
 * Draws a colored bar along the bottom of an XY plot between two domain values, with an optional
 * label from the tooltip text centred above it. The draw method changes the composite, font and
 * paint of the shared Graphics2D and restores them at the end, so later annotations and renderers
 * are unaffected.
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

public class AreaAnnotation extends AbstractXYAnnotation
{
    private static final long serialVersionUID = 4518650309181602483L;

    /**
     * This is the bar height in pixels. The label baseline sits one more HEIGHT above the bar,
     * which is 20 px above the bottom of the data area.
     */
    private static final int HEIGHT = 10;

    private final double _x1, _x2;
    private final Color _color;
    private final Font _font;

    public AreaAnnotation(final double x1, final double  x2, final Font font, final Color color)
    {
        _x1 = x1;
        _x2 = x2;
        _font = font;
        _color = color;
    }

    public double getX1()
    {
        return _x1;
    }

    public double getX2()
    {
        return _x2;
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
        final Font originalFont = g2d.getFont();
        final Paint originalPaint = g2d.getPaint();

        final AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);
        g2d.setComposite(composite);
        if (_font != null)
            g2d.setFont(_font);
        g2d.setPaint(_color);

        final PlotOrientation orientation = plot.getOrientation();
        final RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), orientation);

        // Domain values become pixel x positions on the edge the domain axis resolves to, so the
        // bar follows zooming and axis placement.
        final double j2Dx1 = domainAxis.valueToJava2D(_x1, dataArea, domainEdge);
        final double j2Dx2 = domainAxis.valueToJava2D(_x2, dataArea, domainEdge);
        final double areaWidth = j2Dx2 - j2Dx1;

        // The bar hugs the bottom edge, so with maxY 400 it spans y 390 to 400. Coordinates are
        // truncated to int.
        g2d.fillRect((int) j2Dx1, (int) dataArea.getMaxY() - HEIGHT, (int) areaWidth, HEIGHT);

        if (getToolTipText() != null)
        {
            final GlyphVector glyphVector = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), getToolTipText());
            final double textWidth = glyphVector.getVisualBounds().getWidth();
            // This centres the text on the bar. For a bar at 100 px that is 60 px wide, with text
            // 40 px wide, textX = 100 + 30 - 20 = 110.
            final float textX = (float) (j2Dx1 + (areaWidth / 2) - (textWidth / 2));
            final float textY = (float) (dataArea.getMaxY() - HEIGHT - HEIGHT);

            // Logical bounds are measured from the baseline, so their negative y raises the box to
            // the top of the glyphs. The box has 3 px of padding on each side and is filled with
            // the annotation color, which is still the current paint.
            final Rectangle2D textBounds = glyphVector.getLogicalBounds();
            g2d.fillRect((int) (textX + textBounds.getX() - 3), (int) (textY + textBounds.getY() - 3),
                         (int) textBounds.getWidth() + 6, (int) textBounds.getHeight() + 6);
            g2d.setColor(Color.BLACK);
            g2d.drawString(getToolTipText(), textX, textY);
        }

        g2d.setComposite(originalComposite);
        g2d.setFont(originalFont);
        g2d.setPaint(originalPaint);
    }
}
