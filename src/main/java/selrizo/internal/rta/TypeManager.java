package selrizo.internal.rta;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.dom.CompilationUnit;

import selrizo.internal.rta.data.ASTType;
import selrizo.internal.rta.data.IWorklistType;
import selrizo.internal.rta.data.InfoDictionary;
import selrizo.internal.types.ASTManager;
import selrizo.internal.types.SelrizoTypesException;

/**
 * Keeps the direct subtype map built during analysis, the parsed compilation unit of the entry
 * method, and the summary record of that method's declaring class.
 */
public class TypeManager {

	private Map typeHierarchy;
	
	private Map allTypeHierarchy;

	private CompilationUnit mainMethodCU;
	
	private final boolean keepASTs = true;

	private ASTManager astMgr;
	
	private IWorklistType mainDeclaringClass;

	/**
	 * Parsing the entry method's compilation unit happens here, so a parse failure makes
	 * construction throw SelrizoTypesException. The main class is looked up by the declaring type's
	 * package name and fully qualified name.
	 */
	public TypeManager(IMethod m) throws SelrizoTypesException {

		astMgr = new ASTManager(keepASTs);

		typeHierarchy = new HashMap();
		allTypeHierarchy = new HashMap();

		mainMethodCU = astMgr.createCompilationUnit(m
				.getCompilationUnit());
		
		String mainDeclPkg = m.getDeclaringType().getPackageFragment()
		.getElementName();
        String mainDeclCls = m.getDeclaringType().getFullyQualifiedName();

        mainDeclaringClass = InfoDictionary.v().getMainClass(mainDeclPkg, mainDeclCls);
    }
	
	/**
	 * Returns null when parsing fails; the exception is printed, not rethrown.
	 */
	public CompilationUnit getCU(ICompilationUnit icu) {
		try {
			return astMgr.createCompilationUnit(icu);
		} catch (SelrizoTypesException tte) {
			tte.printStackTrace();
			return null;
		}
	}
	
	public CompilationUnit getMainMethodCU() {
		return mainMethodCU;
	}

	public IWorklistType getMainDeclaringClass() {
		return mainDeclaringClass;
	}
	
	/**
	 * Returns null, not an empty set, when no direct subtype was recorded, so callers must check.
	 */
	public Set getDirectSubtypes(IWorklistType type) {
		if(typeHierarchy.containsKey(type)) {
			return (Set) typeHierarchy.get(type);
		}
		
		return null;
	}
	
	/**
	 * The result always contains type itself. Each call recomputes the closure and overwrites the
	 * cached entry for type.
	 */
	public Set getAllSubtypes(IWorklistType type) {
		//first find all subtypes for type (including type)
		Set result = new HashSet();
		result.add(type);
		findAllSubtypes(type, result);
		
		//store the result in the allTypeHierarchy
		allTypeHierarchy.put(type, result);
		
		return result;
	}
	
	/**
	 * Assumes the hierarchy has no cycles. A type reachable through several parents is walked once
	 * per path.
	 */
	private void findAllSubtypes(IWorklistType type, Set result) {
		
		//first check if type is at least in the typeHierarchy
		if(typeHierarchy.containsKey(type)) {
			//then process all subtypes and add them to the result set
			Set subclasses = (Set) typeHierarchy.get(type);
			result.addAll(subclasses);
			//find all subtypes for each subtype - recursive
			Iterator it = subclasses.iterator();
			while(it.hasNext()) {
				findAllSubtypes((IWorklistType) it.next(), result);
			}
		} else {
			return; //the type does not have any subtypes
		}
	}
	
	public void addInHierarchy(IWorklistType parent, IWorklistType child) {
		
		if(child instanceof ASTType && child.getCompleteName().equals("java.lang.String")) {
			throw new RuntimeException("STOP");
		}
		
		// The set is created on a parent's first use. Adding the same child twice leaves one
		// entry, by the child's equals and hashCode.
		if (!typeHierarchy.containsKey(parent)
				|| typeHierarchy.get(parent) == null) {
			typeHierarchy.put(parent, new HashSet());
		}

		//find the set of subclasses for this parent
		Set subCls = (Set) typeHierarchy.get(parent);
		//put the child into the set
		subCls.add(child);
	}

	/**
	 * Prints to System.out when pw is null. Each parent is followed by its children, marked " -> "
	 * with their runtime class. Parent order follows HashMap iteration and is unspecified.
	 */
	public void printHierarchy(PrintWriter pw) {

		Iterator it = typeHierarchy.keySet().iterator();
		while (it.hasNext()) {
			IWorklistType key = (IWorklistType) it.next();
			if (pw == null) {
				System.out.println(key);
			} else {
				pw.println(key);
			}
			Set set = (Set) typeHierarchy.get(key);

			Iterator it1 = set.iterator();
			while (it1.hasNext()) {
				IWorklistType subcls = (IWorklistType) it1.next();
				if (pw == null) {
					System.out.println(" -> " + subcls.getClass() + " " + subcls);
				} else {
					pw.println(" -> " + subcls.getClass() + " " + subcls);
				}
			}
		}
	}
}
