package selrizo.internal.rta.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import selrizo.internal.rta.ResolvedCallSite;

/**
 * This is the data structure that holds information about a method.
 */
public class MethodInfo implements IWorklistMethod
{
	/**
	 * Identity of a MethodInfo, with its package: equals and hashCode use this id, so it must be
	 * set before the object is put in a hashed collection.
	 */
	private int methodId;
	private String name;
	
	// Its return type
	private int returnTypeId;
	/**
	 * A value above 0 marks a user-defined type looked up with getClassInfo; 0 or below sends
	 * returnTypeId to getOtherType instead.
	 */
	private int returnPackageId;
	private IWorklistType returnType;
	
	// Its arguments
	// paramTypeIds[i][0] contains the packageid of the i-th parameter.
	// paramTypeIds[i][1] contains the classid of the i-th parameter.
	private int[][] paramTypeIds;
	/**
	 * Filled lazily from paramTypeIds on first use unless setParamTypes supplied it, in which case
	 * no lookup is done.
	 */
	private IWorklistType[] paramTypes;
	
	// Its declaring class
	private int declaringClassId;
	private int declaringPackageId;
	private ClassInfo declaringClass;
	
	// Its modifiers bit-field
	private int modifiers;
	
	// Classes instantiated but not initialized in this method (NEW)
	private List instantiatedClassIds;
	/**
	 * Built once from instantiatedClassIds on the first getInstantiatedClasses call; ids added
	 * after that call are not reflected.
	 */
	private Set instantiatedClasses;
	
	// Classes initialized in this method (NEW)
	private List initializedClassIds = new ArrayList();
	/**
	 * Built once from initializedClassIds on the first getInitializedClasses call; ids added after
	 * that call are not reflected.
	 */
	private Set initializedClasses;
	
	// Its call sites
	private Set callSites;
	
	// Its resolved call sites
	private Set resolvedCallSites;

	/**
	 * Creates a new method info object.
	 */
	public MethodInfo()
	{
		// create instantiated classes list
		instantiatedClassIds = new ArrayList();
        
		// create sets for call sites 
		this.callSites = new HashSet();
		// Duplicates are dropped according to the elements' own equals.
		this.resolvedCallSites = new HashSet();
	}

	/**
	 * Fills the IWorklistType field that represents the type of the
	 * return value of this method.
	 */
	private void populateReturnType()
	{
		// Same rule as the parameters: a package id above 0 means a ClassInfo, otherwise the type
		// id alone selects another kind of type.
		if (this.returnPackageId > 0) // it is a user defined type
			this.returnType = InfoDictionary.v().getClassInfo(this.returnTypeId,
							this.returnPackageId);
		else
			this.returnType = InfoDictionary.v().getOtherType(this.returnTypeId);		
	}

	/**
	 * Fills the IWorklistType array field that contains the types of the
	 * parameters that this method requires.
	 */
	private void populateParamTypes()
	{
		// paramTypeIds must be set first; an empty array yields an empty parameter list.
		this.paramTypes = new IWorklistType[this.paramTypeIds.length];
		for (int i = 0; i < this.paramTypes.length; i++)
		{
			// Column 0 is the package id and column 1 the class id, so getClassInfo receives them
			// in reverse order: class first, then package.
			if (this.paramTypeIds[i][0] > 0) // it is a user defined type
				this.paramTypes[i] = InfoDictionary.v().getClassInfo(this.paramTypeIds[i][1],
											this.paramTypeIds[i][0]);
			else
				this.paramTypes[i] = InfoDictionary.v().getOtherType(this.paramTypeIds[i][1]);
			
		}
	}
	
	/**
	 * Fills the field that contains the ClassInfo representation
	 * of the class that declares this method.
	 */
	private void populateDeclaringClass()
	{
		this.declaringClass = InfoDictionary.v().getClassInfo(this.declaringClassId,
						this.declaringPackageId);
	}
	
