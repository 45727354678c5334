package selrizo.internal.rta;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IInitializer;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

import selrizo.core.ICallGraphAnalysis;
import selrizo.core.ICallSite;
import selrizo.internal.rta.data.ASTMethod;
import selrizo.internal.rta.data.ASTType;
import selrizo.internal.rta.data.CallSite;
import selrizo.internal.rta.data.IWorklistMethod;
import selrizo.internal.rta.data.InstanceCallSite;
import selrizo.internal.rta.data.IWorklistType;
import selrizo.internal.types.SelrizoTypesException;

/**
 * A RTA (Rapid Type Analysis) implementation.
 * As specified in the ICallGraphAnalysis javadocs, this class provides methods
 * that serve for constructing call graphs (functions return sets of IMethods that are detected to be reachable from a specified method).
 *
 */
public class RTAnalysis implements ICallGraphAnalysis {
  /**
   * The worklist adds to these sets in place during run; they are never cleared, so a second run
   * adds to the first.
   */
  private Set reachableMethods; //IWorklistMethod(s) detected to be reachable
  private Set initializedTypes; //initialized types - the IWorklistType(s) that are created or have static methods called into.
  private TypeManager typeMgr;
  private Set javaProjects;
  private Map externalToInternalMethods; //IMethod as key and IWorklistMethod as value
  private Map internalToExternalMethods; //IWorklistMethod as key and IMethod as value
  /**
   * Set once populateMethods has built the two maps, and cleared by run. Every query method calls
   * it lazily, so the maps are built at most once per run.
   */
  private boolean methodsPopulated;

  /**
   * Creates an empty analysis; call run to build it.
   */
  public RTAnalysis(){
    reachableMethods = new HashSet();
    initializedTypes = new HashSet();
    javaProjects = new HashSet();
    externalToInternalMethods = new HashMap();
    internalToExternalMethods = new HashMap();
    methodsPopulated = false;
  }

  /**
   * Sets up a builder object and starts the construction process for the specified main method. Fills the reachable methods and initializedTypes.<br>
   * Returns void if the specified IMethod is not a main method.
   * @param m the method to start the analysis with. If this is not a main method, nothing happens.
   **/
  public void run(IMethod m){
    try {
	  if(!m.isMainMethod()) 
	    return; //bail out, this is not a "main" method, so nothing is to be done
	} catch(JavaModelException jme) {
	  // If the main-method check itself throws, the trace is printed and the analysis still goes
	  // on.
	  jme.printStackTrace();
	}

    try {
      //run the Garbage Collector so the memory measurement starts from a clean state
      System.gc(); System.gc(); System.gc(); System.gc(); System.gc();

      long startMem, startTime;
      // Heap in use before the build is total minus free. The later reading subtracts it, so only
      // the growth is printed.
      startMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
  	  startTime = System.currentTimeMillis();
      typeMgr = new TypeManager(m);
      RTAMethodWorklist wklist = new RTAMethodWorklist(typeMgr, reachableMethods, initializedTypes, javaProjects);
      // The main method is seeded first; build then works outward from it.
      wklist.buildMainMethod();
      wklist.build();
      methodsPopulated = false;
      // Milliseconds over 1000.0, so 1500 ms prints as 1.5 seconds.
      System.out.println((System.currentTimeMillis() - startTime)/1000.0 + " seconds");
      //the RTA build is done - get the used memory and print it. Then give also some infos about the statistics of the analysis
      System.gc(); System.gc(); System.gc(); System.gc(); System.gc();
      // Bytes over 1024*1024, so a growth of 3145728 bytes prints as 3.0 MB.
      System.out.println((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() - startMem)/(1024.0 * 1024.0) + " MB");
      wklist.printStat();
    } catch(SelrizoTypesException tte){
      tte.printStackTrace();
    }
  }

  /**
   * Constructs a set of IMethod(s) reachable in the program run.
   * @return a Set of IMethod(s) detected to be reachable. Returns an empty set if the run method has not been previously successfully invoked (or it has not been
   * invoked at all).
   */
  public Set getReachableIMethods(){
    if(!methodsPopulated)
      populateMethods();

    // Methods whose IMethod could not be found are absent. This is the map's live key view, so
    // removing from it also removes the mapping.
    return externalToInternalMethods.keySet();
  }
  
