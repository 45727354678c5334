/*
 * Maps each receiver type of an instance call site to the called method declared in that type,
 * building the table lazily from the inherited set of called methods.
 */
package selrizo.internal.rta.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;

import selrizo.core.IInstanceCallSite;

public class InstanceCallSite extends CallSite implements IInstanceCallSite {

	private Map typesToMethods;
	private boolean receiversPopulated = false;

	public InstanceCallSite(IMethod callingMethod, String callingMethodKey,
							int startPos, int len,
							Set calledMethods, Set calledMethodKeys) {
		super(callingMethod, callingMethodKey, startPos, len, calledMethods, calledMethodKeys);
	}
	
	public Set getReceiverITypes() {
		if(receiversPopulated == false)
			populateReceivers();
		return typesToMethods.keySet();
	}
	
	public IMethod getCalledIMethod(IType receiverType) {
		if(receiversPopulated == false)
			populateReceivers();
		return (IMethod)typesToMethods.get(receiverType);
	}
	
	/**
	 * Runs once, on first use by either getter; each called method is filed under its declaring
	 * type, so when two share a declaring type only the one iterated last remains.
	 */
	private void populateReceivers() {
		receiversPopulated = true;
		typesToMethods = new HashMap();
		Iterator it = calledMethods.iterator();
		while(it.hasNext()) {
			IMethod crt = (IMethod)it.next();
			IType declType = crt.getDeclaringType();
			typesToMethods.put(declType, crt);
		}		
	}
}
