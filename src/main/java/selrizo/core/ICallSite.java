package selrizo.core;

import java.util.Set;

import org.eclipse.jdt.core.IMethod;

/**
 * Defines the basic interface for a call site. a call site has an associated
 * position within the source code of a specific method, and a resolved set of
 * IMethods potentially called at that position. 
 */
public interface ICallSite {
    
    /**
     * 
     * @return  the IMethod in which this call site occurs
     */
    IMethod getMethod();
    
    /**
     * 
     * @return the start position of this call site's start within the source
     * code of getMethod()
     */
    int getStartPosition();
    
    /**
     * 
     * @return  the length of this call site within the source code of
     * getMethod()
     */
    int getLength();

    /**
     * 
     * @return  a Set of IMethods that can be called by this call site
     */
    Set getCalledIMethods();
}
