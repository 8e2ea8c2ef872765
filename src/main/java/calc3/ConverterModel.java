/*
 * Turns an arithmetic string into infix tokens, then evaluates it on demand against a map of
 * variable values. parse scans characters into number, variable and operator tokens. evaluate
 * reorders them into postfix with toPostfix, writes each variable's value from the map into the
 * variable token itself, and runs evaluatePostfix over a value stack. Because toPostfix reuses the
 * same token objects, the written values stay on the model's tokens until the next evaluate call
 * overwrites them.
 */
package calc3;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

final class ConverterModel {
    /**
     * Raw list of Token objects in infix order, as produced by parse.
     */
    final ArrayList tokens;

    ConverterModel(ArrayList tokens) {
        this.tokens = tokens;
    }

    /**
     * Walks the postfix list, pushing value tokens and replacing each operator's operands with a
     * new NumberToken that holds its result. For "8 4 /" the right operand 4 is popped first, then
     * 8, giving 2. Any runtime failure, such as a missing operand on an empty stack, is rethrown
     * as IOException.
     */
    private double evaluatePostfix(final ArrayList postfix) throws IOException {
        try {
            final ArrayDeque stack = new ArrayDeque();

            for (Token token : (ArrayList<Token>) postfix) {
                ValueToken result;

                if (token instanceof ValueToken) {
                    result = (ValueToken) token;
                } else {
                    // Tokens that are neither values nor operators are skipped.
                    if (!(token instanceof OperatorToken)) {
                        continue;
                    }

                    // Operators flagged right-associative are applied as unary and take one
                    // operand; only unary minus and unary plus are accepted there.
                    if (((OperatorToken) token).operator.rightAssociative) {
                        double operand = ((ValueToken) stack.peek()).value;

                        stack.pop();
                        switch (((OperatorToken) token).operator) {
                            case UNARY_MINUS:
                                operand = -operand;
                                break;
                            case UNARY_PLUS:
                                break;
                            default:
                                throw new IOException();
                        }
                        result = new NumberToken(operand);
                    } else {
                        final double right = ((ValueToken) stack.peek()).value;
                        double value, left;

                        stack.pop();
                        left = ((ValueToken) stack.peek()).value;
                        stack.pop();
                        switch (((OperatorToken) token).operator) {
                            case DIVIDE:
                                // A zero divisor throws IOException instead of producing an
                                // infinite or NaN value.
                                if (right == 0.0d) {
                                    throw new IOException();
                                }
                                value = left / right;
                                break;
                            case MULTIPLY:
                                value = left * right;
                                break;
                            case BINARY_PLUS:
                                value = left + right;
                                break;
                            case BINARY_MINUS:
                                value = left - right;
                                break;
                            default:
                                throw new IOException();
                        }
                        result = new NumberToken(value);
                    }
                }
                stack.push(result);
            }
            // The top of the stack is the result: for "2 3 4 + x" the stack goes 2,3,4, then 2,7,
            // then 14.
            return ((ValueToken) stack.peek()).value;
        } catch (Exception ex) {
            throw new IOException((ex.getLocalizedMessage()));
        }
    }

    /* Reorders the infix tokens into postfix order by operator precedence */
    private static ArrayList toPostfix(final ArrayList data) {
        // Values go straight to the output while operators wait on a stack. For "2x(3+4)" the
        // output becomes "2 3 4 + x", because the parenthesis stops + from popping x.
        final ArrayDeque stack = new ArrayDeque();
        final ArrayList<Token> output = new ArrayList<>();

        for (Token token : (ArrayList<Token>) data) {
            if (token instanceof ValueToken) {
                output.add(token);
            } else if (token instanceof OperatorToken) {
                final OperatorToken operatorToken = (OperatorToken) token;

                switch (operatorToken.operator) {
                    case OPENING_PARENTHESIS:
                        stack.push(operatorToken);
                        break;
                    case CLOSING_PARENTHESIS:
                        // Pops operators up to the matching opening parenthesis, which is then
                        // discarded and never reaches the output.
                        while (((OperatorToken) stack.peek()).operator != Operator.OPENING_PARENTHESIS) {
                            output.add((Token) stack.peek());
                            stack.pop();
                        }
                        if (!stack.isEmpty() && ((OperatorToken) stack.peek()).operator == Operator.OPENING_PARENTHESIS) {
                            stack.pop();
                        }
                        break;
                    default:
                        // Stacked operators above the nearest opening parenthesis go to the output
                        // first while they have higher precedence, or equal precedence for a
                        // left-associative operator, so equal precedence runs left to right:
                        // "8/4/2" becomes "8 4 / 2 /".
                        while (!stack.isEmpty()
                                && ((OperatorToken) stack.peek()).operator != Operator.OPENING_PARENTHESIS
                                && (((OperatorToken) stack.peek()).operator.precedence > operatorToken.operator.precedence
                                || (((OperatorToken) stack.peek()).operator.precedence == operatorToken.operator.precedence
                                && !operatorToken.operator.rightAssociative))) {
                            output.add((Token) stack.peek());
                            stack.pop();
                        }
                        stack.push(operatorToken);
                }
            }
        }
        // Operators still on the stack at the end are emitted from the top down.
        while (!stack.isEmpty()) {
            output.add((Token) stack.peek());
            stack.pop();
        }
        return output;
    }

