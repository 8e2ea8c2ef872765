/*
 * A function of frequency: evaluate gives a target value, and getDeviation gives a candidate's
 * deviation, which CircuitComponent scales by 100 into percent.
 */
package calc2;

import java.io.Serializable;

public interface TransferFunction extends Serializable {
  double evaluate(double paramDouble);
  
  double getDeviation(double paramDouble1, double paramDouble2);
}
