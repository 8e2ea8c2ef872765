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
		final Bitmap bitmap = Bitmap.createBitmap((int) (b.maxX - b.minX + 2 * margin), (int) (b.maxY - b.minY + 2 * margin), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final float ofx = margin - b.minX, ofy = margin + b.maxY;
		for (Object o : layout)
			((SchematicElement) o).draw(canvas, ofx, ofy, 1);
		// the input wire runs from (0, 150) to (50, 150), y up
		assertNotEquals(0, bitmap.getPixel((int) (ofx + 25), (int) (ofy - 150)));
		assertEquals(0, bitmap.getPixel(1, 1));
	}

	@Test
	public void placedRotatedAndMirroredSymbolBounds() {
		final Component r = new Component(100, 50, SchematicElement.RESISTOR, "R1", 0, 20, 0, -35);
		Bound b = r.symbolBounds();
		assertEquals(75, b.minX, 1e-3);
		assertEquals(125, b.maxX, 1e-3);
		assertEquals(43, b.minY, 1e-3);
		assertEquals(57, b.maxY, 1e-3);

		// a quarter turn about its own place stands it upright
		r.rotate(100, 50);
		b = r.symbolBounds();
		assertEquals(93, b.minX, 1e-3);
		assertEquals(107, b.maxX, 1e-3);
		assertEquals(25, b.minY, 1e-3);
		assertEquals(75, b.maxY, 1e-3);

		// a ground whose bars point left lies left of its place; mirrored about that place, right
		final Component g = new Component(100, 0, SchematicElement.GROUND_LEFT);
		b = g.symbolBounds();
		assertEquals(78, b.minX, 1e-3);
		assertEquals(100, b.maxX, 1e-3);
		g.mirrorX(100);
		b = g.symbolBounds();
		assertEquals(100, b.minX, 1e-3);
		assertEquals(122, b.maxX, 1e-3);

		// placing, turning and mirroring leave the shared template where it was
		final Bound t = new Bound();
		for (SchematicElement e : SchematicElement.RESISTOR)
			e.expandBounds(t);
		assertEquals(-25, t.minX, 1e-3);
		assertEquals(25, t.maxX, 1e-3);
	}

	@Test
	public void darkThemeSetsLightLinesAndRebuildsTemplates() {
		final SchematicElement[] light = SchematicElement.GROUND;
		SchematicElement.applyTheme("MaterialDark");
		try {
			assertEquals(0xFFE0E0E0, SchematicElement.WIRE);
			assertTrue(light != SchematicElement.GROUND);
			assertEquals(0xFFE0E0E0, ((Polyline) SchematicElement.GROUND[0]).color);
		} finally {
			SchematicElement.applyTheme("MaterialLight");
		}
		assertEquals(0xFF202020, SchematicElement.WIRE);
	}
}
