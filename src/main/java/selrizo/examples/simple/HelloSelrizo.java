package selrizo.examples.simple;

import java.util.Set;

import org.eclipse.jdt.core.IMethod;

import selrizo.core.AnalysisFactory;
import selrizo.core.ICallGraphAnalysis;

/**
 * 
 * A simple hello world for Eclipse 
 *
 */
public class HelloSelrizo {
    /**
     * Using the Default analysis it computes the size of the call graph
     * out of the main method.
     * @param mainMethod  the entry method.
     * @return The size of the call graph.
     */
    public int run( IMethod mainMethod ) {
        AnalysisFactory anaFac = new AnalysisFactory();
        // RTA always yields a new RTAnalysis, so cga is non-null. run must be called before
        // querying it.
        ICallGraphAnalysis cga = anaFac.getAnalysis( AnalysisFactory.RTA );
        cga.run( mainMethod );
        int ans = 0; //the size of the call graph.
        Set reachable = cga.getReachableIMethods();
        // A null reachable set reports a size of 0.
        if ( reachable != null )
            ans = reachable.size();
        return ans;
    }

}
