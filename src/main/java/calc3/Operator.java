/*
 * Operator kinds with their precedence, where higher binds tighter: unary signs 3, multiply and
 * divide 2, binary plus and minus 1, parentheses 0. Only the unary signs are right-associative.
 */
package calc3;

enum Operator {
    UNARY_PLUS(3, true),
    UNARY_MINUS(3, true),

    BINARY_PLUS(1, false),
    BINARY_MINUS(1, false),
    MULTIPLY(2, false),
    DIVIDE(2, false),

    OPENING_PARENTHESIS(0, false),
    CLOSING_PARENTHESIS(0, false);

    final int precedence;
    final boolean rightAssociative;

    Operator(int precedence, boolean rightAssociative) {
        this.precedence = precedence;
        this.rightAssociative = rightAssociative;
    }


}