  /**
   * Constructs a set of IType(s) that are detected to be initialized in the program run.
   * @return a Set of IType objects reachable. Returns an empty set if the program has not been run before on any entry point.
   */
  public Set getInitializedITypes(){
    // This does not need the method maps. A type with no IType found adds null to the result.
    Set initializedITypes = new HashSet();
	for(Iterator it = initializedTypes.iterator(); it.hasNext(); ){
	  IWorklistType iwt = (IWorklistType)it.next();
	  IType iType = getIType(iwt);
	  initializedITypes.add(iType);
	}
    return initializedITypes;
  }

  /**
   * For a specified IMethod, returns the other IMethod(s) detected to be reachable from it.
   * @param method the IMethod that we need to determine the called IMethod(s) for.
   * @return a Set of IMethod(s) reachable from the specified one. Returns <code>null</code> if the specified method
   * is not among the reachable ones.
   */
  public Set getCalledIMethods(IMethod method){
    if(!methodsPopulated)
      populateMethods();

    IWorklistMethod internalM = (IWorklistMethod)externalToInternalMethods.get(method);
    // Unreachable methods and reachable ones with no IMethod both give null here.
    if(internalM == null)
      return null;

    Set set = internalM.getResolvedCallSites(); //ResolvedCallSite(s)
    Set result = new HashSet();
    for(Iterator it = set.iterator(); it.hasNext(); ){
      ResolvedCallSite rcs = (ResolvedCallSite)it.next();
      Set targets = rcs.resolvedTargets;
      for(Iterator it1 = targets.iterator(); it1.hasNext(); ){
        IWorklistMethod iwm = (IWorklistMethod)it1.next();
	    IMethod tgt = (IMethod)internalToExternalMethods.get(iwm);
        // Targets without an IMethod are dropped without notice.
        if(tgt != null)
          result.add(tgt);
      }
    }
	
	return result; 
  }

  /**
   * For a specified IMethod, returns a Set of ICallSite(s) found inside it.
   * @param method the specified IMethod
   * @return a Set of ICallSite objects. Returns <code>null</code> if the specified method
   * is not among the reachable ones.
   */
  public Set getCallSites(IMethod method){
    if(!methodsPopulated)
      populateMethods();

    IWorklistMethod internalM = (IWorklistMethod)externalToInternalMethods.get(method);
    if(internalM == null)
      return null;

    Set result = new HashSet();
    String internalMKey = internalM.getKey();
    Set resolvedSites = internalM.getResolvedCallSites(); //ResolvedCallSite(s)
    for(Iterator it = resolvedSites.iterator(); it.hasNext(); ){
      ResolvedCallSite rcs = (ResolvedCallSite)it.next();
      Set targetMethods = new HashSet();
      Set targetMethodKeys = new HashSet();
      // The CallSite is built with still-empty target sets, which the loop below fills.
      CallSite cs = rcs.isVirtual ? new InstanceCallSite(method, internalMKey, rcs.getPos(), rcs.getLength(), targetMethods, targetMethodKeys)
                                  : new CallSite(method, internalMKey, rcs.getPos(), rcs.getLength(), targetMethods, targetMethodKeys);
      Set targets = rcs.resolvedTargets;
      for(Iterator it1 = targets.iterator(); it1.hasNext(); ){
        IWorklistMethod tgt = (IWorklistMethod)it1.next();
        IMethod iMtgt = (IMethod)internalToExternalMethods.get(tgt);
        // Unmapped targets are logged and left out of both sets.
        if(iMtgt == null){
          System.out.println("IMethod not found for " + tgt);
          continue;
        }
        targetMethods.add(iMtgt);
        targetMethodKeys.add(tgt.getKey());
      }
      result.add(cs);
    }

    return result;
  }

  /**
   * For a specified IMethod, checks whether the Java code corresponding to it
   * was analyzed or not (i.e., it is a source file or a binary one)
   * @param method the specified IMethod
   * @return <code>true</code> if the Java code corresponding to <code>method</code>
   * was analyzed, <code>false</code> otherwise
   */
  public boolean analyzedFromSourceCode(IMethod method){
    if(!methodsPopulated)
      populateMethods();
      
    IWorklistMethod internalM = (IWorklistMethod)externalToInternalMethods.get(method);
    if(internalM == null)
      return false;
      
    return (internalM instanceof ASTMethod);
    
  }
  
