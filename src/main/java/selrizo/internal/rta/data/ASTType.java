/*
 * Represents a type in the worklist, built either from a JDT type binding or from names supplied
 * directly, with a flag for whether it came from summary data. Equality compares package name and
 * complete name, while the hash uses the complete name alone, which equal objects share.
 * getAllPossSimpleNames derives the nested-name prefixes a type can be referred by.
 */
package selrizo.internal.rta.data;

import org.eclipse.jdt.core.dom.ITypeBinding;

public class ASTType implements IWorklistType {

    private String completeName;
    
    private String simpleName;

    private String packageName;
    
    private boolean fromSummary; 
    
    private String declaringTypeBinaryName;
    
    private int anonTypePos;
    
    /**
     * Non-top-level, non-primitive, non-array types use the binary name, with $ separators, so
     * nested and anonymous types get distinct names. An empty qualified name also falls back to
     * the binary name. Types without a binary name (type variables, wildcards, captures) keep the
     * qualified name.
     */
    public ASTType(ITypeBinding itb, boolean fromSummary) {
    	completeName = itb.getQualifiedName();
    	if(completeName.equals("")) {
    		completeName = itb.getBinaryName();
    	}
    	
    	if(!itb.isTopLevel() && !itb.isPrimitive() && !itb.isArray() && itb.getBinaryName() != null) {
    		completeName = itb.getBinaryName();
    	}
    	
    	// A binding without a package, or whose package name is null or "UNNAMED", gets the empty
    	// package name.
    	if(itb.getPackage() == null) {
    		packageName = "";
    	} else {
    		packageName = itb.getPackage().getName();
        	if(packageName == null || packageName.equals("UNNAMED")) {
        		packageName = "";
        	}
    	}
    	
        this.fromSummary=fromSummary;
        simpleName=itb.getName();
    }
    
    /**
     * Stores the names exactly as given; the complete name is not checked against the package.
     */
    public ASTType(String pkg, String cls, String simpleName, boolean fromSummary) {
        completeName=cls;
        packageName=pkg;
        this.fromSummary=fromSummary;
        this.simpleName=simpleName;
    }
    
    /**
     * Until this is called, the parent name stays null and the position 0.
     */
    public void setPosition(int pos, String parentName) {
    	declaringTypeBinaryName = parentName;
    	anonTypePos = pos;
    }
    
    public String getParentName() {
    	return declaringTypeBinaryName;
    }
    
    public int getPosition() {
    	return anonTypePos;
    }
    
    public String getCompleteName() {
        return completeName;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isFromSummary() {
    	return fromSummary;
    }
    
    public String getSimpleName() {
    	return simpleName;
    }
    
    /**
     * Strips the package prefix, then builds one entry per segment split at '.' or '$', each entry
     * being the previous one plus the next separator and segment. For package "p" and name
     * "p.A$B", name becomes "A$B", giving "A" then "A$B".
     */
    public String[] getAllPossSimpleNames() {
    	String name = completeName;
    	if(completeName.indexOf(packageName) == 0 && !packageName.equals("")) {
    		name = completeName.substring(packageName.length() + 1);
    	}

    	String [] result = new String[name.split("\\$|\\.").length];

    	for(int i = 0; i < result.length; i++) {
    		if(i > 0) {
        		// From the second pass on, name starts with the separator that ended the previous
        		// segment, so it is carried into the prefix and dropped from name.
        		result [i] = result[i-1] + name.charAt(0);
        		name = name.substring(1);
        	} else {
        		result[i] = "";
        	}

    		int index;
    		
    		int indexDot = name.indexOf(".");
    		int indexDollar = name.indexOf("$");
    		
    		// Cuts at whichever separator comes first, or at the end when neither remains.
    		if(indexDot > -1) {
    			if(indexDollar > -1) {
    				index = indexDot > indexDollar ? indexDollar : indexDot;
    			} else {
    				index = indexDot;
    			}
    		} else {
    			if(indexDollar > -1) {
    				index = indexDollar;
    			} else {
    				index = name.length();
    			}
    		}
    		
    		result[i] += name.substring(0, index);
        	
    		name = name.substring(index);
    	}
    	
    	return result;
    }
    
    public int hashCode() {
    	return completeName.hashCode();
    }
    
	public boolean equals(Object other) {
		
		if (other instanceof ASTType) {
			ASTType astC = (ASTType) other;
			if(packageName.equals(astC.packageName) && completeName.equals(astC.completeName)) return true; 
		}
		
		return false;
	}

	public String toString() {
		return completeName;
	}

}
