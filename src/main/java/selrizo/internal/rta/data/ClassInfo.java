package selrizo.internal.rta.data;

/**
 * A class record loaded from the summary. Superclass, interfaces and package name are resolved
 * from ids through InfoDictionary on first access.
 */
public class ClassInfo implements IWorklistType {

    /**
     * Identifier for the class, unique within its package
     */
    private int classId;
    
    /**
     * Package ID
     */
    private int packageId;

    /**
     * Name of the package of the class
     */
    private String packageName;
    
    /**
     * Class name (Complete Name)
     */
    private String completeName;
    
    /**
     * Modifiers
     */
    private int modifiers;
    
    /**
     * SuperClass ID
     */
    private int superClassId;
    
    /**
     * Super Class Package ID
     */
    private int superPackageId;
    
    /**
     * SuperClass
     */
    private ClassInfo superClass;
    
    /**
     * IDs of implemented Interfaces
     */
    private int [][] interfaceIds;
    
    /**
     * Interfaces
     */
    private ClassInfo [] interfaces;
    
    public ClassInfo() {
        super();
    }
    
	/**
	 * Both ids zero means there is no superclass in the summary. superClass then stays null, and
	 * every getSuperClass call repeats this check.
	 */
	private void populateSuper() {
		//Important to note that sometimes we 
		//query for anonymous classes from users
		//application .. therefore, they do not have
		//any super-class defined in the summary..
		if(!(superPackageId == 0 && superClassId == 0)) {
			superClass = InfoDictionary.v().getClassInfo(superClassId, superPackageId);
		}
	}

	private void populateInterfaces() {
		// Each row is {packageId, classId}. interfaceIds must be set before the first
		// getInterfaces call, or this throws NullPointerException.
		interfaces = new ClassInfo[interfaceIds.length];
		for(int i = 0; i < interfaceIds.length; i++) {
			interfaces[i] = InfoDictionary.v().getClassInfo(interfaceIds[i][1], interfaceIds[i][0]);
		}
	}

    public int getClassId() {
        return classId;
    }
    public void setClassId(int classId) {
        this.classId = classId;
    }
    public String getCompleteName() {
        return completeName;
    }
    public void setCompleteName(String completeName) {
        this.completeName = completeName;
    }
    public int[][] getInterfaceIds() {
        return interfaceIds;
    }
    public void setInterfaceIds(int[][] interfaceIds) {
        this.interfaceIds = interfaceIds;
    }
    public ClassInfo[] getInterfaces() {
    	if(interfaces == null) {
    		populateInterfaces();
    	}
        return interfaces;
    }
    public void setInterfaces(ClassInfo[] interfaces) {
        this.interfaces = interfaces;
    }
    public int getPackageId() {
        return packageId;
    }
    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }
    public String getPackageName() {
    	// Looked up once from packageId, then cached. A null result is looked up again next time.
    	if(packageName == null) {
    		packageName = InfoDictionary.v().getPackageNameForId(packageId);
    	}
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public ClassInfo getSuperClass() {
    	if(superClass == null) {
    		populateSuper();
    	}
        return superClass;
    }
    public void setSuperClass(ClassInfo superClass) {
        this.superClass = superClass;
    }
    public int getSuperClassId() {
        return superClassId;
    }
    public void setSuperClassId(int superClassId) {
        this.superClassId = superClassId;
    }
    public int getSuperPackageId() {
        return superPackageId;
    }
    public void setSuperPackageId(int superPackageId) {
        this.superPackageId = superPackageId;
    }
    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }
    
    /**
     * Always true: every ClassInfo describes a summary entry, unlike ASTType, which takes the
     * flag.
     */
    public boolean isFromSummary() {
        return true;
    }
  
    public String toString() {
    	return "ClassInfo:" + completeName;
    }
    
    /**
     * Class ids are unique within their package only, so equality compares classId and packageId;
     * the hash uses classId alone. Names are not compared.
     */
    public boolean equals(Object other) {
    	if(other instanceof ClassInfo) {
    		if(classId == ((ClassInfo)other).classId && packageId == ((ClassInfo)other).packageId) return true; else return false;
    	}
    	return false;
    }
    
    public int hashCode() {
    	return classId;
    }
}
