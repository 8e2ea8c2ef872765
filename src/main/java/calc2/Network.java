package calc2;

public interface Network {
   public void solve(int nodeCount, String[] matrixStr, double[] voltReal,
      double[] voltImag, double[] voltTol) throws AnalysisException;
   public TuneOption[] getNodes();

   /**
    * Receives formatted result lines from analyze. isDone reports true while the receiver still
    * takes results, and false once tuning is stopped: analyze loops go on only while it is true.
    */
   public interface Listener {
      public boolean isDone();
      public void onResult(String[] resultLines);
   }

   public void analyze(int point, double fr_freq, double[] mag, double[] angle,
      double[] Vm, Listener computeResult);
}