	/**
	 * Fills the Set that contains the IWorklistTypes that this
	 * method sequentially initializes (NEW)
	 */
	private void populateInitializedClasses()
	{
		this.initializedClasses = new HashSet();
		for (Iterator it = initializedClassIds.iterator(); it.hasNext(); )
		{
			// Each loop pass consumes two entries, package id then class id, matching the order
			// setInitializedClassId appends them.
			Integer pkgId = (Integer)it.next();
			// An odd-length list means a dangling package id; this fails hard instead of dropping
			// it.
			if (it.hasNext())
			{
				Integer clsId = (Integer)it.next();
				this.initializedClasses.add(InfoDictionary.v().getClassInfo(
										clsId.intValue(), pkgId.intValue()));
			}
			else // should never happen
			{
				throw new RuntimeException("initialized classes ids not in pairs!");
			}
		}
	}
	
	/**
	 * Fills the Set that contains the IWorklistTypes that this
	 * method instantiates but does not initialize (NEW)
	 */
	private void populateInstantiatedClasses()
	{
		this.instantiatedClasses = new HashSet();
		for (Iterator it = instantiatedClassIds.iterator(); it.hasNext(); )
		{
			// Pairs are read as in populateInitializedClasses, e.g. [3,7,3,9] gives classes (pkg
			// 3, cls 7) and (pkg 3, cls 9).
			Integer pkgId = (Integer)it.next();
			if (it.hasNext())
			{
				Integer clsId = (Integer)it.next();
				this.instantiatedClasses.add(InfoDictionary.v().getClassInfo(
										clsId.intValue(), pkgId.intValue()));
			}
			else // should never happen
			{
				throw new RuntimeException("instantiated classes ids not in pairs!");
			}
		}
	}
	
	/**
	 * Obtains a set with the resolved invoke expressions of this
	 * method.
	 * @return a set with resolved call site expressions.
	 */
	public Set getResolvedCallSites()
	{
		return this.resolvedCallSites;
	}
	
	/**
	 * Obtains the ClassInfo representation of the class that
	 * declares this method.
	 * @return the ClassInfo representation object of the declaring class.
	 */
	public IWorklistType getDeclaringClass()
	{
		// Resolved once and cached; setDeclaringClass bypasses the lookup entirely.
		if (this.declaringClass == null)
			this.populateDeclaringClass();

		return this.declaringClass;
	}
	
	/**
	 * Obtains a human-readable description of this method.
	 * @return a human-readable description of this method.
	 */
	public String getKey()
	{
		// All three parts are resolved here because the key is built straight from the cached
		// objects.
		if (this.declaringClass == null)
			this.populateDeclaringClass();
		
		if (this.returnType == null)
			this.populateReturnType();
		
		if (this.paramTypes == null)
			this.populateParamTypes();
				
		// Result shape is declaringName + "/" + returnType + name + "(" + p1,p2,... + ")"; the
		// return type goes in through its toString, the parameters through getCompleteName.
		String result = this.declaringClass.getCompleteName() + "/" +
					this.returnType + this.name + "(";
		
		for (int i = 0; i < paramTypes.length; i++)
			result += ((i > 0 ? "," : "") + paramTypes[i].getCompleteName());
			
		result += ")";
		
		return result;
	}
	
	/**
	 * Obtains the IWorklistType that represents the type of the
	 * value returned by this method.
	 * @return the<code>IWorklistType</code> representing the return type
	 * of this method.
	 */
	public IWorklistType getReturnType()
	{
		// Checked before the cache, so even with a return type given through setReturnType a
		// nonzero returnTypeId is still required.
		if (this.returnTypeId == 0)
			throw new RuntimeException("WEIRD - type with id 0");
		
		if (this.returnType == null)
			this.populateReturnType();
			
		return this.returnType;
	}
	
	/**
	 * Obtains an array containing the IWorklistTypes representing the
	 * types of the arguments needed by this method.
	 * @return an array of <code>IWorklistType</code> representing the 
	 * parameter types of this method.
	 */
	public IWorklistType[] getParameters()
	{
		if (this.paramTypes == null)
			this.populateParamTypes();
			
		return this.paramTypes;
	}
	
	/**
	 * Adds a resolved call site to this MethodInfo.
	 * @param rcs
	 */
	public void addResolvedCallSite(ResolvedCallSite rcs)
	{
		this.resolvedCallSites.add(rcs);
	}
	
	/////////////////////// Setters and getters ///////////////////////////

