package calc2;

public interface Network {
   public void solve(int nodeCount, String[] matrixStr, double[] voltReal,
      double[] voltImag, double[] voltTol) throws AnalysisException;
   public TuneOption[] getNodes();

   /**
    * Receives formatted result lines from analyze, and isDone reports whether the receiver has
    * finished.
    */
   public interface Listener {
      public boolean isDone();
      public void onResult(String[] resultLines);
   }

   public void analyze(int point, double fr_freq, double[] mag, double[] angle,
      double[] Vm, Listener computeResult);
}
