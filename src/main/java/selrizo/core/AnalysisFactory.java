package selrizo.core;

import selrizo.internal.rta.RTAnalysis;

/**
 * Factory class for helping create various analyses.
 *
 */
public class AnalysisFactory {

    /**
     * Used to refer to the RTA analysis implemented in
     * selrizo.internal.rta.RTAnalysis
     */
    public static final int RTA = 0;

    /**
     * Given an integer specifying a given analysis returns an object that
     * implements ICallGraphAnalysis interface. Note: you have to call the run
     * method of the returned object before using any other methods.
     *
     * @param   analysis One of the analyses defined in the interface
     * @return An implemented analysis indicated by analysis
     */
    public ICallGraphAnalysis getAnalysis( int analysis ) {
        // Each call builds a fresh analysis. Any id other than RTA returns null, so callers
        // passing other ids must check the result.
        switch( analysis ) {
        case RTA:
            return( new RTAnalysis() );
        default:
            return( null );
        }
    }
}
