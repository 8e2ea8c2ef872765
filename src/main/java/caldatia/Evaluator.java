/*
 * Declares a serializable evaluator producing a WaveformSummary, with score, load, power, gain and
 * options.
 */
package caldatia;

import java.io.Serializable;

public interface Evaluator extends Serializable {
    WaveformSummary evaluate(String secondaryName, double generation, double fitness);
    double getScore();
    double getLoad();
    double getPower();
    double getGain();
    String[] getOptions();
}
