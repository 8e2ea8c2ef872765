package calc3;

/**
 * One statement of a macro body: a primitive with its expressions (FormulaList) or a variable
 * assignment (Assignment).
 * Abstract and memberless, so only package subclasses can be instantiated.
 */
abstract class Command { }
