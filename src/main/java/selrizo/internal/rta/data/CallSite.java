/*
 * Records a call site as the calling method plus the start offset and length of the call in its
 * source, along with the set of methods it may call. Two sites are equal when calling method,
 * start and length match; the called-method set is not compared.
 */
package selrizo.internal.rta.data;

import java.util.Set;

import org.eclipse.jdt.core.IMethod;

import selrizo.core.ICallSite;

/* A basic implementation of a ICallSite */
public class CallSite implements ICallSite {

    private IMethod callingMethod;
    
    private int startPos;

	private int len;

	protected Set calledMethods; 	
	
    private CallSite() {}
    
    public CallSite(IMethod callingMethod, String callingMethodKey, int startPos, int len,
	    Set calledMethods, Set calledMethodKeys) {
    	this.callingMethod = callingMethod;
    	this.startPos = startPos;
    	this.len = len;
    	// Keeps the caller's set itself, not a copy, and getCalledIMethods returns it unchanged.
    	this.calledMethods = calledMethods;
    }

    public IMethod getMethod() {
    	return callingMethod;
    }

    public int getStartPosition() {
    	return startPos;
    }

    public int getLength() {
    	return len;
    }
    
    public Set getCalledIMethods() {
    		return calledMethods;
    }
    
    public String toString() {
    	return startPos + " " + len;
    }
    
    public boolean equals(Object obj) {
    	if (obj instanceof CallSite) {
    		CallSite cs = (CallSite) obj;
    		if (callingMethod.equals(cs.callingMethod) &&
    			startPos == cs.startPos &&
    			len == cs.len) {
    			
    			return true;
    		} else {
    			return false;
    		}
    	} else {
    		return false;
    	}
    }
    
    /**
     * Sums the three fields compared by equals, so equal sites hash alike.
     */
    public int hashCode() {
    	return callingMethod.hashCode() + startPos + len;
    }
}
