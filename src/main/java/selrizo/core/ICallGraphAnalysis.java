package selrizo.core;

import java.util.Set;

import org.eclipse.jdt.core.IMethod;

/**
 * Defines the basic interface for any analysis that computes a call graph. Each
 * call site and method must correspond to an element within a loaded project.
 */
public interface ICallGraphAnalysis {
    /**
     * Constructs a call graph.
     * @param mainMethod The entry point of the program
     */
	void run( IMethod mainMethod );
	
	/**
	 * @return    A Set of IMethods reachable from mainMethod. If
	 *            no methods in Eclipse correspond that way this returns
	 *            null.
	 */
	Set getReachableIMethods();
	
	/**
	 * @return	A set of ITypes representing all the types that are initialized
	 *          in the program. The set includes only those defined in the user
	 *          project (binary or source).
	 */
	Set getInitializedITypes();
	
	/**
	 * Returns the set of the IMethods which imd might call.
	 * @param  imd a method
	 * @return The set of the IMethods which imd might call
	 */
	Set getCalledIMethods( IMethod imd );
	
	/**
	 * Returns the set of call sites for a given IMethod
	 * @param imd A method with source code
	 * @return  A Set of ICallSite or null
	 */
	Set getCallSites( IMethod imd );
	
	/**
	 * Returns true if the passed in IMethod is a method for which source code is
	 * available. If false the call graph will not analyze the method.
	 * @param imd A method
	 * @return true if imd is a method for which source code is
	 * available.
	 */
	boolean analyzedFromSourceCode( IMethod imd );
	
	/**
	 * Retrieves the ICallSite corresponding to the range (start, start +
	 * length) if one exists within the source code of the method imd. Note that
	 * this only returns ICallSites that occur in methods for which source
	 * code is available. To access the representation of call sites which occur
	 * in methods for which no source code is available use the getCalledIMethods
	 * method instead.
	 * @param imd     an IMethod corresponding to a method with source code
	 * @param start   a position within the source code of a method
	 * @param length  the length in bytes of the position within the source code
	 *                of the method
	 * @return  The matching ICallSite or null if no match occurs
	 */
	ICallSite getCallSite( IMethod imd, int start, int length );
	
	/**
	 * Returns the set of all methods that call this method
	 * @param  imd  a method
	 * @return The set of all methods that call this method
	 */
	Set getCallingMethods( IMethod imd );
}
