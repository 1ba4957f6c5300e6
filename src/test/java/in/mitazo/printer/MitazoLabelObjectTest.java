/*
 * Unit tests of MitazoLabelObject's geometry: how GetBound and SetBound turn the two corner points
 * into a rectangle and back, how Near hit-tests each kind of object, how NearPoint numbers the
 * drag handles, and how DrawBound paints those handles. The shape helper builds objects from two
 * points, and the objectName it sets picks which shape rules apply.
 */
package in.mitazo.printer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class MitazoLabelObjectTest {

    /**
     * The name is set after construction because the constructor takes only the two points, and
     * Near, NearPoint and DrawBound branch on objectName.
     */
    static MitazoLabelObject shape(String name, int x1, int y1, int x2, int y2) {
        MitazoLabelObject o = new MitazoLabelObject(new Point(x1, y1), new Point(x2, y2));
        o.objectName = name;
        return o;
    }

    @Test
    void boundIsNormalisedAndSetBoundRebuildsThePoints() {
        // The points arrive as (50,40) then (10,20), yet the bound starts at 10,20 with width 40
        // and height 20, so GetBound orders the corners itself.
        assertEquals(new Rectangle(10, 20, 40, 20), shape("text", 50, 40, 10, 20).GetBound());
        MitazoLabelObject o = new MitazoLabelObject();
        o.SetBound(new Rectangle(10, 20, 30, 40));
        // The end point is the far corner, 10 + 30 and 20 + 40, which gives 40,60.
        assertEquals(new Point(40, 60), o.EndPoint);
        // Index 2 moves the end point; setting index 3 afterwards leaves EndPoint where index 2
        // put it.
        o.SetLinePoint(2, new Point(1, 2));
        o.SetLinePoint(3, new Point(9, 9));
        assertEquals(new Point(1, 2), o.EndPoint);
    }

    @Test
    void nearFollowsEachKindsShape() {
        MitazoLabelObject line = shape("line", 0, 0, 100, 0);
        // On a line from 0,0 to 100,0, a point 2 away counts as near and one 4 away does not, so
        // the tolerance lies between the two.
        assertTrue(line.Near(50, 2));
        assertFalse(line.Near(50, 4));
        assertFalse(line.Near(110, 0), "beyond the segment's end");

        MitazoLabelObject outline = shape("rectangle", 10, 10, 110, 60);
        assertTrue(outline.Near(12, 30));
        assertFalse(outline.Near(50, 30), "inside an unfilled rectangle");
        outline.fillRectangle = true;
        assertTrue(outline.Near(50, 30));

        MitazoLabelObject text = shape("text", 10, 10, 110, 60);
        // For a text box at 10,10, a point 4 dots outside the corner is near, but one 6 dots left
        // of the edge is not.
        assertTrue(text.Near(6, 6) && !text.Near(4, 30));

        assertFalse(new MitazoLabelObject().Near(0, 0), "no points yet");
        // A line whose ends coincide is only near points close to that one spot.
        assertFalse(shape("line", 5, 5, 5, 5).Near(20, 20));
    }

    @Test
    void nearPointNumbersTheHandles() {
        MitazoLabelObject line = shape("line", 0, 0, 100, 0);
        // Handle 1 is the start point and handle 2 the end; 0 means no handle is hit.
        assertEquals(1, line.NearPoint(2, 2));
        assertEquals(2, line.NearPoint(99, 1));
        assertEquals(0, line.NearPoint(50, 0));

        MitazoLabelObject image = shape("image", 10, 10, 50, 30);
        assertEquals(3, image.NearPoint(50, 30));
        assertEquals(0, image.NearPoint(30, 10), "images have corner handles only");

        MitazoLabelObject text = shape("text", 10, 10, 50, 30);
        // Text boxes have edge handles too: 5 is the top middle, 30,10 here, and 8 is the left
        // middle, 10,20.
        assertEquals(5, text.NearPoint(30, 10));
        assertEquals(8, text.NearPoint(10, 20));
        assertEquals(0, new MitazoLabelObject().NearPoint(0, 0));
    }

    @Test
    void drawBoundPaintsHandlesAndLeavesBlack() {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        MitazoLabelObject text = shape("text", 20, 20, 60, 60);
        text.DrawBound(g, text.GetBound());
        // Handle 5 sits at the top middle, 40,20, and its square reaches at least 2 dots above the
        // edge.
        assertEquals(Color.blue.getRGB(), image.getRGB(40, 18), "handle 5");
        assertEquals(Color.black, g.getColor());

        text.disallowdrag = true;
        text.DrawBound(g, text.GetBound());
        assertEquals(Color.gray.getRGB(), image.getRGB(60, 40), "handle 6 of a locked object");
        // The image starts all black, so zero colour bits at the centre show that only the outline
        // and handles were painted.
        assertEquals(0, image.getRGB(40, 40) & 0xFFFFFF);
    }
}