  /**
   * For a specified call site, returns such an ICallSite internal representation, if found; if not, returns <code>null</code>.
   * @param method the IMethod that contains the call site
   * @param pos the starting position of the call site
   * @param length the length (positions) of the call site
   */
  public ICallSite getCallSite(IMethod method, int pos, int length){
    if(!methodsPopulated)
      populateMethods();

    IWorklistMethod internalM = (IWorklistMethod)externalToInternalMethods.get(method);
    if(internalM == null) //really nothing can be done; if it was not reachable, the information has simply not been "prepared" for the client, at all
      return null;
    String internalMKey = internalM.getKey();
    Set resolvedSites = internalM.getResolvedCallSites(); //ResolvedCallSite(s)
    ResolvedCallSite rcs = null;
	// rcs is reset after each miss, so after the loop it is non-null only if a site matched pos
	// and length exactly. The first match wins.
	for(Iterator it = resolvedSites.iterator(); it.hasNext(); ){
      rcs = (ResolvedCallSite)it.next();
	  if(rcs.getPos() == pos && rcs.getLength() == length)
	    break;
      rcs = null;
	}
	if(rcs == null)
      return null;

    Set targetMethods = new HashSet();
    Set targetMethodKeys = new HashSet();
	CallSite cs = rcs.isVirtual ? new InstanceCallSite(method, internalMKey, pos, length, targetMethods, targetMethodKeys)
	                            : new CallSite(method, internalMKey, pos, length, targetMethods, targetMethodKeys);
    Set targets = rcs.resolvedTargets;
	IWorklistMethod tgt;
	IMethod iMtgt;
    for(Iterator it1 = targets.iterator(); it1.hasNext(); ){
	  tgt = (IWorklistMethod)it1.next();
      iMtgt = (IMethod)internalToExternalMethods.get(tgt);
      // Unmapped targets are left out, as in getCallSites.
      if(iMtgt == null)
        continue;
      targetMethods.add(iMtgt);
      targetMethodKeys.add(tgt.getKey());
    }
	return cs;
  }

  /**
   * Determines the IMethod(s) for which this computed call graph has the specified argument <b>method</b> among its list
   * of called IMethod(s). This method is useful for obtaining the set of "callCandidates" for the specified method.
   * @param method the method for which the caller set is returned.
   * @return a Set of IMethod(s) that have <b>method</b> among their called methods. Returns an empty <code>Set</code> if no method
   * was detected to call the specified argument.
   */
  public Set getCallingMethods(IMethod method){
  	if(!methodsPopulated)
      populateMethods();

  	IWorklistMethod wmethod = (IWorklistMethod)externalToInternalMethods.get(method);
  	Set result = new HashSet();
  	// Unlike the other queries, an unknown method gives an empty set, not null.
  	if(wmethod == null)
  	  return result;
  	// Scans every reachable method and all of its resolved sites, so each call costs time in
  	// proportion to the whole graph.
  	Iterator it = reachableMethods.iterator(); //IWorklistMethod(s)
  	while (it.hasNext()) { //while functions reachable
      IWorklistMethod m = (IWorklistMethod)it.next();
      IMethod iM = (IMethod)internalToExternalMethods.get(m);
      if(iM == null)
        continue;
      //  also see in the resolved call sites to see if the call can be dispatched(resolved) to the method passed as argument
      Set resolvedCSs = m.getResolvedCallSites();
      for(Iterator it1 = resolvedCSs.iterator(); it1.hasNext(); ){
        ResolvedCallSite rcs = (ResolvedCallSite)it1.next();
        //only call sites whose name and parameter count match are checked against the resolved targets
        if(rcs.methodName.equals(wmethod.getName()) && rcs.paramTypes.length == wmethod.getParameters().length){
          Set targets = rcs.resolvedTargets;
          if(targets.contains(wmethod)){
            result.add(iM);
          }
        }
      }
  	}
  	return result;
  }

