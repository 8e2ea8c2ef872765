package calc3;

/**
 * One element of a macro expression: a value (number or variable) or an operator.
 */
abstract class Token {
}
