/*
 * Reads Gerber text line by line into a list of command objects, then replays that list against a
 * ShapeBuilder to get draw commands and bounds. parseCommands runs first and its list feeds
 * buildParseResult, which applies each command in order, so list order is drawing order. Extended
 * % statements are dispatched on their two-letter code, coordinate lines on their D code, and
 * other lines on their G code or M02. Zip helpers let a layer be listed or read from inside an
 * archive, and parseCommands reports any failure as an IOException.
 */
package app.geom;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.draw.RestoreCommand;
import app.draw.SaveCommand;
import app.draw.UnitScaleCommand;
import app.gerber.draw.ApertureSelectCommand;
import app.gerber.draw.FlashCommand;
import app.gerber.draw.InterpolateCommand;
import app.gerber.draw.MoveCommand;
import app.gerber.noop.AxisSelectCommand;
import app.gerber.noop.ImageNameCommand;
import app.gerber.noop.ImagePolarityCommand;
import app.gerber.noop.ImageRotationCommand;
import app.gerber.noop.InputCodeCommand;
import app.gerber.noop.LoadNameCommand;
import app.gerber.noop.MirrorImageCommand;
import app.gerber.noop.OffsetCommand;
import app.gerber.noop.ScaleFactorCommand;
import app.gerber.param.CoordinateFormat;
import app.gerber.param.UnitsParam;
import app.gerber.state.AbsoluteNotationCode;
import app.gerber.state.ClockwiseArcMode;
import app.gerber.state.CounterclockwiseArcMode;
import app.gerber.state.InchUnitsCode;
import app.gerber.state.IncrementalNotationCode;
import app.gerber.state.LinearMode;
import app.gerber.state.MillimeterUnitsCode;
import app.gerber.state.MultiQuadrantMode;
import app.gerber.state.PrepareFlashCode;
import app.gerber.state.RegionEnd;
import app.gerber.state.RegionStart;
import app.gerber.state.SelectApertureCode;
import app.gerber.state.SingleQuadrantMode;
import calc3.ApertureDefinition;
import calc3.MacroDefinitionCommand;
import calc3.MirrorCommand;
import calc3.PolarityCommand;
import calc3.RotationCommand;
import calc3.ScaleCommand;
import gerber.parse.EndOfFileCommand;
import gerber.parse.GerberCommand;
import schematic.Bound;