    /**
     * Scans the whitespace-free input one character at a time. Digits and dots form numbers, and a
     * dollar sign followed by digits forms a variable index. Any other character must be a sign, x
     * or X for multiply, a slash or a parenthesis, otherwise IOException is thrown.
     */
    static ConverterModel parse(String input) throws IOException {
        ArrayList<Token> tokens = new ArrayList<>();

        input = input.replaceAll("\\s+", "");

        for (int i = 0; i < input.length(); ++i) {
            final char chr = input.charAt(i);
            final boolean isNum = Character.isDigit(chr);
            final boolean isDollar = chr == '$';
            final boolean isOperator =
                    chr == '-' || chr == '+' || chr == 'x' || chr == 'X' || chr == '/' ||
                            chr == '(' || chr == ')';
            // When i is above zero, every earlier character has either added a token or thrown, so
            // the list is not empty here.
            final boolean afterOperator = i > 0 &&
                    tokens.get(tokens.size() - 1).getClass() == OperatorToken.class;
            final boolean notAfterClosing = (i > 0) ?
                    (input.charAt(i - 1) != ')') :
                    true;

            // Extends p past the run of digits, also allowing dots for numbers but not for
            // variables; a malformed run such as "1.2.3" or a bare dollar sign fails in the
            // parsing below.
            if (isNum || isDollar) {
                int p = i;

                while (true) {
                    ++p;
                    if (p >= input.length()) {
                        break;
                    }

                    final char chr2 = input.charAt(p);

                    if (Character.isDigit(chr2)) {
                        continue;
                    }
                    if (!isDollar && chr2 == '.') {
                        continue;
                    }
                    break;
                }
                try {
                    if (isDollar) {
                        // The pre-increment skips the dollar sign, so "$12" reads index 12; the
                        // value is filled in later by evaluate.
                        tokens.add(new VariableToken(Integer.parseInt(input.substring(++i, p)), 0.0d));
                    } else {
                        tokens.add(new NumberToken(Double.parseDouble(input.substring(i, p))));
                    }
                    // The loop's increment moves on to p
                    i = p - 1;
                } catch (Exception ex) {
                    throw new IOException(ex.getLocalizedMessage());
                }
            } else if ((chr == '-') || (chr == '+')) {
                // A sign is unary at the start or after an operator other than a closing parenthesis
                final boolean unary = i == 0 || (afterOperator && notAfterClosing);

                if (chr == '+') {
                    tokens.add(unary ?
                            new OperatorToken(Operator.UNARY_PLUS) : new OperatorToken(Operator.BINARY_PLUS));
                } else {
                    tokens.add(unary ?
                            new OperatorToken(Operator.UNARY_MINUS) : new OperatorToken(Operator.BINARY_MINUS));
                }
            } else if (isOperator) {
                switch (chr) {
                    case '(':
                        tokens.add(new OperatorToken(Operator.OPENING_PARENTHESIS));
                        break;
                    case ')':
                        tokens.add(new OperatorToken(Operator.CLOSING_PARENTHESIS));
                        break;
                    case 'x':
                    case 'X':
                        tokens.add(new OperatorToken(Operator.MULTIPLY));
                        break;
                    case '/':
                        tokens.add(new OperatorToken(Operator.DIVIDE));
                        break;
                    default:
                        throw new IOException();
                }
            } else {
                throw new IOException();
            }
        }
        return new ConverterModel(tokens);
    }

    /**
     * Resolves each variable by its index in data, and a missing key gives 0: "$1x2" yields 6 when
     * 1 maps to 3.0, and 0 with an empty map. Postfix order is rebuilt on every call.
     */
    double evaluate(final HashMap data) throws IOException {
        final ArrayList postFix = toPostfix(this.tokens);

        for (Token token : (ArrayList<Token>) postFix) {
            if (token instanceof VariableToken) {
                final VariableToken variable = (VariableToken) token;
                final Double val = (Double) data.get(variable.index);

                variable.value = val != null ? val : 0.0d;
            }
        }
        return evaluatePostfix(postFix);
    }

    private static final class VariableToken extends ValueToken {
        /**
         * Key looked up in the evaluate map; the inherited value is overwritten on each evaluate
         * call.
         */
        private final int index;

        private VariableToken(final int index, final double value) {
            this.index = index;
            this.value = value;
        }
    }

    static final class NumberToken extends ValueToken {
        NumberToken(double value) {
            this.value = value;
        }
    }

    /**
     * Wraps one Operator, including parentheses, which toPostfix removes.
     */
    private static final class OperatorToken extends Token {
        final Operator operator;

        private OperatorToken(final Operator operator) {
            this.operator = operator;
        }
    }

    /**
     * Common base for tokens that carry the numeric value read by evaluatePostfix.
     */
    private abstract static class ValueToken extends Token {
        double value;
    }
}
