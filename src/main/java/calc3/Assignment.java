/*
 * Parses one assignment line, a dollar sign, an index, an equals sign and an expression, into an
 * index and a parsed ConverterModel; any parse failure, including a line that does not match, is
 * reported as IOException.
 */
package calc3;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Assignment extends Command {
    final int index;
    final ConverterModel expression;

    Assignment(int index, ConverterModel expression) {
        this.index = index;
        this.expression = expression;
    }

    static Assignment parse(String input) throws IOException {
        try {
            // Whitespace is stripped first, so "$2 = 3x4" gives index 2 and expression "3x4"; find
            // with the start anchor ignores any text after the allowed characters.
            final Pattern pattern = Pattern.compile("^\\$([1-9]*)=([.$0-9\\-xX/+()]*)");
            final Matcher matcher = pattern.matcher(input.replaceAll("\\s", ""));

            if (matcher.find()) {
                final int index = Integer.parseInt(matcher.group(1));
                final ConverterModel expression = ConverterModel.parse(matcher.group(2));

                return new Assignment(index, expression);
            }
        } catch (Exception ex) {
            throw new IOException((ex.getLocalizedMessage()));
        }
        throw new IOException();
    }
}
