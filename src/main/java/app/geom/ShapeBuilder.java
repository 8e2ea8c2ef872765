/*
 * Collects the draw commands and drawing bounds that applied Gerber commands produce, acting as
 * the object each command calls into. Shapes and flashes follow a fixed pattern: a new Path is
 * started, paint style commands are queued, geometry is added, the closed path is queued as a
 * PathCommand, and commands restoring the aperture's stroke width and stroke style follow. Regions
 * instead keep one Path open between setRegionState(REGION_STATEMENT) and
 * setRegionState(NOT_REGION) while moveTo, lineTo and addArc extend it. The graphics state reports
 * aperture sizes back through onSizeChanged, and the parser reads the command list and bounds once
 * every command has been applied.
 */
package app.geom;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

import app.draw.CubicCurveCommand;
import app.draw.FillModeCommand;
import app.draw.LineCommand;
import app.draw.PathCommand;
import app.draw.RestoreCommand;
import app.draw.RotateCommand;
import app.draw.SaveCommand;
import app.draw.StrokeModeCommand;
import app.draw.StrokeWidthCommand;
import app.draw.TranslateCommand;
import calc3.ApertureFactory;
import calc3.CircleAperture;
import calc3.ObroundAperture;
import calc3.PolygonAperture;
import calc3.RectangleAperture;
import calc3.Shape;
import schematic.Bound;

public final class ShapeBuilder implements GraphicsState.SizeListener {

    /**
     * Draw commands in replay order; getCommands returns this list itself, so the parser's unit
     * scaling is inserted into it.
     */
    private final ArrayList commands = new ArrayList();

    private final GraphicsState graphicsState =
            new GraphicsState(this);
    /**
     * Starts inverted so the first value on each axis sets both its minimum and its maximum.
     */
    private final Bound bounds =
            new Bound(
                    Float.MAX_VALUE, Float.MAX_VALUE,
                    -Float.MAX_VALUE, -Float.MAX_VALUE);

    /**
     * Aperture factories by name, seeded with the C, O, P and R standard shapes; addMacro with an
     * existing name replaces the entry.
     */
    private final HashMap macros =
            new HashMap() {{
                put("C", new CircleAperture());
                put("O", new ObroundAperture());
                put("P", new PolygonAperture());
                put("R", new RectangleAperture());
            }};

    /**
     * Defined apertures by id; getAperture returns null for an id never added.
     */
    private final HashMap apertures =
            new HashMap();

    /**
     * Stays NON_INITIALIZED until the first region change; setting NON_INITIALIZED again only
     * stores it.
     */
    private RegionState regionState = RegionState.NON_INITIALIZED;
    /**
     * Size of the last standard aperture set, used to restore the stroke width after each fill.
     */
    private double apertureSize = 0.0;

    /**
     * Null except while a shape, flash or region is being built; moveTo, lineTo, addArc and
     * closePath need it non-null.
     */
    private Path path = null;

    ShapeBuilder() {
    }

    /**
     * Returns null for a name neither seeded nor added.
     */
    public ApertureFactory getMacro(String name) {

        return (ApertureFactory) macros.get(name);
    }

    private void startRegion() {

        beginRegionContour();
    }

    private void endRegion() {

        closePathAndAdd();

        addStrokeResetCommands();
    }

    public void translateToOriginPoint() {

        translateToOrigin();
    }

    public void closePath() {

        path.close();
    }

    /**
     * REGION_STATEMENT opens a new winding path at the current point, replacing any open one
     * without queuing it; NOT_REGION closes and queues the open path, so a region must have been
     * started first.
     */
    public void setRegionState(RegionState state) {

        switch (state) {

            case REGION_STATEMENT:
                startRegion();
                break;

            case NOT_REGION:
                endRegion();
                break;
        }

        regionState = state;
    }

    public RegionState getRegionState() {

        return regionState;
    }

    public void addCurrentPointTranslate() {

        addTranslateFromOrigin();
    }

    public void setUnit(Unit unit) {

        graphicsState.unit = unit;
    }

    public GraphicsState getState() {

        return graphicsState;
    }

    ArrayList getCommands() {

        return commands;
    }

    Bound getBounds() {

        return bounds;
    }

    /**
     * Records the size and queues a width command right away so later strokes use it.
     */
    @Override
    public void onSizeChanged(double size) {

        apertureSize = size;

        commands.add(
                new StrokeWidthCommand((float) size));
    }

    /**
     * Each axis is widened on its own; e.g. after X values 5 then 2, minX is 2 and maxX stays 5.
     */
    public void updateBounds(Axis axis, float value) {

        switch (axis) {

            case X:

                if (value < bounds.minX)
                    bounds.minX = value;

                if (value > bounds.maxX)
                    bounds.maxX = value;

                break;

            case Y:

                if (value < bounds.minY)
                    bounds.minY = value;

                if (value > bounds.maxY)
                    bounds.maxY = value;

                break;
        }
    }

    public void addMacro(String name, ApertureFactory factory) {

        macros.put(name, factory);
    }

    public void addAperture(String id, Shape shape) {

        apertures.put(id, shape);
    }