  /**
   * Obtains the IType corresponding to the specified worklist type representation.
   * @param type the IWorklistType which must be corresponded to an IType
   * @return the IType associated to <b>type</b> or <code>null</code> if none was found for the argument type.
   */
  private IType getIType(IWorklistType type){
    String typeName = type.getCompleteName();
    IJavaProject ijp;
    IType iType = null;
    if(type instanceof ASTType){ //anonymous class or inner class
      int position = ((ASTType)type).getPosition();
	  // Only a positive position marks an anonymous class. Other AST types go through the name
	  // lookup below.
	  if(position > 0){ // anonymous
        return getAnonymousType((ASTType)type);
	  }
	}
    boolean found = false;
    // The first project that knows the name wins. A lookup error in one project is printed and the
    // next project is tried.
    for(Iterator it = javaProjects.iterator(); !found && it.hasNext(); ){
      ijp = (IJavaProject)it.next();
      try {
      	iType = ijp.findType(typeName);
      	if(iType != null)
      	  found = true;
      } catch(JavaModelException jme){
      	System.out.println(jme.getMessage());
      }
    }
    if(iType == null) //still not found! it can be really weird types...
 	  iType = getSecondaryIType(type.getCompleteName(), type.getPackageName(), type instanceof ASTType);

	return iType;
  }

  /**
   * Tries to get the IType for this type, returns <code>null</code> if it cannot be found.
   * @param completeName the complete name of the type to be found, that is like package.ToplevelClass$InnerClass$DeeperSubClass$...
   * @param packageName the package name of the type
   * @param isFromAST whether is from AST or not
   */
  private IType getSecondaryIType(String completeName, String packageName, boolean isFromAST){
    //we have here a mixture of transformations, as the AST binding are acting different
    String[] possTypeName = getAllPossSimpleNames(completeName, packageName);
	IType result = null;
	// Stops at the first project with a match. Within a project every unit, type and candidate
	// name is tried, and a later match overwrites an earlier one.
	for(Iterator it = javaProjects.iterator(); result == null && it.hasNext(); ){
      IJavaProject ijProj = (IJavaProject)it.next();
	  try {
	    IPackageFragment[] chl = ijProj.getPackageFragments();
	    IPackageFragment pkg = null;
	    for(int i = 0; i < chl.length; i++){
	  	  // Package fragments are matched by exact name. If none matches, this project is skipped.
	  	  if(chl[i].getElementName().equals(packageName)){
	  	    pkg = chl[i];
	  	    break;
	  	  }
	    }
        if(pkg != null){
	      ICompilationUnit[] units = pkg.getCompilationUnits();
	      IType[] types;
	      for(int i = 0; i < units.length; i++){
	        types = units[i].getAllTypes();
	        for(int j = 0; j < types.length; j++) {
		      for(int k = 0; k < possTypeName.length; k++){
	      	    if(types[j].getTypeQualifiedName().equals(possTypeName[k])){
	      	  	  result = types[j];
	      	  	}
	          }
	        }
	      }
        }
	  } catch(JavaModelException jme){
	    jme.printStackTrace();
	  }
	}
    // For AST types the candidate is narrowed to the nested type whose fully qualified name equals
    // completeName. The result is null if there is no such type, even when a candidate was found.
    if(isFromAST){
      // if we have a type coming from the AST - we may have undeclared inner classes, as they are now parsed/displayed; so recurse for them
      result = getInnerDeclaredType(result, completeName);
    } else {
      System.out.println("IType not found for " + completeName);
    }
    return result;
  }
  
  /**
   * Returns the child that is an IType and whose fully qualified name is specified in the argument.
   * @param elem the IJavaElement to be analyzed
   * @param name the fully qualified name of the IType to look for
   * @return IType found or <code>null</code>, if not found
   */
  private IType getInnerDeclaredType(IJavaElement elem, String name) {
    // Depth-first through nested types and methods (local classes). Fields and initializers are
    // not searched, and the first match is returned.
    if(elem == null)
      return null;
	if(elem instanceof IType && ((IType)elem).getFullyQualifiedName().equals(name)){
      return (IType)elem;
	} else if(elem instanceof IType){
      try {
        IJavaElement[] children = ((IType)elem).getChildren();
        for(int i = 0; i < children.length; i++){
          IType result = getInnerDeclaredType(children[i], name);
          if(result != null)
		    return result;
		}
	  } catch(JavaModelException jme){
		System.out.println(jme.getMessage());
	  }
	} else if(elem instanceof IMethod) {
	  try {
        IJavaElement[] children = ((IMethod)elem).getChildren();
        for(int i = 0; i < children.length; i++){
          IType result = getInnerDeclaredType(children[i], name);
          if(result != null)
		    return result;
		}
	  } catch(JavaModelException jme){
		System.out.println(jme.getMessage());
	  }
	}
	return null;
  }
  
