package selrizo.internal.rta.data;

/**
 * A call-site record identified by summary ids. The enclosing method, receiver class and target
 * method objects are fetched from InfoDictionary on first get and then cached.
 */
public class CallSiteInfo implements IWorklistCallSite {
    
	/**
     *  Id of the package of the method to which this call-site belongs
     */
    private int packageId;
    /**
     *  Id of the method to which this call-site belongs
     */
    private int methodId;
    /**
     *  Method to which this call-site belongs
     */
    private MethodInfo method;
    
    /**
     *  Id of the package of the class of the var on which the call-site is made
     */
    private int varPackageId;
    
    /**
     *  Id of the class of the var on which the call-site is made
     */
    private int varClassId;
    
    /**
     *  Class of the var on which the call-site is made
     */
    private ClassInfo varClass;
    
    /**
     *  Id of the package of the target method of this call site 
     */
    private int targetPackageId;
    
    /**
     *  Id of the target method of this call site 
     */
    private int targetMethodId;
    
    /**
     *  Target method of this call site 
     */
    private MethodInfo targetMethod;
    
    private boolean virtual;
    
    /**
     * Ids default to 0 and virtual to false until the setters run.
     */
    public CallSiteInfo() {
        super();
    }

	private void populateEnclosingMethod() {
		method = InfoDictionary.v().getMethodInfoForId(methodId, packageId);
	}
    
	private void populateVarType() {
		varClass = InfoDictionary.v().getClassInfo(varClassId, varPackageId);
	}
	
    private void populateTargetMethod() {
    	targetMethod = InfoDictionary.v().getMethodInfoForId(targetMethodId, targetPackageId);
    }
    
    /**
     * @return Returns the method.
     */
    public MethodInfo getMethod() {
    	// A null lookup result is not cached, so each later get looks up again. Changing methodId
    	// after a successful get does not refresh the cached object.
    	if(method == null) {
    		populateEnclosingMethod();
    	}
        return method;
    }
    /**
     * @param method The method to set.
     */
    public void setMethod(MethodInfo method) {
        this.method = method;
    }
    /**
     * @return Returns the methodId.
     */
    public int getMethodId() {
        return methodId;
    }
    /**
     * @param methodId The methodId to set.
     */
    public void setMethodId(int methodId) {
        this.methodId = methodId;
    }
    /**
     * @return Returns the packageId.
     */
    public int getPackageId() {
        return packageId;
    }
    /**
     * @param packageId The packageId to set.
     */
    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }
    /**
     * @return Returns the targetMethod.
     */
    public MethodInfo getTargetMethod() {
    	// Same lazy rule as getMethod: resolved from targetMethodId and targetPackageId on first
    	// non-null lookup.
    	if(targetMethod == null) {
    		populateTargetMethod();
    	}
        return targetMethod;
    }
    /**
     * @param targetMethod The targetMethod to set.
     */
    public void setTargetMethod(MethodInfo targetMethod) {
        this.targetMethod = targetMethod;
    }
    /**
     * @return Returns the targetMethodId.
     */
    public int getTargetMethodId() {
        return targetMethodId;
    }
    /**
     * @param targetMethodId The targetMethodId to set.
     */
    public void setTargetMethodId(int targetMethodId) {
        this.targetMethodId = targetMethodId;
    }
    /**
     * @return Returns the targetPackageId.
     */
    public int getTargetPackageId() {
        return targetPackageId;
    }
    /**
     * @param targetPackageId The targetPackageId to set.
     */
    public void setTargetPackageId(int targetPackageId) {
        this.targetPackageId = targetPackageId;
    }
    /**
     * @return Returns the varClass.
     */
    public ClassInfo getVarClass() {
    	// Resolved from varClassId and varPackageId, with the same caching rule as the other
    	// getters.
    	if(varClass == null) {
    		populateVarType();
    	}
        return varClass;
    }
    /**
     * @param varClass The varClass to set.
     */
    public void setVarClass(ClassInfo varClass) {
        this.varClass = varClass;
    }
	public int getVarClassId() {
		return varClassId;
	}
	public void setVarClassId(int varClassId) {
		this.varClassId = varClassId;
	}
    public int getVarPackageId() {
		return varPackageId;
	}
	public void setVarPackageId(int varPackageId) {
		this.varPackageId = varPackageId;
	}
	public boolean isVirtual() {
		return virtual;
	}
	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}
	
	/**
	 * Compares methodId, targetMethodId and varClassId with their package ids, since ids are
	 * unique within their package only. virtual is ignored.
	 */
	public boolean equals(Object o) {
		if(o instanceof CallSiteInfo) {
			CallSiteInfo csi = (CallSiteInfo)o;
			if(methodId == csi.methodId && targetMethodId == csi.targetMethodId
					&& varClassId == csi.varClassId && packageId == csi.packageId
					&& targetPackageId == csi.targetPackageId && varPackageId == csi.varPackageId) return true; else return false; 
		}
		return false;
	}
	
	public int hashCode() {
		// Sum of the ids compared in equals, without their package ids. For example, (1,2,3) and
		// (3,2,1) both hash to 6 but are unequal.
		return methodId + targetMethodId + varClassId;
	}
}
