package calc3;

/**
 * Abstract and memberless, so only package subclasses can be instantiated.
 */
abstract class Command { }