    public Shape getAperture(String id) {

        return (Shape) apertures.get(id);
    }

    /**
     * Queues width 0, fill style and the exposure color (black when exposure is false), then a
     * save, an optional rotation, the closed path, a restore and the aperture stroke settings with
     * color back on.
     */
    public void addCircle(double x, double y, double diameter,
                          boolean exposure, double rotation) {

        beginShapeWithRotation(exposure, rotation);

        path.addCircle(
                (float) x,
                (float) y,
                (float) diameter,
                Path.Direction.CW);

        closePathAndAdd();

        finishShape();
    }

    public void addRectangle(double x1, double y1, double x2, double y2,
                             boolean exposure, double rotation) {

        beginShapeWithRotation(exposure, rotation);

        // The second y goes in the top slot and the first y in the bottom slot of the rectangle.
        path.addRect(
                (float) x1,
                (float) y2,
                (float) x2,
                (float) y1,
                Path.Direction.CW);

        closePathAndAdd();

        finishShape();
    }

    public void addPolyline(Point[] points,
                            boolean exposure, double rotation) {

        beginShapeWithRotation(exposure, rotation);

        // The first point both starts the path and is added again as the first line target; an
        // empty array throws.
        path.moveTo(
                (float) points[0].x,
                (float) points[0].y);

        for (Point point : points) {

            path.lineTo(
                    (float) point.x,
                    (float) point.y);
        }

        closePathAndAdd();

        finishShape();
    }

    public void moveTo(double x, double y) {

        path.moveTo((float) x, (float) y);
    }

    public void lineTo(double x, double y) {

        path.lineTo((float) x, (float) y);
    }

