package app.gerber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.draw.DrawCommand;
import app.draw.FillModeCommand;
import app.draw.StrokeModeCommand;
import app.draw.StrokeWidthCommand;
import app.geom.GerberParser;
import app.geom.ParseResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class GerberParserTest {

    /** Format 3.4 in mm: a circle, a rectangle and a macro aperture, draws, an arc, a flash, a region. */
    static final String BOARD = String.join("\n",
            "G04 test board*",
            "%FSLAX34Y34*%",
            "%MOMM*%",
            "%ADD10C,0.5*%",
            "%ADD11R,2.0X1.0*%",
            "%AMBOX*",
            "$3=$1x2*",
            "21,1,$3,$2,0,0,0*%",
            "%ADD12BOX,1.0X0.5*%",
            "D10*",
            "X0Y0D02*",
            "X100000Y0D01*",
            "X100000Y50000D01*",
            "G75*",
            "G03X0Y50000I-50000J0D01*",
            "G01*",
            "D11*",
            "X200000Y100000D03*",
            "G36*",
            "X300000Y0D02*",
            "X400000Y0D01*",
            "X400000Y100000D01*",
            "X300000Y0D01*",
            "G37*",
            "D12*",
            "X-50000Y-20000D03*",
            "M02*", "");

    static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parsesBoardIntoShapesAndBounds() throws IOException {
        ParseResult result = GerberParser.buildParseResult(GerberParser.parseCommands(stream(BOARD)));

        assertEquals(-5f, result.bounds.minX, 1e-6);
        assertEquals(-2f, result.bounds.minY, 1e-6);
        assertEquals(40f, result.bounds.maxX, 1e-6);
        assertEquals(10f, result.bounds.maxY, 1e-6);

        // Paint setup left out, the shapes come in file order: two lines, the arc, the flashed
        // rectangle, the region, then the macro flash drawn about its own origin.
        List<String> shapes = new ArrayList<>();
        for (Object o : result.commands) {
            if (!(o instanceof StrokeWidthCommand || o instanceof StrokeModeCommand || o instanceof FillModeCommand)) {
                shapes.add(o.getClass().getSimpleName());
            }
        }
        assertEquals(List.of("LineCommand", "LineCommand", "CubicCurveCommand", "PathCommand", "PathCommand",
                "TranslateCommand", "SaveCommand", "PathCommand", "RestoreCommand", "TranslateCommand"), shapes);

        // Drawn at 10 px/mm with y up: the filled shapes cover their areas and nothing else.
        Bitmap bitmap = Bitmap.createBitmap(500, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        canvas.translate(60, 150);
        canvas.scale(10, -10);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        PaintState state = new PaintState(paint);
        for (Object o : result.commands) {
            ((DrawCommand) o).draw(canvas, state);
        }
        assertEquals(Color.RED, bitmap.getPixel(60 + 200, 150 - 100));   // rectangle flash at (20,10)
        assertEquals(Color.RED, bitmap.getPixel(60 + 205, 150 - 102));   // its 2 x 1 extent
        assertEquals(Color.RED, bitmap.getPixel(60 + 380, 150 - 20));    // inside the region
        assertEquals(Color.BLACK, bitmap.getPixel(60 + 320, 150 - 80));  // outside its triangle
        assertEquals(Color.RED, bitmap.getPixel(60 - 59, 150 + 20));     // macro box, 2 x 0.5 at (-5,-2)
        assertEquals(Color.BLACK, bitmap.getPixel(60 - 50, 150 + 24));   // above/below its 0.5 height
        assertEquals(Color.RED, bitmap.getPixel(60 + 50, 150));          // first line along y = 0
        assertEquals(Color.RED, bitmap.getPixel(60 + 85, 150 - 85));     // the arc about (5,5) at 45 degrees
        assertEquals(Color.BLACK, bitmap.getPixel(60 + 15, 150 - 15));   // it sweeps the upper half only
        assertEquals(Color.BLACK, bitmap.getPixel(60 + 50, 150 - 50));   // the arc's centre stays empty
    }

    @Test
    public void macroExpressionsKeepPrecedenceAndParentheses() throws IOException {
        // Width $1x(1+1) = 4 and height 3-1x2+1 = 2 about the origin, drawn at 10 px/mm
        ParseResult result = GerberParser.buildParseResult(GerberParser.parseCommands(stream(String.join("\n",
                "%FSLAX34Y34*%", "%MOMM*%", "%AMT*", "21,1,$1x(1+1),3-1x2+1,0,0,0*%", "%ADD10T,2*%",
                "D10*", "X0Y0D03*", "M02*", ""))));
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        canvas.translate(30, 20);
        canvas.scale(10, -10);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        PaintState state = new PaintState(paint);
        for (Object o : result.commands) {
            ((DrawCommand) o).draw(canvas, state);
        }
        assertEquals(Color.RED, bitmap.getPixel(30 + 18, 20 - 8));     // inside its 4 x 2 extent
        assertEquals(Color.BLACK, bitmap.getPixel(30 + 22, 20));       // right of it
        assertEquals(Color.BLACK, bitmap.getPixel(30, 20 - 12));       // above it
    }

    @Test
    public void rejectsMalformedLines() throws IOException {
        IOException badNumber = assertThrows(IOException.class,
                () -> GerberParser.parseCommands(stream("%FSLAX34Y34*%\n%ADD10C,0.5XZ*%\n")));
        assertTrue(badNumber.getMessage(), badNumber.getMessage().contains("\"Z\""));
        // An unknown parameter or G code stops the parse as well.
        assertThrows(IOException.class, () -> GerberParser.parseCommands(stream("%QQ1*%\n")));
        assertThrows(IOException.class, () -> GerberParser.parseCommands(stream("G99*\n")));
        // A well-formed file of the same kind parses.
        assertNotEquals(0, GerberParser.parseCommands(stream("%FSLAX34Y34*%\n%ADD10C,0.5X0.2*%\n")).size());
    }
}
