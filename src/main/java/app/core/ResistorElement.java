package app.core;

/**
 * A resistor of a Monte Carlo chart request; MonteCarloActivity sorts the traces by these classes.
 */
public abstract class ResistorElement extends Component {

}
