package app.core;

/**
 * A inductor of a Monte Carlo chart request; MonteCarloActivity sorts the traces by these classes.
 */
public abstract class InductorElement extends Component {

}
