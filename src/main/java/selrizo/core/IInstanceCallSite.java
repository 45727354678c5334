package selrizo.core;

import java.util.Set;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;

/**
 * Defines the interface for an instance call site. Instance call sites can have
 * an arbitrary number of methods that are dispatched to during runtime. This
 * is a subinterface of ICallSite that, given a receiver type, returns the
 * method that can be called.
 */
public interface IInstanceCallSite extends ICallSite {
    
    /**
     * @return  A Set of IType that define the set of potential types the
     * reciever can be an instance of.
     */
    Set getReceiverITypes();

    /**
     * Finds the method that is called when the receiver is of type iType
     * @param iType The type of the receiver
     * @return the called method
     */
    IMethod getCalledIMethod( IType iType );
}