  /**
   * Verifies whether the source AST-based informations can help in getting the anonymous type for this internal type informations
   * @return IType found for <code>type</code> or <code>null</code> if it cannot be found.
   */
  private IType getAnonymousType(ASTType type){
    // An anonymous class has no name to look up. Its parent is found by name, and the class itself
    // by the source offset stored as its position.
    IType result = getSecondaryIType(type.getParentName(), type.getPackageName(), true);
    if(result != null)
      result = getInnerDeclaredType(result, type.getPosition());
    else
      System.out.println("NOT FOUND ANON PARENT TYPE " + type.getParentName() + " " + type.getPackageName());
    return result;
  }
  
  /**
   * Returns the child that is an IType and whose starting offset is the position specified in the argument.
   * @param elem the IJavaElement to be analyzed
   * @param pos the starting offset of the IType(s) being searched for
   * @return IType found or <code>null</code>, if not found
   */
  private IType getInnerDeclaredType(IJavaElement elem, int pos) {
    // Unlike the name search, this one also enters fields and initializers, because an anonymous
    // class can sit in a field initializer or an initializer block.
    if(elem == null)
      return null;
	else if(elem instanceof IType){
	  try { 
	    IType t = (IType)elem;
		// Matched on the start offset of the type's whole source range.
		if(t.getSourceRange().getOffset() == pos){
          return t;
		} else {

          IJavaElement[] children = t.getChildren(); //types nested inside types
          for(int i = 0; i < children.length; i++){
            IType result = getInnerDeclaredType(children[i], pos);
            if(result != null)
		      return result;
		  }
	    }
	  } catch(JavaModelException jme){
		System.out.println(jme.getMessage());
	  }
	} else { //we must check inside methods, fields and initializers as well
      IJavaElement[] children = null; 
	  try {
        if(elem instanceof IMethod)
          children = ((IMethod)elem).getChildren();
	    else if(elem instanceof IField)
		  children = ((IField)elem).getChildren();
	    else if(elem instanceof IInitializer)
		  children = ((IInitializer)elem).getChildren();
	  } catch(JavaModelException jme){
		System.out.println(jme.getMessage());
	  }
	  // Elements of any other kind leave children null and yield null.
	  for(int i = 0; children != null && i < children.length; i++){
        IType result = getInnerDeclaredType(children[i], pos);
        if(result != null)
		  return result;
	  }
	}
	return null;
  }

  /**
   * Obtains all the possible names for this type (from the outermost declared name to the fully declared ones)
   * @param completeName the full internal name of the type
   * @param packageName the name of the package 
   * @return all simple names compatible with this input type, with the shortest names first, and the longest last
   */
  public String[] getAllPossSimpleNames(String completeName, String packageName){
    // For completeName "p.A$B.C" and packageName "p", name becomes "A$B.C" and the result is {"A",
    // "A$B", "A$B.C"}. Each separator is kept as it appears in the input.
    String name = completeName;
  	// The empty package is skipped, because substring(1) would then cut the first letter of the
  	// name.
  	if(completeName.indexOf(packageName) == 0 && !packageName.equals("")) // just to be sure that we can truncate it
  	  name = completeName.substring(packageName.length() + 1); //without the dot
  	// Only the length of this array matters; every entry is overwritten below.
  	String[] result = name.split("\\$|\\."); //one entry per name segment
    int indexDot, indexDollar, index;
    for(int i = 0; i < result.length; i++){
      if(i > 0){
        // From the second entry on, name starts with the separator left by the previous step, so
        // that separator is carried into the prefix.
        result[i] = result[i - 1] + name.charAt(0);
        name = name.substring(1);
      } else
       result[i] = "";

      indexDot = name.indexOf(".");
      indexDollar = name.indexOf("$");
      
      if(indexDot > -1){
        if(indexDollar > -1){
          index = (indexDot > indexDollar)? indexDollar : indexDot;
        } else
          index = indexDot;
      } else if(indexDollar > -1){
        index = indexDollar;
      } else
        index = name.length();
      // Appends the segment up to the next dot or dollar, whichever comes first.
      result[i] += name.substring(0, index);
      name = name.substring(index);
	}	

    return result;
  }