	/**
	 * Obtains the declaring class Id.
	 * @return the ClassId of the class that declares this method.
	 */
	public int getDeclaringClassId()
	{
		return declaringClassId;
	}

	/**
	 * Sets the declaring class Id.
	 * @param declaringClassId ClassId of the declaring class.
	 */
	public void setDeclaringClassId(int declaringClassId)
	{
		this.declaringClassId = declaringClassId;
	}
	
	/**
	 * Obtains the declaring class PackageId.
	 * @return the PackageId of the class that declares this method.
	 */
	public int getDeclaringPackageId()
	{
		return declaringPackageId;
	}

	/**
	 * Sets the declaring class PackageId.
	 * @param declaringPackageId PackageId of the declaring class.
	 */
	public void setDeclaringPackageId(int declaringPackageId)
	{
		this.declaringPackageId = declaringPackageId;
	}
	
	/**
	 * Obtains the MethodId assigned to this method
	 * in the InfoDictionary.
	 * @return the id assigned to this method by InfoDictionary.
	 */
	public int getMethodId()
	{
		return methodId;
	}

	/**
	 * Sets the MethodId assigned to this method in the
	 * InfoDictionary.
	 * @param methodId the id assigned to this method by
	 * InfoDictionary. The method can be uniquely identified by
	 * this number.
	 */
	public void setMethodId(int methodId)
	{
		this.methodId = methodId;
	}

	/**
	 * Obtains the name of this method.
	 * @return the name of this method.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name of this method.
	 * @param name the name of this method.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Obtains an array with the parameter types of this method.
	 * paramTypeIds[i][0] contains the packageid of the i-th parameter.
	 * paramTypeIds[i][1] contains the classid of the i-th parameter.
	 * @return an array with the parameters types of this method.
	 */
	public int[][] getParamTypeIds()
	{
		return paramTypeIds;
	}

	/**
	 * Sets an array with the parameter types of this method.
	 * paramTypeIds[i][0] must contain the packageid of the i-th parameter.
	 * paramTypeIds[i][1] must contain the classid of the i-th parameter.
	 * @param paramTypeIds the parameter types of this method.
	 */
	public void setParamTypeIds(int[][] paramTypeIds)
	{
		this.paramTypeIds = paramTypeIds;
	}
	
	/**
	 * Sets the IWorklistTypes of this method's parameters.
	 * Use if parameters aren't stored in InfoDictionary.
	 * @param paramTypes - an array with the parameter types.
	 */
	public void setParamTypes(IWorklistType[] paramTypes)
	{
		this.paramTypes = paramTypes;
	}
	
	/**
	 * Sets the IWorklistType of this method's return value.
	 * Use if the return value isn't stored in InfoDictionary.
	 * @param returnType the type of the return value.
	 */
	public void setReturnType(IWorklistType returnType)
	{
		this.returnType = returnType;
	}

	/**
	 * Obtains the PackageId of the type of the return value
	 * of this method.
	 * @return the PackageId of the type of the return value
	 * of this method.
	 */
	public int getReturnPackageId()
	{
		return returnPackageId;
	}

	/**
	 * Sets the PackageId of the type of the return value
	 * of this method.
	 * @param returnPackageId the PackageId of the type of the return value
	 * of this method.
	 */
	public void setReturnPackageId(int returnPackageId)
	{
		this.returnPackageId = returnPackageId;
	}

	/**
	 * Obtains the ClassId in PackageId returnPackageId that represents
	 * the return type of this method.
	 * @return the ClassId of the class representing the return type of
	 * this method.
	 */
	public int getReturnTypeId()
	{
		return returnTypeId;
	}

	/**
	 * Sets the ClassId in PackageId returnPackageId that represents the
	 * return type of this method.
	 * @param returnTypeId the ClassId of the class representing the return type
	 * of this method.
	 */
	public void setReturnTypeId(int returnTypeId)
	{
		this.returnTypeId = returnTypeId;
	}
	
	/**
	 * Sets the declaring class of this method.
	 * Use if the declaring class isn't stored in InfoDictionary.
	 * @param declaringClass a ClassInfo object representing the class that declares this method.
	 */	
	public void setDeclaringClass(ClassInfo declaringClass)
	{
		this.declaringClass = declaringClass;
	}
	