    /**
     * Extends the open path with an arc on the oval given by the bounds, with the caller's bottom
     * in the oval's top slot and top in its bottom slot; since forceMoveTo is false, a line joins
     * the path's last point to the arc start.
     */
    public void addArc(double left, double top,
                       double right, double bottom,
                       double startAngle,
                       double sweepAngle) {

        // The float overload of arcTo exists only from API 21; older versions need the RectF form,
        // which builds the same oval.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            path.arcTo(
                    (float) left,
                    (float) bottom,
                    (float) right,
                    (float) top,
                    (float) startAngle,
                    (float) sweepAngle,
                    false);

        } else {

            RectF oval =
                    new RectF(
                            (float) left,
                            (float) bottom,
                            (float) right,
                            (float) top);

            path.arcTo(
                    oval,
                    (float) startAngle,
                    (float) sweepAngle,
                    false);
        }
    }

    /**
     * Queues a separate command instead of extending the open path, using the same swapped top and
     * bottom order as addArc.
     */
    public void addCubicCurve(double left, double top,
                              double right, double bottom,
                              double startAngle,
                              double sweepAngle) {

        commands.add(
                CubicCurveCommand.createCubicCurve(
                        (float) left,
                        (float) bottom,
                        (float) right,
                        (float) top,
                        (float) startAngle,
                        (float) sweepAngle));
    }

    /**
     * Queued directly, so the line is drawn with whatever width, style and color earlier commands
     * set.
     */
    public void addLine(double x1, double y1, double x2, double y2) {

        commands.add(
                LineCommand.createLine(
                        (float) x1,
                        (float) y1,
                        (float) x2,
                        (float) y2));
    }

    /**
     * Uses an even-odd path so the inner circle cuts a hole, e.g. outside 1.0 and inside 0.4 give
     * radii 0.5 and 0.2, a ring; an inside diameter of 0 gives a solid disc. Flashes queue no
     * color command, so the current color or black stays.
     */
    public void flashCircle(Point center, double outsideDiameter,
                            double insideDiameter) {

        beginFlashShape();

        path.addCircle(
                (float) center.x,
                (float) center.y,
                (float) (outsideDiameter * 0.5),
                Path.Direction.CW);

        if (0 != insideDiameter) {

            path.addCircle(
                    (float) center.x,
                    (float) center.y,
                    (float) (insideDiameter * 0.5),
                    Path.Direction.CW);
        }

        finishRegionShape();
    }

    public void flashObround(double left, double top,
                             double right, double bottom,
                             double cornerRadius,
                             Point center,
                             double holeDiameter) {

        beginFlashShape();

        // Same API 21 split as addArc; both branches add the same rounded rectangle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            path.addRoundRect(
                    (float) left,
                    (float) top,
                    (float) right,
                    (float) bottom,
                    (float) cornerRadius,
                    (float) cornerRadius,
                    Path.Direction.CW);

        } else {

            RectF rect =
                    new RectF(
                            (float) left,
                            (float) top,
                            (float) right,
                            (float) bottom);

            path.addRoundRect(
                    rect,
                    (float) cornerRadius,
                    (float) cornerRadius,
                    Path.Direction.CW);
        }

        if (0 != holeDiameter) {

            path.addCircle(
                    (float) center.x,
                    (float) center.y,
                    (float) (holeDiameter * 0.5),
                    Path.Direction.CW);
        }

        finishRegionShape();
    }

    /** Vertices are relative to the center point. */
    public void flashPolygon(ArrayList vertices,
                             Point center,
                             double holeDiameter) {

        beginFlashShape();

        // The first vertex starts the path and is repeated as the first line target; an empty list
        // throws.
        Point first = (Point) vertices.get(0);

        path.moveTo(
                (float) (center.x + first.x),
                (float) (center.y + first.y));

        for (Point vertex : (ArrayList<Point>) vertices) {

            path.lineTo(
                    (float) (center.x + vertex.x),
                    (float) (center.y + vertex.y));
        }

        if (0 != holeDiameter) {

            path.addCircle(
                    (float) center.x,
                    (float) center.y,
                    (float) (holeDiameter * 0.5),
                    Path.Direction.CW);
        }

        finishRegionShape();
    }

    public void flashRectangle(double left, double top,
                               double right, double bottom,
                               Point center,
                               double holeDiameter) {

        beginFlashShape();

        // Unlike addRectangle, the coordinates go into addRect in the order given.
        path.addRect(
                (float) left,
                (float) top,
                (float) right,
                (float) bottom,
                Path.Direction.CW);

        if (0 != holeDiameter) {

            path.addCircle(
                    (float) center.x,
                    (float) center.y,
                    (float) (holeDiameter * 0.5),
                    Path.Direction.CW);
        }

        finishRegionShape();
    }

    private void beginFlashShape() {

        resetPath(true);

        addFlashCommands();
    }

    /**
     * The restore undoes the save from beginShapeWithRotation, removing only the rotation; paint
     * is not part of canvas state, so width, style and color are reset by separate commands.
     */
    private void finishShape() {

        addRestoreCommand();

        addFillCommands();

        path = null;
    }

    /**
     * Queues the closed path, then restores the aperture stroke width and stroke style; the color
     * is left as it is.
     */
    private void finishRegionShape() {

        closePathAndAdd();

        addStrokeSetupCommands();

        path = null;
    }

    /**
     * Style and color are queued before the save, so the save and restore pair scopes only the
     * rotation.
     */
    private void beginShapeWithRotation(boolean exposure,
                                        double rotation) {

        resetPath(true);

        addPolarityCommands(exposure);

        addSaveCommand();

        addRotationCommand(rotation);
    }

    /**
     * Winding fill keeps overlapping contours of one region filled; nothing is queued for this
     * path until the region ends.
     */
    private void beginRegionContour() {

        resetPath(false);

        path.moveTo(
                (float) graphicsState.currentPoint.x,
                (float) graphicsState.currentPoint.y);

        commands.add(new StrokeWidthCommand(0f));
        commands.add(new StrokeModeCommand(true));
    }

    /**
     * A new Path is made each time rather than reset, so earlier PathCommands, which keep their
     * own Path, stay unchanged; even-odd lets a hole circle subtract from a flash.
     */
    private void resetPath(boolean evenOdd) {

        path = new Path();

        path.setFillType(
                evenOdd
                        ? Path.FillType.EVEN_ODD
                        : Path.FillType.WINDING);
    }

    /**
     * Queues the path object itself, so it must not be changed after this call.
     */
    private void closePathAndAdd() {

        path.close();

        commands.add(new PathCommand(path));
    }

    /**
     * StrokeModeCommand(true) selects fill style, and a false exposure makes the fill black.
     */
    private void addPolarityCommands(boolean exposure) {

        commands.add(new StrokeWidthCommand(0f));
        commands.add(new StrokeModeCommand(true));
        commands.add(new FillModeCommand(exposure));
    }

    private void addFlashCommands() {

        commands.add(new StrokeWidthCommand(0f));
        commands.add(new StrokeModeCommand(true));
    }

    private void addStrokeSetupCommands() {

        commands.add(new StrokeWidthCommand((float) apertureSize));
        commands.add(new StrokeModeCommand(false));
    }

    private void addFillCommands() {

        commands.add(new StrokeWidthCommand((float) apertureSize));
        commands.add(new StrokeModeCommand(false));
        commands.add(new FillModeCommand(true));
    }

    private void addStrokeResetCommands() {

        commands.add(new StrokeModeCommand(false));
        commands.add(new StrokeWidthCommand((float) apertureSize));
    }

    /**
     * A zero angle queues no rotation.
     */
    private void addRotationCommand(double rotation) {

        if (rotation != 0)
            commands.add(new RotateCommand((float) rotation));
    }

    private void addSaveCommand() {

        commands.add(new SaveCommand());
    }

    private void addRestoreCommand() {

        commands.add(new RestoreCommand());
    }

    /**
     * Shifts by the current point; translateToOriginPoint queues the opposite shift, and the two
     * cancel only if the current point does not change between them.
     */
    private void addTranslateFromOrigin() {

        commands.add(
                new TranslateCommand(
                        graphicsState.currentPoint.x,
                        graphicsState.currentPoint.y));
    }

    private void addOriginTranslate() {

        commands.add(
                new TranslateCommand(
                        -graphicsState.currentPoint.x,
                        -graphicsState.currentPoint.y));
    }

    private void translateToOrigin() {

        addOriginTranslate();
    }
}
