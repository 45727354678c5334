package selrizo.internal.rta.data;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.ITypeBinding;

/**
 * Singleton. Other types and package names load at construction. Classes, methods and their
 * relations load per package on the first lookup that names that package.
 */
public class InfoDictionary {

    private Map classInfos;
    private Map typesByName;
    private Map methodInfos;
    private Map methodInfosByClassId;
    private Map astMethods;
    private Map otherTypes;
    private Map packageIdByName;
    private Map packageNameById;
    private Map typeKeys;
    private Set loadedPackages;
    
    private static InfoDictionary instance;

    private InfoDictionary() {
        classInfos = new HashMap();
        typesByName = new HashMap();
        methodInfos = new HashMap();
        methodInfosByClassId = new HashMap();
        astMethods = new HashMap();
        otherTypes = new HashMap();
        packageIdByName = new HashMap();
        packageNameById = new HashMap();
        typeKeys = new HashMap();
        loadedPackages = new HashSet();
        
        // Load other types
        DataReader.v().loadAllOtherTypes(otherTypes, typesByName);
        
        // Load packages
        DataReader.v().loadAllPackages(packageIdByName, packageNameById);
    }

    public static InfoDictionary v() {
        if (instance == null) {
            instance = new InfoDictionary();
        }
        return instance;
    }
    
    public ASTType getOtherType(int typeId){
        Object result = otherTypes.get(new Integer(typeId));
        if(result != null)
        	return (ASTType)result;
        return null;
    }

    /**
     * Summary ids are unique within their package only, so classes and methods are keyed by the
     * package id and their own id together.
     */
    static String idKey(int pkgId, int id){
        return pkgId + "." + id;
    }

    /**
     * pkgId also decides which package gets loaded.
     */
    public ClassInfo getClassInfo(int classId, int pkgId){
    	Integer pkgIdInt = new Integer(pkgId); 
    	if(!loadedPackages.contains(pkgIdInt)) // if package not yet loaded
    		loadPackage(pkgIdInt);
    	
        Object result = classInfos.get(idKey(pkgId, classId));
        if(result != null)
        	return (ClassInfo)result;
        return null;
    }
    
    public ClassInfo getClassInfoForName(String className, int pkgId){
    	Integer pkgIdInt = new Integer(pkgId); 
    	if(!loadedPackages.contains(pkgIdInt)) // if package not yet loaded
    		loadPackage(pkgIdInt);
    	
        Object result = typesByName.get(className);
        if(result != null)
        	return (ClassInfo)result;
        return null;
    }
    
    /**
     * Lookup order is qualified name, then binary name for nested types, then the summary package,
     * and finally a new ASTType. Hits from the summary package return without recording a type
     * key.
     */
    public IWorklistType getTypeForBinding(ITypeBinding tb){
    	IWorklistType result = null;
    	
    	// Check if the type is in map by qualified name
    	String qName = tb.getQualifiedName();
        if(!qName.equals("")){
	        result = (IWorklistType)typesByName.get(qName);
	        if(result != null){
	        	setTypeKey(result, tb.getKey());
	        	return result;
	        }
        }
        
        // Check if the type is in map by binary name. Type variables, wildcards and captures may
        // have none.
        String bName = tb.getBinaryName();
        if(bName == null) bName = "";
        // For nested types the binary name differs from the qualified one, for example "a.B.C"
        // against "a.B$C".
        if(!tb.isTopLevel() && !tb.isPrimitive() && !tb.isArray() && !bName.equals("")){
        	result = (IWorklistType)typesByName.get(bName);
	        if(result != null){
	        	setTypeKey(result, tb.getKey());
	        	return result;
	        }
        }
        
        // Check if the type is in a precompiled package
    	if(tb.getPackage() != null){
	        int packageId = InfoDictionary.v().getPackageIdForName(tb.getPackage().getName());
	        // 0 means an empty or unknown package name.
	        if(packageId > 0){ // if package in summary
		        if(!qName.equals("")){
		        	// Check if its a class info or other type
		        	result = InfoDictionary.v().getClassInfoForName(qName, packageId);
	        		if(result != null)
	        			return result;
		        }
		        if(!tb.isTopLevel() && !tb.isPrimitive() && !tb.isArray() && !bName.equals("")){
		        	// Check if its a class info or other type
		        	result = InfoDictionary.v().getClassInfoForName(bName, packageId);
	        		if(result != null)
	        			return result;
		        }
	        }
    	}
        
        // If not found in the map, create a new object for it
        result = new ASTType(tb, false);
        
        // When both names exist and differ, the type is registered under each so that either
        // lookup hits later.
        if(qName.equals("") || bName.equals("") || qName.equals(bName)){
        	typesByName.put(result.getCompleteName(), result);
        }else{
        	typesByName.put(qName, result);
        	typesByName.put(bName, result);
        }
        setTypeKey(result, tb.getKey());
        return result;
    }
    
    public ASTType getOtherTypeForName(String typeName){
        Object result = typesByName.get(typeName);
        if(result != null)
        	return (ASTType)result;
        return null;
    }
    
    /**
     * The simple name follows the last dot: "p.Main" gives "Main", and a name without a dot is
     * kept whole. Any existing entry under className is replaced.
     */
    public ASTType getMainClass(String packageName, String className) { // to resolve the main method
	    // The last period in a fully qualified name defines the package and simple name
	    String simpleName = className.substring(className.lastIndexOf('.') + 1);
	    ASTType m = new ASTType(packageName, className, simpleName, false);
	    typesByName.put(className, m);
	    return m;
    }
        
