package selrizo.examples.dotgraph;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.IMethod;

import selrizo.core.AnalysisFactory;
import selrizo.core.ICallGraphAnalysis;
import selrizo.core.ICallSite;

/**
 * Generates a dot file (suitable to be ran through Graphviz)
 */
public class DotGraphGenerator {
    /**
     * When true, run writes every source-code call edge, labelled by method and call-site number.
     * When false, it writes only the edge that first reaches each method.
     */
    private boolean _detailedGraph = true;
    private ICallGraphAnalysis _cga = null;
    /**
     * Set when writing an edge or the closing brace fails, so run can report the file incomplete.
     */
    private boolean _writeFailed = false;

    /***
     * Create a new filebuffer at a given path
     * @param path a string path for the file
     */
    private BufferedWriter openDotFile( String path ) {
        BufferedWriter out = null;
        try {
            // false truncates any existing file. The header must come before all edges so the
            // output parses as one dot graph.
            out = new BufferedWriter( new FileWriter( path, false ) );
            out.write( "digraph \"\" {" );
            out.newLine();
        } catch( IOException e ) {
            System.out.println( new StringBuffer( "Unable to open file " )
                                .append( path )
                                .toString() );
            e.printStackTrace();
        }
        // Null means the file could not be opened. run checks this before starting any analysis.
        return out;
    }
    /**
     * Close the file buffer
     */
    private void closeDotFile( BufferedWriter out ) {
        try {
            // This closing brace ends the digraph opened in openDotFile. The file is closed even
            // when writing it fails.
            try {
                out.write( "}\n" );
            } finally {
                out.close();
            }
        } catch( IOException e ) {
            _writeFailed = true;
            System.out.println( "Unable to close dot file " );
            e.printStackTrace();
        }
    }
    
    /**
     * Write to dot file 
     */
    private void writeDotFile( BufferedWriter out, 
                               IMethod current, IMethod next,
                               String label ) {
        try {
            // Produces a line such as main -> foo[label="1.2"]. Nodes are named by element name
            // only.
            out.write( new StringBuffer( current.getElementName() ) 
                      .append( " -> " )
                      .append( next.getElementName() )
                      .append( "[label=\"" ).append( label ).append( "\"]" )
                      .toString() );
            out.newLine();
        } catch( IOException e ) {
            _writeFailed = true;
            System.out.println( "Unable write to dot file " );
            e.printStackTrace();
        }
    }
    
    /**
     * Generates the dot file
     * @param mainMethod, The starting function
     * @param outFilePath, The dot file path
     * @return true if successful
     */
    public boolean run( IMethod mainMethod, String outFilePath ) {
        BufferedWriter out = openDotFile( outFilePath );
        
        if ( out == null )
            return false;
        _writeFailed = false;

        /***
         * Get the analysis and run it
         ***/
        AnalysisFactory anaFac = new AnalysisFactory();
        _cga = anaFac.getAnalysis( AnalysisFactory.RTA );
        try {
            if ( _detailedGraph ) {
                runDetailed( mainMethod, out );
            } else {
                runSimple( mainMethod, out );
            }
        } finally {
            // Runs even if the analysis throws, so the file still gets its closing brace and the
            // analysis is released.
            closeDotFile( out );
            anaFac =  null;
            _cga = null;
        }
        // True only when the file was opened and every edge and the closing brace were written.
        return !_writeFailed;
    }
    /**
     * Runs the detailed analysis
     */
    private void runDetailed( IMethod mainMethod, BufferedWriter out ) {
        /*** A Set for who has been analyzed ***/
        Set alreadyAnalyzed = new HashSet(); 
        /*** Run the analysis ***/
        _cga.run( mainMethod );    
        // remove(0) makes this a FIFO worklist. Methods are visited breadth-first from mainMethod,
        // and mCount numbers them in that order.
        List workList = new ArrayList();
        workList.add( mainMethod );
        alreadyAnalyzed.add( mainMethod );
        int mCount = 1, csCount;
        while( !workList.isEmpty() ) {
            IMethod current = (IMethod) workList.remove( 0 );
            /* The call sites for a method */
            Set callS = _cga.getCallSites( current );
            // csCount restarts for each method and advances for every call site, even one with no
            // source-code target. So label 2.3 is the third call site of the second method
            // visited.
            csCount = 1; //call site counter
            if ( callS != null ) {
                Iterator i = callS.iterator();
                while( i.hasNext() ) {
                    ICallSite cs = (ICallSite) i.next();
                    /* The callable methods for a call site */
                    Set csMethods = cs.getCalledIMethods();
                    if ( csMethods != null ) {
                        Iterator iM = csMethods.iterator();
                        while( iM.hasNext() ) {
                            IMethod next = (IMethod) iM.next();
                            // Methods without source code are never queued or drawn.
                            // alreadyAnalyzed stops a callee from being queued a second time as a
                            // callee.
                            if ( _cga.analyzedFromSourceCode( next ) 
                                && !alreadyAnalyzed.contains( next ) ) {
                                workList.add( next );
                                alreadyAnalyzed.add( next );
                            }
                            // The edge is written even when next was seen before, so this graph
                            // keeps every call, not just the discovery tree.
                            if ( _cga.analyzedFromSourceCode( next )) {
                                writeDotFile( out, current, next, 
                                              new StringBuffer
                                              (String.valueOf( mCount ))
                                              .append( "." )
                                              .append( csCount ).toString() );
                            }
                        }
                    }
                    /* update call site counter */
                    csCount++;                    
                }
            }
            mCount++;
        }
        
    }

    /**
     * Runs a simple analysis, which skips call sites
     */
    private void runSimple( IMethod mainMethod, BufferedWriter out ) {
        /*** A Set for who has been analyzed ***/
        Set alreadyAnalyzed = new HashSet(); 
        /*** Run the analysis ***/
        _cga.run( mainMethod );    
        List workList = new ArrayList();
        workList.add( mainMethod );
        alreadyAnalyzed.add( mainMethod );
        while( !workList.isEmpty() ) {
            IMethod current = (IMethod) workList.remove( 0 );
            /* The methods called by a method */
            Set callM = _cga.getCalledIMethods( current );
            if ( callM != null ) {
                Iterator i = callM.iterator();
                while( i.hasNext() ) {
                    IMethod next = (IMethod) i.next();
                    // Unlike runDetailed, the edge is written only on first discovery. Each method
                    // therefore gets at most one incoming edge, forming a tree.
                    if ( _cga.analyzedFromSourceCode( next ) 
                         && !alreadyAnalyzed.contains( next ) ) {
                        workList.add( next );
                        alreadyAnalyzed.add( next );
                        writeDotFile( out, current, next, "" );
                    }
                }
            }
        }

    }

}