public abstract class GerberParser {

/**
 * Draw operation codes mapped to interpolate, move and flash commands; the last one seen is
 * repeated by a coordinate line that has no D code.
 */
enum DCode { D01, D02, D03 }

/**
 * Applies each parsed command to one fresh ShapeBuilder in list order, then takes its live command
 * list and bounds; every element must be a GerberCommand or the cast throws.
 */
public static ParseResult buildParseResult(ArrayList commandList) throws IOException {
    ShapeBuilder shapeBuilder = new ShapeBuilder();
    for (int i = 0; i < commandList.size(); ++i) {
        GerberCommand command = (GerberCommand) commandList.get(i);
        command.apply(shapeBuilder);
    }
    ArrayList commands = shapeBuilder.getCommands();
    Bound bounds = shapeBuilder.getBounds();
    // Only the unit in force after the last command decides; for inches the whole list is wrapped
    // in a save, a scale by 25.4 and a restore, and the bounds are scaled to match, e.g. an inch
    // maxX of 2.0 becomes 50.8.
    if (shapeBuilder.getState().unit == Unit.IN) {
        // An inch layer is drawn in millimetres, so it lines up with the millimetre layers.
        final float mm = 25.4f;
        // Indices 0 and 1 put the save before the scale, so the appended restore removes the scale
        // after the last draw.
        commands.add(0, new SaveCommand());
        commands.add(1, new UnitScaleCommand(mm));
        commands.add(new RestoreCommand());
        // If no coordinate was recorded, the bounds still hold ShapeBuilder's inverted extremes
        // and are scaled as they are.
        bounds = new Bound(bounds.minX * mm, bounds.minY * mm, bounds.maxX * mm, bounds.maxY * mm);
    }
    return new ParseResult(commands, bounds);
}

/**
 * Scans the archive for an entry whose full name equals name exactly and returns the zip stream
 * positioned at that entry's data, so reads stop at its end; returns null when no entry matches.
 * The returned stream is not closed here, so the caller must close it.
 */
public static InputStream openZipEntry(InputStream streamInput, String name) throws IOException {
        ZipInputStream zipInput = new ZipInputStream(streamInput);
        for (;;) {
            ZipEntry entry = zipInput.getNextEntry();
            if (entry == null) return null;
            if (entry.getName().equals(name)) return zipInput;
        }
}

public static void addUriString(ArrayList uriStrings, Uri uri) {
        uriStrings.add(uri.toString());
}

/**
 * Adds every non-directory entry name to names in archive order; try-with-resources closes the zip
 * stream, and with it streamInput, even when reading fails.
 */
public static void listZipEntryNames(ArrayList names, InputStream streamInput) throws IOException {
    try (ZipInputStream zipInput = new ZipInputStream(streamInput)) {
        ZipEntry entry;
        while ((entry = zipInput.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
                names.add(entry.getName());
            }
        }
    }
}

/**
 * Reads the input as UTF-8 and returns commands in file order; any exception, including a
 * too-short line that makes substring throw, is rethrown as an IOException carrying only the
 * original message.
 */
public static ArrayList parseCommands(InputStream inputStream) throws IOException {
        ArrayList commands = new ArrayList();
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
                String line;
                // A coordinate line without its own D code repeats this code; it starts as D01.
                DCode previousDcode = DCode.D01;
                // Three integer and six decimal digits apply until an FS statement changes them;
                // this one object is passed to every coordinate parse.
                FormatSpec format = new FormatSpec(3, 6);
                while ((line = reader.readLine()) != null) {
                    // Comment lines are dropped before any other check, so their text cannot reach
                    // the G or coordinate branches.
                    if (line.startsWith("G04")) {
                        // skip comments
                        continue;
                    }
                    // Extended statements are checked before coordinate lines because their text
                    // also holds X, Y or D letters, e.g. %FSLAX36Y36*%.
                    if (line.startsWith("%")) {
                        GerberCommand command;
                        // Characters 1 and 2 are the statement code, e.g. %MOMM*% gives MO; a line
                        // shorter than three characters throws and ends the parse.
                        String commandType = line.substring(1, 3);
                        switch (commandType) {
                            case "FS":
                                CoordinateFormat coordFormat = CoordinateFormat.parse(line);
                                command = coordFormat;
                                // The digit counts are copied into format here, so coordinate
                                // lines after this statement are read with them.
                                format.setDigits(
                                        coordFormat.integerDigits,
                                        coordFormat.decimalDigits);
                                break;
                            case "MO":
                                command = UnitsParam.parse(line);
                                break;
                            case "AD":
                                command = ApertureDefinition.parse(line);
                                break;
                            case "AM":
                                String macroStatement = line;
                                // A macro may span several lines: when this line has no closing %,
                                // following lines are appended without separators until one
                                // containing % or the end of input.
                                if (!macroStatement.endsWith("%") && !macroStatement.endsWith("%*")) {
                                    StringBuilder builder = new StringBuilder(macroStatement);
                                    String continuation;
                                    while ((continuation = reader.readLine()) != null) {
                                        builder.append(continuation);
                                        if (continuation.contains("%")) break;
                                    }
                                    macroStatement = builder.toString();
                                }
                                command = MacroDefinitionCommand.parse(macroStatement);
                                break;
                            case "LP":
                                command = PolarityCommand.parse(line);
                                break;
                            case "LS":
                                command = ScaleCommand.parse(line);
                                break;
                            case "LR":
                                command = RotationCommand.parse(line);
                                break;
                            case "LM":
                                command = MirrorCommand.parse(line);
                                break;
                            // These codes become commands built without reading the rest of the
                            // line.
                            case "AS":
                                command = new AxisSelectCommand();
                                break;
                            case "IC":
                                command = new InputCodeCommand();
                                break;
                            case "IN":
                                command = new ImageNameCommand();
                                break;
                            case "IP":
                                command = new ImagePolarityCommand();
                                break;
                            case "IR":
                                command = new ImageRotationCommand();
                                break;
                            case "LN":
                                command = new LoadNameCommand();
                                break;
                            case "MI":
                                command = new MirrorImageCommand();
                                break;
                            case "OF":
                                command = new OffsetCommand();
                                break;
                            case "SF":
                                command = new ScaleFactorCommand();
                                break;
                            // Any other two-letter code aborts the whole parse.
                            default:
                                throw new IOException();
                        }
                        commands.add(command);
                    } else if (line.contains("X") || line.contains("Y") || line.contains("D")) {
                        // A G code other than a leading G54 is queued first as its own mode
                        // command, e.g. G01X0Y0D02* yields a linear mode command and then a move;
                        // G54D10* yields only the aperture selection.
                        if (stripPrefix(line, "G54").contains("G")) {
                            addGCommand(commands, line);
                        }
                        // The G54 prefix is dropped so the D-code tests and the parsers see only
                        // the coordinate text.
                        line = stripPrefix(line, "G54");
                        // An explicit D01 or D1 wins; a line with no D at all repeats the last
                        // code, e.g. X100Y200* after an interpolation interpolates again, and
                        // after a move it moves.
                        if (line.contains("D01*") || line.contains("D1*")
                                || (previousDcode == DCode.D01 && !line.contains("D"))) {
                            commands.add(InterpolateCommand.parse(line, format));
                            previousDcode = DCode.D01;
                        } else if (line.contains("D02*") || line.contains("D2*")
                                || (previousDcode == DCode.D02 && !line.contains("D"))) {
                            commands.add(MoveCommand.parse(line, format));
                            previousDcode = DCode.D02;
                        } else if (line.contains("D03*") || line.contains("D3*")
                                || (previousDcode == DCode.D03 && !line.contains("D"))) {
                            commands.add(FlashCommand.parse(line, format));
                            previousDcode = DCode.D03;
                        } else {
                            // Any other D code, e.g. D10*, selects an aperture, and because the
                            // code then resets to D01 the next bare coordinate line interpolates.
                            commands.add(ApertureSelectCommand.parse(line));
                            previousDcode = DCode.D01;
                        }
                    } else if (line.contains("G")) {
                        addGCommand(commands, line);
                    } else if (line.contains("M02")) {
                        commands.add(EndOfFileCommand.parse(line));
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e.getLocalizedMessage());
        }
        return commands;
    }

