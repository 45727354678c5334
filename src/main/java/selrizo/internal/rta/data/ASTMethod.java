/*
 * Describes an analysed method by key, name, declaring type, return type and parameter types, and
 * collects the resolved call sites found for it. Identity rests on the key alone, so instances
 * with the same key are interchangeable in sets and maps whatever their other fields hold.
 */
package selrizo.internal.rta.data;

import java.util.HashSet;
import java.util.Set;

import selrizo.internal.rta.ResolvedCallSite;

public class ASTMethod implements IWorklistMethod {

    private String key;

    private IWorklistType declaringClass;

    private String name;

	private IWorklistType returnType;

    /**
     * Starts empty; addResolvedCallSite adds to it and getResolvedCallSites hands out this same
     * set, so callers see later additions.
     */
    private Set resolvedCallSites;

	private IWorklistType[] parameters;

    public ASTMethod(String key, String name, IWorklistType declaringClass, IWorklistType returnType, IWorklistType[] parameters) {
    	this.key=key;
    	this.name=name;
        this.declaringClass=declaringClass;
        this.returnType=returnType;
        this.parameters=parameters;
        resolvedCallSites=new HashSet();
    }

    public Set getResolvedCallSites() {
    	return resolvedCallSites;
    }
    
    public IWorklistType getDeclaringClass() {
        return declaringClass;
    }

    public String getKey() {
    	return key;
    }
    
    public String getName() {
        return name;
    }

    public IWorklistType[] getParameters() {
        return parameters;
    }

    public IWorklistType getReturnType() {
        return returnType;
    }

    public void addResolvedCallSite(ResolvedCallSite rcs) {
    	resolvedCallSites.add(rcs);
    }

    public String toString() {
    	String pNames = "";
		// Joins every parameter but the last with a trailing comma, then appends the last;
		// parameters A and B give "A,B", none gives "()".
		for(int i = 0; i < getParameters().length - 1; i++) {
			pNames += getParameters()[i] + ",";
		}
		
		if(getParameters().length > 0) {
			pNames+= getParameters()[getParameters().length - 1];
		}
		
    	return getReturnType().toString() + " " + getName() + "("+ pNames + ") KEY:" + getKey();
    }
    
    public boolean equals(Object other) {
    	if (other instanceof ASTMethod) {
    		ASTMethod astM= (ASTMethod) other;
    		return key.equals(astM.key);
    	}
    	return false;
    }
    
    public int hashCode() {
    	return key.hashCode();
    }
	
}