    public MethodInfo getMethodInfoForId(int methodId, int declaringpkgId){
    	Integer pkgIdInt = new Integer(declaringpkgId); 
    	if(!loadedPackages.contains(pkgIdInt)) // if package not yet loaded
    		loadPackage(pkgIdInt);
    	
        Object result = methodInfos.get(idKey(declaringpkgId, methodId));
        if(result != null)
        	return (MethodInfo)result;
        return null;
    }
    
    public ASTMethod getASTMethod(String key){
        Object result = astMethods.get(key);
        if(result != null)
        	return (ASTMethod)result;
        return null;
    }
    
    public MethodInfo getClinitInfo(ClassInfo ci) {
	    // Static initializers take no parameters, hence the empty array.
	    return getMethodInfoByName("<clinit>", ci, new IWorklistType[0]);
    }
    
    public int getPackageIdForName(String pkgName) {
        if (pkgName.equals("")) {
            return 0;
        } else if (packageIdByName.containsKey(pkgName)) {
            return ((Integer)packageIdByName.get(pkgName)).intValue();
        } else {
            return 0;
        }
    }
    
    public String getPackageNameForId(int pkgId) {
    	Integer pkgIdInt = new Integer(pkgId);
    	if(packageNameById.containsKey(pkgIdInt)){
    		return (String) packageNameById.get(pkgIdInt);
    	}
    	return "";
    }
    
    /**
     * Returns null when the class has no methods in the summary.
     */
    public Map getMethodsByClass(ClassInfo ci) {
    	Integer packageId = new Integer(ci.getPackageId());
        // If package not yet loaded
    	if(!loadedPackages.contains(packageId))
    		loadPackage(packageId);
    	return (Map)methodInfosByClassId.get(idKey(ci.getPackageId(), ci.getClassId()));
    }
    
    // Get method by name and parameter types, where the declaring class is from summary
    public MethodInfo getMethodInfoByName(String name, IWorklistType declClass, IWorklistType[] paramTypes) {
		if(declClass instanceof ClassInfo){
			ClassInfo declClassInfo = (ClassInfo)declClass;
			int declClassId = declClassInfo.getClassId();
			Map methodsByName = (Map)methodInfosByClassId.get(idKey(declClassInfo.getPackageId(), declClassId));
			if(methodsByName != null){
				Set methods = (Set)methodsByName.get(name);
				if(methods != null){
					Iterator it = methods.iterator();
					// For each of the methods with given name:
					while(it.hasNext()){
						MethodInfo mi = (MethodInfo)it.next();
						IWorklistType[] params = mi.getParameters();
						if(params.length == paramTypes.length){
							// Check signatures
							boolean sameParams = true;
							for(int i = 0; i < params.length; i++){
								if(!paramTypes[i].equals(params[i])){
									sameParams = false;
									break;
								}
							}
							if(sameParams)
								return mi;
						}
					}
				}
			}
		}
		return null;
	}
    
    public void setMethodInfo(int methodId, MethodInfo mi){
        methodInfos.put(idKey(mi.getDeclaringPackageId(), methodId), mi);
    }
    
    public void setASTMethod(String key, ASTMethod m){
        astMethods.put(key, m);
    }
    
    public void printClassMap(){
        Iterator it = typesByName.keySet().iterator();
        while(it.hasNext()){
            Object key = it.next();
            System.out.print("String " + key);
            IWorklistType ci = (IWorklistType)typesByName.get(key);
            System.out.println(" -> " + ci.getCompleteName());
        }
    }
    
    /**
     * Linear scan over all other types. Returns 0 when the type is absent.
     */
    public int getOtherTypeId(ASTType otherType) {
        if (otherTypes.containsValue(otherType)) {
            Iterator it = otherTypes.keySet().iterator();
            while(it.hasNext()) {
                Integer n = (Integer)it.next();
                if (otherTypes.get(n).equals(otherType)) {
                    return n.intValue();
                }
            }
        }
        return 0;
    }
    
    /**
     * Keyed by the type object. A later key for the same type overwrites the earlier one.
     */
    private void setTypeKey(IWorklistType type, String typeKey){
    	typeKeys.put(type, typeKey);
    }
    
    
    public String getTypeKey(IWorklistType type){
    	return (String)typeKeys.get(type);
    }
    
    private void loadPackage(Integer packageId){
    	// Marked before reading, because loadAllMethodHasCallSite calls back into
    	// getMethodInfoForId for this same package. The order matters too: classes, then methods,
    	// then the relation files that look methods up.
    	loadedPackages.add(packageId);
    	
		// Load class infos for given package id (in classInfos, typesByName)
		DataReader.v().loadAllClasses(packageId, classInfos, typesByName);
		
		// Load method infos for given package id (in methodInfos, methodInfosByClassId)
    	DataReader.v().loadAllMethods(packageId, methodInfos, methodInfosByClassId);
    	
    	// Load methodInitializesClass for given methods in package id
    	DataReader.v().loadAllMethodInitializesClass(packageId, methodInfos);
    	
    	// Load methodInstantiatesClass for given methods in package id
    	DataReader.v().loadAllMethodInstantiatesClass(packageId, methodInfos);
    	
    	// Load methodHasCallSite for given package id
    	DataReader.v().loadAllMethodHasCallSite(packageId, methodInfos);
    }
    
    // Print some summary statistics
    public void printStat(PrintWriter pw){
		Iterator it = methodInfosByClassId.keySet().iterator();
		while(it.hasNext()){
			Object key = it.next();
			pw.println(key);
			Map map = (Map)methodInfosByClassId.get(key);
			if(map != null){
				Iterator it1 = map.keySet().iterator();
				while(it1.hasNext()){
					Object key1 = it1.next();
					pw.println(" -> " + key1);
					Set methods = (Set)map.get(key1);
					if(methods != null){
						Iterator it2 = methods.iterator();
						while(it2.hasNext()){
							pw.println("    -> " + it2.next());
						}
					}
				}
			}
		}
    }
}
