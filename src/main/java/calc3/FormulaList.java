/*
 * Parses a comma-separated line whose first field is an index and whose remaining fields are each
 * parsed as a ConverterModel.
 */
package calc3;

import java.io.IOException;

final class FormulaList extends Command {
    final int index;
    final ConverterModel[] expressions;

    FormulaList(int index, ConverterModel[] expressions) {
        this.index = index;
        this.expressions = expressions;
    }

    static FormulaList parse(final String input) throws IOException {
        // Any input starting with "0" gives index 0 and no formulas, without reading the rest of
        // the line.
        if (input.startsWith("0")) {
            return new FormulaList(0, new ConverterModel[0]);
        }

        final String[] tokens = input.split(",");

        // At least one formula after the index is required.
        if (tokens.length <= 1) {
            throw new IOException();
        }

        final int index = Integer.parseInt(tokens[0]);
        final ConverterModel[] models = new ConverterModel[tokens.length - 1];

        for (int i = 0; i < models.length; ++i) {
            models[i] = ConverterModel.parse(tokens[i + 1].trim());
        }
        return new FormulaList(index, models);
    }
}
