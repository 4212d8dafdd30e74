/*
 * Draws a block of text lines near a corner of the plot's data area over a translucent white box,
 * and sets the first line as the tooltip. The draw method works on a copy of the Graphics2D, so
 * the composite, paint, font and stroke it sets never reach the caller's graphics. The setters
 * change the look and placement used by the next draw.
 */
package org.pelviria.roastingintelligence.ui.chart;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

public class MultiLineInfo extends AbstractXYAnnotation
{
    private static final long serialVersionUID = -764739026297438678L;

    private final String[] _lines;

    private Stroke _stroke = new BasicStroke(2);
    private Paint _paint = Color.GRAY;
    private Font _font = CurveChart.FONT_MEDIUM;
    private int _position = SwingConstants.SOUTH_EAST;

    public MultiLineInfo(final String... lines)
    {
        _lines = lines;
        // At least one line is needed; an empty argument list makes lines[0] throw.
        setToolTipText(lines[0]);
    }

    public void setStroke(final Stroke stroke)
    {
        _stroke = stroke;
    }

    public void setPaint(final Paint paint)
    {
        _paint = paint;
    }

    public void setFont(final Font font)
    {
        _font = font;
    }

    public void setPosition(final int position)
    {
        _position = position;
    }

    @Override
    public void draw(final Graphics2D g, final XYPlot plot, final Rectangle2D dataArea, final ValueAxis domainAxis, final ValueAxis rangeAxis,
                     final int rendererIndex, final PlotRenderingInfo info)
    {
        final AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);
        final Graphics2D g2d = (Graphics2D) g.create();
        g2d.setComposite(composite);
        g2d.setStroke(_stroke);
        g2d.setPaint(_paint);
        g2d.setFont(_font);
        double maxWidth = 0;

        for (final String line : _lines)
        {
            final GlyphVector glyphVector = g2d.getFont().createGlyphVector(g2d.getFontRenderContext(), line);
            // The width of the widest line sizes the box and, for right placement, fixes its left
            // edge.
            maxWidth = Math.max(maxWidth, glyphVector.getVisualBounds().getWidth());
        }

        // Line spacing is the font size plus 2 px, so a 12-point font gives 14 px.
        final double lineHeight = g2d.getFont().getSize2D() + 2;

        float x;
        // Only LEFT puts the text 10 px from the left edge. Any other value, including the
        // default, right-aligns it 10 px from the right edge. The last line's baseline sits 50 px
        // above the bottom.
        if (_position == SwingConstants.LEFT)
            x = (float) dataArea.getMinX() + 10;
        else
            x = (float) (dataArea.getMaxX() - maxWidth - 10);
        float y = (float) (dataArea.getMaxY() - 50);

        final AlphaComposite transparentComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.66f);
        g2d.setComposite(transparentComposite);
        g2d.setPaint(Color.WHITE);
        // With three lines of 14 px the box is 62 px tall and runs from y - 52 to y + 10, which
        // pads the text by 10 px.
        final int height = (int) (_lines.length * lineHeight + 20);
        g2d.fillRect((int) (x - 10f), (int) (y - height + 10), (int) (maxWidth + 20), height);

        g2d.setComposite(composite);
        g2d.setPaint(_paint);

        // We draw bottom up
        for (int i = _lines.length - 1; i >= 0; i--)
        {
            g2d.drawString(_lines[i], x, y);
            y -= lineHeight;
        }
    }
}
