/*
 * Builds the Sallen-Key schematic layout and links two named values into it. It checks that a
 * component and a text label show those values, while a label with no matching entry keeps null
 * text. It then draws every element onto a bitmap sized from the merged bounds of the layout.
 * Finally it checks that a pixel on the input wire is painted and a corner pixel is not. Native
 * graphics mode is needed so the bitmap holds real rendered pixels.
 */
package schematic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import calc2.CircuitComponent;
import calc2.ComponentValue;
import filter.SallenKeyFilter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchematicTest {

	@Test
	public void sallenKeyLayoutDrawsAndTakesValuesByName() {
		final ArrayList layout = SallenKeyFilter.buildSchematic();

		final ArrayList entries = new ArrayList();
		final ComponentValue r1 = new ComponentValue(null, "R1", 1, null, null);
		r1.primaryValue = 4.42E6;
		entries.add(r1);
		final ComponentValue g = new ComponentValue(null, "G", 1, null, null);
		g.primaryValue = 1000;
		entries.add(g);
		// Entries are matched to layout elements by name: R1 goes to a component and G to a text
		// label, while Q has no entry, so its label must stay null.
		CircuitComponent.linkValues(layout, entries);

		String r1Value = null, gText = null, qText = "unset";
		for (Object o : layout) {
			if (o instanceof Component && "R1".equals(((Component) o).getLabel()))
				r1Value = ((Component) o).shownValue();
			if (o instanceof TextLabel && "G".equals(((TextLabel) o).name))
				gText = ((TextLabel) o).getText();
			if (o instanceof TextLabel && "Q".equals(((TextLabel) o).name))
				qText = ((TextLabel) o).getText();
		}
		assertTrue(r1Value, r1Value != null && r1Value.startsWith("4.42"));
		assertTrue(gText, gText != null && gText.startsWith("1"));
		assertNull("a slot with no computed value stays empty", qText);

		final Bound b = new Bound();
		for (Object o : layout)
			((SchematicElement) o).expandBounds(b);
		final float margin = 10;
		// The bitmap is the bounds of all elements plus a 10-pixel margin on each side, so every
		// element fits at scale 1.
		final Bitmap bitmap = Bitmap.createBitmap((int) (b.maxX - b.minX + 2 * margin), (int) (b.maxY - b.minY + 2 * margin), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		// Schematic y grows upward, so screen y is ofy minus y: the top edge maxY lands at the
		// margin, and the wire at y 150 lands at ofy − 150.
		final float ofx = margin - b.minX, ofy = margin + b.maxY;
		for (Object o : layout)
			((SchematicElement) o).draw(canvas, ofx, ofy, 1);
		// the input wire runs from (0, 150) to (50, 150), y up
		assertNotEquals(0, bitmap.getPixel((int) (ofx + 25), (int) (ofy - 150)));
		// Pixel (1, 1) lies inside the empty margin, so a fresh ARGB_8888 bitmap still reads 0
		// there.
		assertEquals(0, bitmap.getPixel(1, 1));
	}
}