    /**
     * Removes prefix once and only at the start; a null line or prefix returns line unchanged.
     */
    private static String stripPrefix(String line, String prefix) {
        if (line == null || prefix == null) return line;
        if (!line.startsWith(prefix)) return line;
        return line.substring(prefix.length());
    }

    private static void addGCommand(ArrayList commands, String line) throws IOException {
        // Only the first three characters are read, so the G code must lead the line; a line
        // shorter than three characters throws.
        commands.add(createGCommand(line.substring(0, 3)));
    }

    private static GerberCommand createGCommand(String code) throws IOException {
        switch (code) {
            case "G01": return new LinearMode();
            case "G02": return new ClockwiseArcMode();
            case "G03": return new CounterclockwiseArcMode();
            case "G36": return new RegionStart();
            case "G37": return new RegionEnd();
            case "G54": return new SelectApertureCode();
            case "G55": return new PrepareFlashCode();
            case "G70": return new InchUnitsCode();
            case "G71": return new MillimeterUnitsCode();
            case "G74": return new SingleQuadrantMode();
            case "G75": return new MultiQuadrantMode();
            case "G90": return new AbsoluteNotationCode();
            case "G91": return new IncrementalNotationCode();
            // An unlisted G code aborts the parse.
            default: throw new IOException();
        }
    }
}