	/**
	 * Obtains the call sites of this method.
	 * @return a set with the CallSites.
	 */
	public Set getCallSites()
	{
		return this.callSites;
	}
	
	/**
	 * Adds a call site to this method.
	 * @param csi the call site to add.
	 */
	public void setCallSite(CallSiteInfo csi)
	{
		this.callSites.add(csi);
	}
	
	/**
	 * Obtains the set of IWorklistTypes that are sequentially initialized
	 * in this method. (NEW)
	 * @return a set with the initialized classes.
	 */
	public Set getInitializedClasses()
	{
		if (this.initializedClasses == null)
			this.populateInitializedClasses();

		return this.initializedClasses;
	}
	
	/**
	 * Obtains the set of IWorklistTypes that are instantiated but not
	 * initialized in this method. (NEW)
	 * @return a set with the instantiated but not initialized classes.
	 */
	public Set getInstantiatedClasses()
	{
		if (this.instantiatedClasses == null)
			this.populateInstantiatedClasses();

		return this.instantiatedClasses;
	}

	/**
	 * Adds an initialized class to this method.
	 * @param classPkgId PackageId of the initialized class.
	 * @param classId ClassId of the initialized class.
	 */
	public void setInitializedClassId(Integer classPkgId, Integer classId)
	{
		// Package id first, class id second; the populate methods depend on this pairing.
		this.initializedClassIds.add(classPkgId);
		this.initializedClassIds.add(classId);
		
	}
	
	/**
	 * Adds an instantiated but not initialized class to this method.
	 * @param classPkgId PackageId of the instantiated but not yet initialized class.
	 * @param classId ClassId of the instantiated but not yet initialized class.
	 */
	public void setInstantiatedClassId(Integer classPkgId, Integer classId)
	{
		// Same pairing as setInitializedClassId: package id, then class id.
		this.instantiatedClassIds.add(classPkgId);
		this.instantiatedClassIds.add(classId);
	}
	
	/**
	 * Sets the modifiers field of this method.
	 * @param modifiers Bit-encoding of this method's modifiers.
	 */
	public void setModifiers(int modifiers)
	{
		this.modifiers = modifiers;
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * Obtains a String representation of this method info object.
	 * It contains the following:
	 * - methodId, declaringClassPkgId, declaringClassId
	 * - returnClassPkgId, returnClassId, methodName
	 * - paramClassPkgId1, paramClassId1, ..., 
	 * paramClassPkgId_n, paramClassId_n
	 * Does not contain the call sites and the classes
	 * instantiated/initialized by this method.
	 * @return a String representation of this method info object.
	 */
	public String toString()
	{
		String result =
				"Method id:" + this.methodId + 
				", " + this.declaringPackageId + "." + this.declaringClassId
				+ " " + this.returnPackageId + "." + this.returnTypeId
				+ " " + this.name
				+ "(";

		// Uses the raw id pairs, so paramTypeIds must be set even when paramTypes was supplied
		// directly.
		for (int i = 0; i < paramTypeIds.length; i++)
			result += ((i > 0 ? "," : "") + this.paramTypeIds[i][0]
			                               + "." + this.paramTypeIds[i][1]);

		result += ")";

		return result;
	}
	
	/**
	 * Compares the MethodId and package of this MethodInfo with another object.
	 * Returns false if the other is not a MethodInfo object.
	 * @param other the object to compare to.
	 * @return true if the other is a MethodInfo object with the same
	 * MethodId in the same package, false otherwise.
	 */
	public boolean equals(Object other)
	{
		// Method ids are unique within their package only. Two infos with the same methodId and
		// package are equal whatever their other fields hold.
		if (!(other instanceof MethodInfo)) return false;
		
		MethodInfo mi = (MethodInfo)other;
		
		if (this.methodId == mi.methodId && this.declaringPackageId == mi.declaringPackageId)
			return true;
			
		return false;
	}
	
	/**
	 * Returns the MethodId assigned to this MethodInfo object.
	 * @return the MethodId of this method.
	 */
	public int hashCode()
	{
		// Consistent with equals, which compares methodId and the package.
		return this.methodId;
	}
}