  /**
   * Gets the equivalent IMethod (if any) for the specified IWorklistMethod instance.
   * @return the associated IMethod or <code>null</code> if no association was found
   */
  private IMethod getIMethod(IWorklistMethod iwm){
    IMethod result = null;
    IWorklistType declaringClass = iwm.getDeclaringClass();
    IType declaringIType = getIType(declaringClass);
    
    IMethod crt;
    if(declaringIType != null){
      try {
        IMethod[] allMethods = declaringIType.getMethods();
        for(int i = 0; i < allMethods.length; i++){
          crt = allMethods[i];
	
          // The internal name "<init>" matches any constructor. Name and parameter count must both
          // agree before parameter types are compared.
          if((iwm.getName().equals(crt.getElementName()) || (iwm.getName().equals("<init>") && crt.isConstructor())) && iwm.getParameters().length == crt.getNumberOfParameters()){
            String[] params = crt.getParameterTypes();
            boolean found = true;
            String compareTo, compareToSign;
            for(int j = 0; found && j < params.length; j++){
              compareTo = iwm.getParameters()[j].getCompleteName();
              // Each parameter is tried in three signature forms: resolved qualified, unresolved
              // qualified and unresolved simple. For example, "java.lang.String" becomes
              // "Ljava.lang.String;", "Qjava.lang.String;" and "QString;". JDT reports source
              // methods with unresolved signatures and binary ones with resolved signatures.
              compareToSign = Signature.createTypeSignature(compareTo, true);
              if(!params[j].equals(compareToSign)){
                compareToSign = Signature.createTypeSignature(compareTo, false);
                if(!params[j].equals(compareToSign)){
                  compareToSign = Signature.createTypeSignature(Signature.getSimpleName(compareTo), false);
                  if(!params[j].equals(compareToSign)){
					// As a last try, an AST type's own simple name is used. An empty simple name
					// fails the match.
					if(iwm.getParameters()[j] instanceof ASTType){
                  	  //extra requirement for *AST* types which not have any fully-qualified name etc.
                      String simpleName = ((ASTType)iwm.getParameters()[j]).getSimpleName();
                      if(!simpleName.equals("")){
                        compareToSign = Signature.createTypeSignature(simpleName, false);
                        if(!params[j].equals(compareToSign))
                          found = false; //even a simple name specified in code cannot tell us the jdt internal representation for it
                      } else
                        found = false;
					} else {
                      found = false;
                    }
                  }
                }
              }
            }
            // The first method whose every parameter matches is returned.
            if(found)
              return crt;
          }
        }
      } catch(JavaModelException jme){
        System.out.println(jme.getMessage());
      }
    } else
      System.out.println("Declaring class for " + iwm.getKey() + " is null");
    return result;
  }

  /**
   * This method constructs the two maps for quick find of methods by internal and external representations.
   * (mappings between IMethod and IWorklistMethod).
   */
  private void populateMethods(){
    // Set before the loop, so the maps are built only once for this instance.
    methodsPopulated = true;
    IWorklistMethod iwm;
    IMethod im;
    for(Iterator it = reachableMethods.iterator(); it.hasNext(); ){
      iwm = (IWorklistMethod)it.next();
      im = getIMethod(iwm);
      // A method with no IMethod stays out of both maps, so every query treats it as unreachable.
      if(im == null){
        System.out.println("IMethod not found for " + iwm);
        continue;
      }
      internalToExternalMethods.put(iwm, im);
      // If two internal methods map to the same IMethod, the later one replaces the earlier one as
      // the value here.
      externalToInternalMethods.put(im, iwm);
     }
  }
}
