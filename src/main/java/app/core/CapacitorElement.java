package app.core;

/**
 * A capacitor of a Monte Carlo chart request; MonteCarloActivity sorts the traces by these classes.
 */
public abstract class CapacitorElement extends Component {

}
