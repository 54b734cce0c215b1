/*
 * A single immutable drawing operation on the board: a type code, a colour, a size, two points,
 * and a font family and text for TEXT. draw renders it onto a Graphics2D. The shape types turn the
 * two points, given as any two opposite corners, into a top-left corner with width and height.
 * ERASER draws a line with the Clear composite and then restores the previous composite.
 */
package palio.modules.virtualtable;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.HashMap;

/**
 * przechowywuje elementy rysowania w wirtualnym stole
 * @palio.internal
 */
public class VirtualTablePart implements Serializable
{
    /**
     * Type codes 0 to 6; draw sets the colour and stroke for any other value but draws nothing.
     */
    public static final int LINE = 0;

    public static final int RECTANGLE = 1;

    public static final int FILLED_RECTANGLE = 2;

    public static final int CIRCLE = 3;

    public static final int FILLED_CIRCLE = 4;

    public static final int ERASER = 5;
    
    public static final int TEXT = 6;

    private final int type;

    private final Color color;

    private final int size;

    private final String text;

    private final String fontFamily;
    
    private final int x1, y1, x2, y2;

    public VirtualTablePart(final int type, final Color color, final int size,
            final int x1, final int y1, final int x2, final int y2)
    {
        this(type, color, size, x1, y1, x2, y2, null, null);
    }
    
    public VirtualTablePart(final int type, final Color color, final int size,
            final int x1, final int y1, final int x2, final int y2,
            final String fontFamily, final String text)
    {
        this.type = type;
        this.color = color;
        this.size = size;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        // These checks run only when the JVM has assertions enabled.
        if (type == TEXT) {
            assert(text != null);
            assert(fontFamily != null);
        }
        this.fontFamily = fontFamily;
        this.text = text;
    }

    /*
     * Obrysy wg grubosci linii, bez synchronizacji
     */
    private static HashMap<Integer, BasicStroke> strokeCache;

    public void draw(final Graphics2D g)
    {
        g.setColor(color);

        // One stroke per width is kept in a static map shared by all parts and created on the
        // first draw.
        if (strokeCache == null) strokeCache = new HashMap<Integer, BasicStroke>(
                11);
        Integer sizeInt = new Integer(size);
        BasicStroke stroke = strokeCache.get(sizeInt);
        if (stroke == null)
        {
            stroke = new BasicStroke(size);
            strokeCache.put(sizeInt, stroke);
        }
        g.setStroke(stroke);
        Composite c = null;

        // The current composite is saved so it can be restored after the erasing line.
        if (type == ERASER)
        {
            c = g.getComposite();
            g.setComposite(AlphaComposite.Clear);
        }

        if (type == LINE || type == ERASER)
        {

            g.drawLine(x1, y1, x2, y2);
        }
        else if (type == RECTANGLE)
        {
            // The corners are normalised: with x1=50, x2=10, y1=5 and y2=30, the rectangle starts
            // at (10,5) with width 40 and height 25.
            g.drawRect(x1 < x2 ? x1 : x2, y1 < y2 ? y1 : y2,
                    x1 < x2 ? x2 - x1 : x1 - x2, y1 < y2 ? y2 - y1 : y1 - y2);
        }
        else if (type == FILLED_RECTANGLE)
        {
            g.fillRect(x1 < x2 ? x1 : x2, y1 < y2 ? y1 : y2,
                    x1 < x2 ? x2 - x1 : x1 - x2, y1 < y2 ? y2 - y1 : y1 - y2);
        }
        else if (type == CIRCLE)
        {
            // A full 0 to 360 degree arc in the normalised bounding box draws an ellipse.
            g
                    .drawArc(x1 < x2 ? x1 : x2, y1 < y2 ? y1 : y2,
                            x1 < x2 ? x2 - x1 : x1 - x2,
                            y1 < y2 ? y2 - y1 : y1 - y2, 0, 360);
        }
        else if (type == FILLED_CIRCLE)
        {
            g
                    .fillArc(x1 < x2 ? x1 : x2, y1 < y2 ? y1 : y2,
                            x1 < x2 ? x2 - x1 : x1 - x2,
                            y1 < y2 ? y2 - y1 : y1 - y2, 0, 360);
        }
        else if (type == TEXT)
        {
        	// For text, size is used as the font's point size rather than a stroke width, and (x1,
        	// y1) is where the text's baseline starts.
        	if (fontFamily != null) g.setFont(new Font(fontFamily, Font.PLAIN, size));
        	if (text != null) g.drawString(text, x1, y1);
        }
        // Only the composite is restored; the colour, stroke and font set here stay on the
        // Graphics2D.
        if (type == ERASER) g.setComposite(c);
    }

}
