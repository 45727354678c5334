package selrizo.internal.rta;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import selrizo.internal.rta.data.ASTMethod;
import selrizo.internal.rta.data.ASTType;
import selrizo.internal.rta.data.CallSiteInfo;
import selrizo.internal.rta.data.ClassInfo;
import selrizo.internal.rta.data.IWorklistMethod;
import selrizo.internal.rta.data.IWorklistType;
import selrizo.internal.rta.data.InfoDictionary;
import selrizo.internal.rta.data.MethodInfo;
import selrizo.internal.types.StartupClasses;

/**
 * This class implements the RTA algorithm. It contains the worklist that stores
 * the reachable methods that still need to be processed. Each new reachable
 * method is added to the worklist.
 * It contains methods to add call graph edges and to add instantiated/initialized classes.
 * It also implements the visitor pattern: library and user method visitors.
 *
 */
public class RTAMethodWorklist {

	// all classes that are directly instantiated (in the ICFG) and their subclasses
	private Set instantiatedClasses = new HashSet();	
	/**
	 * Shared with the caller, which passed it in; every class whose static initialization is
	 * required is added here, library ClassInfo and user ASTType alike.
	 */
	private Set initializedClasses;
	private Set reachableMethods;
	/**
	 * A set, so a method queued twice is processed once. Only methods not yet in alreadyAnalyzed
	 * are added.
	 */
	private Set worklist;
	/**
	 * Maps a declared receiver type to the Set of ResolvedCallSite objects still waiting for
	 * instantiated subtypes of that type.
	 */
	private Map pendingCallSites; // places where we do not know the receiver 
	
	private TypeManager typeMgr; // TODO: better integrate & merge into TypeManager
	/**
	 * Methods already taken off the worklist or recorded as done. addCGEdge checks this before
	 * queueing, so each method is processed at most once.
	 */
	private Set alreadyAnalyzed; 
	private Set javaProjects;
	
	// TODO: performance improvement: have a single caching ASTParser
	private Map iCompilationUnits;
	
	/**
	 * Constructs the method worklist given the reachable methods set used for extraction
	 * 
	 * @param typeMgr the TypeManager
	 * @param reachableMethodSet the set of reachable methods that are extracted during worklist processing
	 * @param initializedTypes set of initialized classes that are extracted during worklist processing
	 * @param jProjects set that receives the accessible Java projects of the workspace
	 */
	public RTAMethodWorklist(TypeManager typeMgr, Set reachableMethodSet, Set initializedTypes, Set jProjects) {
		this.reachableMethods = reachableMethodSet;
		this.worklist = new HashSet();
		this.pendingCallSites = new HashMap();
		this.typeMgr = typeMgr;		
		this.alreadyAnalyzed = new HashSet();
		// The caller's set is filled here, not copied, so the caller sees the Java projects found
		// below.
		this.javaProjects = jProjects;
		this.initializedClasses = initializedTypes;
		this.iCompilationUnits = new HashMap();
		// gets all IProjects that relate to this workspace and puts them in the javaProjects set
		// javaProjects is later used to resolve classes; if only unqualified name is given
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		// The startup classes are processed only after every field is assigned, because that step
		// already writes to worklist, reachableMethods and typeMgr.
		for (int i = 0; i < projects.length; i++) {
			IProject project = projects[i];		
			try {
				// Only open projects with the Java nature are kept. A CoreException from one
				// project is printed, and the loop moves on to the next project.
				if (project.isAccessible() && project.hasNature(JavaCore.NATURE_ID)) {
						javaProjects.add(JavaCore.create(project));	
				}				
			} catch(CoreException ce) {
				ce.printStackTrace();
			}
		}
		
		// update our data structures with information about java built-in classes
		this.processStartupClasses();
	}
	
	/**
	 * Processes the startup classes file to find additional information about startup classes
	 */	
	private void processStartupClasses() {
		String[][] sClasses = StartupClasses.getClasses();
		for (int i=0; i<sClasses.length; i++) {
			String pkgName = sClasses[i][0];
			String clsName = sClasses[i][1];
			int pkgId = InfoDictionary.v().getPackageIdForName(pkgName);		
			ClassInfo ci = InfoDictionary.v().getClassInfoForName(clsName, pkgId);
			// java.lang.Object is not added to the type hierarchy here
			if (!clsName.equals("java.lang.Object"))
				this.addToTypeHierarchy(ci);
		}
		
		// process startup classes for instantiation
		sClasses = StartupClasses.getInstanceClasses();
		for (int i=0; i<sClasses.length; i++) {
			String pkgName = sClasses[i][0];
			String clsName = sClasses[i][1];			
			int pkgId = InfoDictionary.v().getPackageIdForName(pkgName);		
			ClassInfo ci = InfoDictionary.v().getClassInfoForName(clsName, pkgId);
				
				// Instance rows whose class is not found in the dictionary are skipped, not added
				// to the instantiated set.
				if (ci != null) {
				if (!clsName.equals("java.lang.Object"))
					this.addToTypeHierarchy(ci);
				
				this.addInstantiatedClass(ci);	
			}
		}
		
		// TODO: how to optimize/avoid? startup methods should be subset of library methods
		// X is a startup method of A iff:
		// A is used in main method (with new or declared as parameter)
		// X is defined in A
		// e.g. all public methods declared in A
		String [][] startupMethods = StartupClasses.getMethods();
		for (int i=0; i<startupMethods.length; i++) {
			String name = startupMethods[i][4];
			int packageId = InfoDictionary.v().getPackageIdForName(startupMethods[i][0]);
			ClassInfo declClass = InfoDictionary.v().getClassInfoForName(startupMethods[i][1], packageId);
			// Each row holds five fixed columns: package at 0, class at 1, method name at 4. Then
			// come (package, type) pairs, one per parameter. A row of length 9 gives (9-5)/2 = 2
			// parameters, read from columns 5/6 and 7/8.
			IWorklistType [] paramTypes = new IWorklistType[(startupMethods[i].length-5)/2]; // -5 is offset, 2 comes from pairs of parameters  
			for (int j=0; j<paramTypes.length; j++) {
				packageId = InfoDictionary.v().getPackageIdForName(startupMethods[i][5+j*2]);
				// Parameters with a positive package id are resolved as classes. Any other id is
				// looked up with getOtherTypeForName.
				if (packageId > 0)				
					paramTypes[j] = InfoDictionary.v().getClassInfoForName(startupMethods[i][6+j*2], packageId);
				else
					paramTypes[j] = InfoDictionary.v().getOtherTypeForName(startupMethods[i][6+j*2]);	
			}
			MethodInfo mi = InfoDictionary.v().getMethodInfoByName(name, declClass, paramTypes);
			// Found startup methods are seeded as both queued and reachable. A missing one is only
			// reported, and the analysis goes on without it.
			if (mi != null) {
				this.worklist.add(mi);
				this.reachableMethods.add(mi);
			} else {
				System.out.println("Lib method not found in the summary! " + declClass + ":" + name);
			}
		}
	}
	
	/**
	 * Computes immediate callees of the main method and adds them to reachable methods
	 */
	public void buildMainMethod() {
		ASTNode mainMethodAST = typeMgr.getMainMethodCU();
		IWorklistType cls = typeMgr.getMainDeclaringClass();
		MainMethodVisitor rtaVisitor = new MainMethodVisitor(this, cls);
		
		// The visitor must run first, because hasStaticInitializer reports what it found in the
		// main class.
		mainMethodAST.accept(rtaVisitor);
		
		// if we have static initializers add it to the worklist as well
		if (rtaVisitor.hasStaticInitializer()) {
			// The key must match the one built in addInitializedClass(ASTType), so both paths get
			// the same ASTMethod from the dictionary.
			String methodKey = cls.getCompleteName() + "/<clinit>";
			ASTMethod clinit = InfoDictionary.v().getASTMethod(methodKey);

			if (clinit == null) {
				clinit = new ASTMethod(methodKey, "<clinit>", cls, InfoDictionary.v().getOtherTypeForName("void"), new IWorklistType[0]);
			}
			
			addMethodAfterAnalysis(clinit);
		}		
	}
	
	/**
	 * Records a method as reachable and done without queueing it. The build loop will then never
	 * process it again.
	 */
	public void addMethodAfterAnalysis(IWorklistMethod m) {
		this.reachableMethods.add(m);
		this.markAsAnalyzed(m);
	}
	
	/**
	 * Builds the call graph
	 */
	// TODO: excessive println -> replace with logging
	public void build() {
		
		// invariant: all methods in worklist must be reachable
		while (!this.worklist.isEmpty()) {
			// Any element will do, because the order of processing does not change the final
			// reachable set.
			IWorklistMethod method = (IWorklistMethod) worklist.iterator().next();		
			this.worklist.remove(method);
			// The method is marked before its body is visited. A recursive call back to it then
			// adds an edge but does not queue it again.
			this.markAsAnalyzed(method);			
			
			if (method instanceof MethodInfo) {
				processLibMethod((MethodInfo) method);
			} else if (method.getDeclaringClass() instanceof ASTType) {
				// traverse the AST tree of the method and process resolved call sites
				ICompilationUnit icu = findICU((ASTType) method.getDeclaringClass());

				// On a cache miss, the slow workspace search is used instead.
				if (icu == null) {
					icu = findSecondaryICU((ASTType) method.getDeclaringClass());
				}
				
				CompilationUnit cu = typeMgr.getCU(icu);
				
				// If no compilation unit is found, the method is silently skipped, and it stays
				// marked as analyzed.
				if (cu != null) {
					String methodName = method.getName();
					
					// implicit call to default constructor
					if (methodName.equals("<init>")) {	
						ConstructorVisitor cVisitor = new ConstructorVisitor(this, method.getDeclaringClass(), method);
						cu.accept(cVisitor);
						// Without an explicit this(...) or super(...) call, the constructor
						// implicitly calls the parent's no-argument constructor. An edge is added
						// for that call.
						if (!cVisitor.hasCalledAnotherConstructor()) {
							IWorklistType parent = cVisitor.getParent();
							String key = cVisitor.getParentDefaultConstrKey();

							if (parent != null && key == null)
								key = parent + "/<init>()";							
							
							if (parent != null && key != null) {
								addCGEdge(method, null, 
										-1, -1,
										key, "<init>", // always in the form: classX<init>()
										parent, InfoDictionary.v().getOtherTypeForName("void"), new IWorklistType[0],
										false);
							}
						}
						
						// A class that declares a finalizer gets an edge from its constructor to
						// finalize(), so the finalizer counts as reachable.
						if (cVisitor.hasFinalizer()) {
							String fKey = cVisitor.getFinalizerKey();
							addCGEdge(method, 
									null, -1, -1,
									fKey, "finalize",	
									method.getDeclaringClass(), 
									InfoDictionary.v().getOtherTypeForName("void"), new IWorklistType[0],
									false);
						}
					} else if (methodName.equals("<clinit>")) {						
						StaticInitializerVisitor iVisitor = new StaticInitializerVisitor(this, 
								method.getDeclaringClass(), method); // TODO: remove last arg?
						cu.accept(iVisitor);
						
						// we had a static initializer; add it to reachable methods
						if (iVisitor.hasStaticInitializer()) {
							// A user <clinit> becomes reachable only here, when the class really
							// has a static initializer. addInitializedClass(ASTType) only queues
							// it.
							this.addMethodAfterAnalysis(method);
						}						
					} else {
						// The method is looked up by its binding key. A user method with a
						// compilation unit but no declaring node is a hard error.
						ASTNode methodAST = cu.findDeclaringNode(method.getKey());
						
						// method body can be null (MethodVisitor deals with this)					
						if (methodAST != null) {
							MethodVisitor rtaVisitor = new MethodVisitor(this, method);
							methodAST.accept(rtaVisitor);
						} else
							throw new RuntimeException("Method AST is null in non-null cu!" + method.getKey());
					}
				}
								
			} else {
				// Only library MethodInfo objects and methods declared in an ASTType can be
				// processed. Anything else stops the build.
				throw new RuntimeException(method.getKey() + " has declaring class not of type ASTClass!");				
			}
		}
	}

	/**
	 * MethodInfo case:
	 * Process all calls of this library method:
	 * - all possible user methods for given signature
	 * -- any instantiated class in array/collection that is a subtype of parameter type
	 * -- all classes that have method with given signature
	 * - TODO: all instances (incl. loaded primitives) returned by the method?
	 * After this, the RTA method visitor is invoked on the user methods
	 * 
	 * Note, this method is called during the analysis only
	 * @param mi the library method's info
	 */
	private void processLibMethod(MethodInfo mi) {
		// visit all classes that needs to be "initialized"
		Set inits = mi.getInitializedClasses();
		Iterator initIt = inits.iterator();
		while (initIt.hasNext()) {
			ClassInfo cls = (ClassInfo) initIt.next();	
			addToTypeHierarchy(cls);
		}
		
		// visit all the instantiated classes (NOTE: might be instances of subclasses, not exact)
		Set insts = mi.getInstantiatedClasses();
		Iterator instIt = insts.iterator();
		while (instIt.hasNext()) {
			ClassInfo cls = (ClassInfo) instIt.next();
			addToTypeHierarchy(cls);			
			addInstantiatedClass(cls);
		}
		
		// process all the call sites of this method 
		Set sites = mi.getCallSites();
		Iterator siteIt = sites.iterator();
		while (siteIt.hasNext()) {
			CallSiteInfo csi = (CallSiteInfo) siteIt.next();
			if (csi.isVirtual()) {
				IWorklistType [] params = csi.getTargetMethod().getParameters();
				// A call to a no-argument start() returning void, on a receiver that implements
				// java.lang.Runnable, is modelled as a virtual call to run() on that receiver.
				if (csi.getTargetMethod().getName().equals("start") 
						&& params.length == 0 && csi.getTargetMethod().getReturnType().getCompleteName().equals("void")
						&& implementsInterface(csi.getVarClass(), "java.lang.Runnable")) {
					this.processVirtualCall(mi, csi.getVarClass(), "run", params, -1, -1);
				} else {
					// AccessController.doPrivileged(...) is modelled as a call to run() on the
					// type of its first parameter.
					if (csi.getTargetMethod().getName().equals("doPrivileged")
							&& params.length >= 1 && csi.getVarClass().getCompleteName().equals("java.security.AccessController")) {
						this.processVirtualCall(mi, params[0], "run", new IWorklistType[0], -1, -1);						
					} else
						this.processVirtualCall(mi, csi.getVarClass(), csi.getTargetMethod().getName(), params , -1, -1);
				}
			} else {
				// Non-virtual calls go straight to their target. The receiver class is first added
				// to the hierarchy so that its <clinit> gets queued.
				this.addToTypeHierarchy(csi.getVarClass());
				MethodInfo tgt = csi.getTargetMethod();
				addCGEdge(mi, null, -1, -1, tgt, false);
			}
		}
	}
	
	/**
	 * Returns true iff the given class implements (maybe indirectly) the given interface
	 */
	private boolean implementsInterface(ClassInfo ci, String interf) {
		// Checks the class itself, then its interfaces transitively. Superclasses are not walked.
		if (ci.getCompleteName().equals(interf))
			return true;
		
		ClassInfo [] interfs = ci.getInterfaces();
		for (int i=0; i<interfs.length; i++) {
			if (this.implementsInterface(interfs[i], interf))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Add the ITypeBinding to the instantiation set
	 * - also add all the subclasses (they are implicitly instantiated)
	 * - resolve pending call sites
	 * @param itb
	 */
	public void addInstantiatedClass(ITypeBinding itb) {
		IWorklistType cls = InfoDictionary.v().getTypeForBinding(itb);
		
		// For user types, the binding is passed as the instance so that processRcvClass can search
		// its declared methods. Library classes serve as both arguments.
		if (cls instanceof ClassInfo) { 
			addInstantiatedClass(cls, cls);
		} else {
			addInstantiatedClass(itb, cls);
		}
	}
	
	/**
	 * Add the ClassInfo to the instantiation set
	 * - also add all the subclasses (they are implicitly instantiated)
	 * - resolve pending call sites
	 * @param ci
	 */
	public void addInstantiatedClass(ClassInfo ci) {
		addInstantiatedClass(ci, ci);
	}
	
	/**
	 * The actual instantiation adding functionality
	 * @param obj actual type of the instance
	 * @param cls IWorklistType of the instance
	 */
	private void addInstantiatedClass(Object obj, IWorklistType cls) {
		// The class must be in the instantiated set before pending sites are resolved, because
		// processRcvClass only dispatches to instantiated classes.
		this.instantiatedClasses.add(cls);
		// Note that in the case of ClassInfo instantiation, these are all known subclass
		// for ASTType we do not have this information and it should be ignored
				
		// try to resolve pending methods (resulted from method calls on the declared type cls) 
		resolvePending(obj, cls);
	}
	
	/**
	 * Given a new instantiation resolves corresponding pending call sites (i.e. adds corresponding edges to the call graph)
	 * @param newType ITypeBinding/ClassInfo that is instantiated
	 * @param cls IWorklistType that is instantiated 
	 */
	public void resolvePending(Object newType, IWorklistType cls) {
		if (this.pendingCallSites.keySet().isEmpty()) return; // no pending call sites to resolve
		
		Iterator it = this.pendingCallSites.keySet().iterator();
		while (it.hasNext()) {
			IWorklistType type = (IWorklistType) it.next();
			if (this.pendingCallSites.get(type) != null) {
				// A pending site is re-dispatched only when the new class is a subtype of the
				// site's declared receiver type.
				if (this.typeMgr.getAllSubtypes(type).contains(cls)) {
					Set callSites = (Set) this.pendingCallSites.get(type);
					Iterator callSiteIt = callSites.iterator();
					while (callSiteIt.hasNext()) {
						ResolvedCallSite callSite = (ResolvedCallSite) callSiteIt.next();					
						// The calling method is null because the site is already registered with
						// its caller. Passing the existing rcs only adds targets to it.
						processRcvClass(null, callSite, callSite.getPos(), callSite.getLength(), 
								newType, callSite.methodName, callSite.paramTypes);
					}
				}
			}
		}
	}

	/**
	 * This method updates the type hierarchy using the class diagram
	 * - similar to the resolveBinding/addInHierarchy method; for performance reasons it's wort redundancy here
	 * @param tb the type binding of the new interface
	 * @param initialized true iff the type should be marked as "initialized"
	 */
	public void addToTypeHierarchy(ITypeBinding tb, boolean initialized) {
		IWorklistType cls = InfoDictionary.v().getTypeForBinding(tb);

		// User types walk their superclass and interfaces through bindings. As soon as an ancestor
		// resolves to a ClassInfo, the walk switches to the ClassInfo overload.
		if (!(cls instanceof ClassInfo)) {			
			if (initialized)
				this.addInitializedClass((ASTType) cls);
			
		    ITypeBinding parent = tb.getSuperclass();	        
	        if (parent != null) {
	        	IWorklistType wParent = InfoDictionary.v().getTypeForBinding(parent);
	        	this.typeMgr.addInHierarchy(wParent, cls);
	        	
	        	if (wParent instanceof ClassInfo)
	        		addToTypeHierarchy((ClassInfo) wParent);
	        	else
	        		addToTypeHierarchy(parent, true); // TODO: conservative, maybe only if wParent is interface?
	        } 
	        
	        // TODO: ClassInfo case
	        ITypeBinding [] interf = tb.getInterfaces();
        	for (int i=0; i<interf.length; i++) {
        		if (interf[i] != null) {
	            	IWorklistType wInterf = InfoDictionary.v().getTypeForBinding(interf[i]);
		        	this.typeMgr.addInHierarchy(wInterf, cls);
		            
		            if (wInterf instanceof ClassInfo)
		            	addToTypeHierarchy((ClassInfo) wInterf);
		            else
		            	addToTypeHierarchy(interf[i], true); // TODO: conservative, maybe only if wInterf is interface?
        		}
        	}				
		} else
			addToTypeHierarchy((ClassInfo) cls);		
	}
	
	/**
	 * Adds a type to type hierarchy
	 * @param ci
	 */
	public void addToTypeHierarchy(ClassInfo ci) {
		// the class required initialization; add it to the initializedClasses
		// and to the worklist in case its <clinit> method needs to be analyzed
		addInitializedClass(ci);		
		
		ClassInfo parent = ci.getSuperClass();
		if (parent != null) {
			// There is no visited check here. Every call walks the whole chain of superclasses and
			// interfaces again.
			this.typeMgr.addInHierarchy(parent, ci);
			// TODO: can this go wrong? infinite loops?
			this.addToTypeHierarchy(parent);
		} 
		
		ClassInfo [] interf = ci.getInterfaces();
		for (int i=0; i<interf.length; i++) {
			this.typeMgr.addInHierarchy(interf[i], ci);
			addToTypeHierarchy(interf[i]);
		}
	}
	
	/**
	 * General add edge method that constructs resolved call sites if necessary
	 * 
	 * @param callingMethod method that calls
	 * @param rcs the resolved call site; null when not already constructed
	 * @param calledMethodKey the unique key of the method that is called
	 * @param methodName name of the method that is called
	 * @param declClass the declaring class of the called method
	 * @param retType return type of the called method
	 * @param paramTypes parameters of the called method
	 * @param isVirtual true iff the call is virtual (ie. through rcv)
	 */
	public void addCGEdge(IWorklistMethod callingMethod, ResolvedCallSite rcs, int pos, int len,
			String calledMethodKey,
			String methodName, IWorklistType declClass, IWorklistType retType, IWorklistType [] paramTypes, boolean isVirtual) { 
		// The declaring class also serves as the class that holds the AST.
		addCGEdge(callingMethod, rcs, pos, len, calledMethodKey, methodName, declClass, declClass, retType, paramTypes, isVirtual);
	}
	
	/**
	 * Overloaded add edge method with an additional parameter
	 * 
	 * @param callingMethod method that calls
	 * @param rcs the resolved call site; null when not already constructed
	 * @param calledMethodKey the unique key of the method that is called
	 * @param methodName name of the method that is called
	 * @param declClass the declaring class of the called method
	 * @param topLevelClass this is the ASTType object that actually holds the ASTNode, whereas declClass can be a subtype of topLevelClass 
	 * @param retType return type of the called method
	 * @param paramTypes parameters of the called method
	 * @param isVirtual true iff the call is virtual (ie. through rcv)
	 */
	public void addCGEdge(IWorklistMethod callingMethod, ResolvedCallSite rcs, int pos, int len,
			String calledMethodKey,
			String methodName, IWorklistType declClass, IWorklistType topLevelClass, IWorklistType retType, IWorklistType [] paramTypes, boolean isVirtual) { 
		MethodInfo target = InfoDictionary.v().getMethodInfoByName(methodName, declClass, paramTypes);
		// for primitive types, we can have exact result
		if (target != null) {
			this.addCGEdge(callingMethod, rcs, pos, len, target, isVirtual);	
			
			// Constructing a library object also adds an edge to its finalize() through the same
			// lookup. If the library has no such method and the class is a user type, an ASTMethod
			// is created for it instead.
			if (methodName.equals("<init>")) {
				String fKey = declClass + "/voidfinalize()";
				this.addCGEdge(callingMethod, rcs, pos, len, 
						fKey, "finalize",	
						declClass, topLevelClass, 
						InfoDictionary.v().getOtherTypeForName("void"), new IWorklistType[0],
						false);
			}
		} else {
			// try traversing the AST (java bytecode library classes don't have callers from the library)
			if (topLevelClass instanceof ASTType) {
				ICompilationUnit icu = findICU((ASTType) topLevelClass);
				
				if (icu == null) {
					icu = findSecondaryICU((ASTType) topLevelClass);
				}
				
				CompilationUnit cu = typeMgr.getCU(icu);
				
				if (cu != null) {
					ASTMethod astTarget = new ASTMethod(calledMethodKey, methodName, declClass, retType, paramTypes);
					this.addCGEdge(callingMethod, rcs, pos, len, astTarget, isVirtual);
				} else
					System.out.println(declClass + " no cu " + calledMethodKey);			
			}
		}				
	}
	
	/**
	 *  Adds an edge in the call graph between callingMethod and target
	 *  - for virtual calls it will only visit the relevant (i.e. existing) target methods
	 * @param callingMethod method from which the processed call originates
	 * @param rcs ResolvedCallSite that should be converted
	 * @param target target method
	 * @param isVirtual true iff the invocation is virtual
	 */
	public void addCGEdge(IWorklistMethod callingMethod, ResolvedCallSite rcs, int pos, int len,
			IWorklistMethod target,
			boolean isVirtual) {
		
		// add to worklist if this is a new method
		if (!this.alreadyAnalyzed.contains(target)) {
			this.worklist.add(target);
		} 		
		
		// add to reachable methods
		this.reachableMethods.add(target);

		// a non-null rcs is already registered in the calling method
		if (rcs == null) {
			rcs = new ResolvedCallSite(this, target.getName(), target.getParameters(), pos, len, isVirtual);		
			// add the resolved call site to the calling method
			if (callingMethod != null) // classInit method does not have any ResolvedCallSite !
				callingMethod.addResolvedCallSite(rcs);
		}
		
		// add target method to the resolved call site's targets
		rcs.addTarget(target);
	}

	/**
	 * Add a pending edge: we do not know which subclass is used; we store this information so that,
	 * whenever instance of a subtype of type gets instantiated, we will add a corresponding edge.
	 * @param callingMethod the method containing the call
	 * @param type the declared receiver type
	 * @param calledMethodName
	 * @param paramTypes
	 * @param pos
	 * @param len
	 * @return the resolved call site registered as pending
	 */
	public ResolvedCallSite addPendingEdge(IWorklistMethod callingMethod, 
			IWorklistType type, String calledMethodName, IWorklistType [] paramTypes, int pos, int len) {	    
	    
	    // The set for each declared type is created lazily, the first time a call through that
	    // type is seen.
	    if (!this.pendingCallSites.keySet().contains(type) || this.pendingCallSites.get(type) == null) {
	        Set callSites = new HashSet();
	        this.pendingCallSites.put(type, callSites);
	    }
	    
	    Set callSites = (Set) this.pendingCallSites.get(type);
	    // Pending sites are always virtual.
	    ResolvedCallSite rcs = new ResolvedCallSite(this, calledMethodName, paramTypes, pos, len, true);	
	    callSites.add(rcs);			
	    callingMethod.addResolvedCallSite(rcs);
	    return rcs;
	}
	
	/**
	 * Processes a virtual call at a given position in a given method by adding corresponding call graph edges.
	 * @param callingMethod the method with a virtual call.
	 * @param varType type that we don't know precise actual type for.
	 * @param methodName the method that may be called.
	 * @param paramTypes parameter types of the method that may be called.
	 * @param pos 
	 * @param len 
	 */
	public void processVirtualCall(IWorklistMethod callingMethod, 
			IWorklistType varType, String methodName, IWorklistType [] paramTypes, int pos, int len) {
		
		// Note that all method calls, except for callsOnNonObjectVar 
		// are calls through a variable with a reference type R, 
		// where actual instance could be of a subtype of R.
		//
		// We address this by adding corresponding edge to a subtype only 
		// when the type of that subtype gets instantiated.
		// This is done via RTAMethodWorklist.addPendingEdge/resolvePending
		
		ResolvedCallSite rcs = addPendingEdge(callingMethod, varType, methodName, paramTypes, pos, len);

		Set subTypes = this.typeMgr.getAllSubtypes(varType);		
		
		Iterator it = subTypes.iterator();
		while (it.hasNext()) {
			IWorklistType subType = (IWorklistType) it.next();
			if (subType.getCompleteName().equals("")) { 
				processRcvClass(callingMethod, rcs, pos, len, subType, methodName, paramTypes);
			} else {
				if (subType instanceof ClassInfo) {
					processRcvClass(callingMethod, rcs, pos, len, (ClassInfo) subType, methodName, paramTypes);	
				} else {
					// try finding the class in the user classes...
					// TODO: right now, not doing the lookup if a call to Class.loadClass() is present
					String key = InfoDictionary.v().getTypeKey(subType);
					// A missing key becomes empty. findASTNode then skips its second lookup.
					if (key == null) key = "";
					
					ASTNode astNode = findASTNode((ASTType) subType, key);

					if (astNode != null) {				
						ITypeBinding tb = null;
						
		                if (astNode instanceof Type) {
		                	Type t = (Type) astNode;
		                	tb = t.resolveBinding();
		                } else if (astNode instanceof TypeDeclaration) {
		                	TypeDeclaration td = (TypeDeclaration) astNode;
		                	tb = td.resolveBinding();
		                }	
						
		                // if binding is null -> a class instantiated by reflection (Class.loadClass())
		                if (tb != null) {
		                	// if not abstract class then process the virtual call by adding the target method edges
		                	if (tb.isClass() && !Modifier.isAbstract(tb.getDeclaredModifiers()))
		                		processRcvClass(callingMethod, rcs, pos, len, tb, methodName, paramTypes);
		                }
					} else
						throw new RuntimeException(subType + " not lib type but not found in user classes!");
				}
			}
		}
	}	
	
	/**
	 * Processes a virtual method call with a class that has an instantiation
	 * @param callingMethod calling method object
	 * @param rcs the ResolvedCallSite object
	 * @param tb the receiver class (ITypeBinding or ClassInfo) on which methodName is called
	 * @param methodName the method called on tb
	 * @param paramTypes the types of parameters of method that is called
	 * @param pos 
	 * @param len 
	 */
	private void processRcvClass(IWorklistMethod callingMethod, ResolvedCallSite rcs, int pos, int len,
			Object tb, String methodName, IWorklistType [] paramTypes) {
		
		IWorklistMethod method = null;		
		if (tb instanceof ITypeBinding) {
			IWorklistType cls = InfoDictionary.v().getTypeForBinding((ITypeBinding) tb);
			// Classes not yet instantiated give no target here. They are handled later by
			// resolvePending when instantiated.
			if (this.instantiatedClasses.contains(cls)) {
				method = getMethodInClass((ITypeBinding) tb, methodName, paramTypes);
			}
		} else if (tb instanceof ClassInfo) {
			if (this.instantiatedClasses.contains(tb)) {
				method = getMethodInClass((ClassInfo) tb, methodName, paramTypes);
			}
		}
		
		// Library targets get a direct edge. User targets go through the lookup by name, which may
		// still find a library MethodInfo.
		if (method != null) {
			if (method instanceof MethodInfo)
				this.addCGEdge(callingMethod, rcs, 
						pos, len,
						method, true);
			else
				this.addCGEdge(callingMethod, rcs, 
						pos, len,
						method.getKey(), method.getName(), 
						method.getDeclaringClass(), method.getReturnType(), 
						method.getParameters(), true);
		}		
	}
	
	/**
	 * Marks the given Method as the analyzed
	 * @param method MethodInfo (library) or ASTMethod (user) representing the method
	 */
	public void markAsAnalyzed(IWorklistMethod method) {
		this.alreadyAnalyzed.add(method);
	}

	/**
	 * Prints the call graph size and some other potentially interesting stats to the screen
	 */
	// TODO: use logging facility instead of System.out.printlns
	public void printStat() {
		System.out.println("\nInstantiated classes:" + this.instantiatedClasses.size());
		System.out.println("\nInitialized classes:" + this.initializedClasses.size());
		System.out.println("\nReachable methods:" + this.reachableMethods.size());
		
		System.out.println("Non-lib reachable methods");
		
		int nonlibrm = 0;
		Iterator statIt = this.reachableMethods.iterator();
		while (statIt.hasNext()) {
			if (statIt.next() instanceof ASTMethod) {
				nonlibrm++;
			}
		}
		System.out.println("Non-lib reachable methods: " + nonlibrm);
		// With no reachable methods, this is 0.0/0 and prints NaN.
		System.out.println("Percentage of non-lib reachable methods: " + (double)(100 * nonlibrm)/this.reachableMethods.size());			
	}
	
	/**
	 * Searches the class and its superclasses and returns the first method found that matches the 
	 * signature given by the input parameters
	 * 
	 * All necessary information (e.g. class info) should be translated to the local scope
	 * @param tb the ITypeBinding of the class to search
	 * @param methodName name of the method
	 * @param paramTypes the parameter types of the method's signature
	 * @return an ASTMethod for the resolved method/null if not found
	 */
	private IWorklistMethod getMethodInClass(ITypeBinding tb, 
			String methodName, IWorklistType [] paramTypes) {		
		
		// Starts at the receiver class and walks up its superclasses, so an override in the
		// nearest class wins. Interfaces are not searched.
		while (tb != null) {						
			IMethodBinding [] methodBindings = tb.getDeclaredMethods();
			for (int i=0; i<methodBindings.length; i++) {
				if (methodBindings[i].getName().equals(methodName)) {
					// found a method with such name
			 		if (sameTypes(methodBindings[i].getParameterTypes(), paramTypes)) {
			 			// found a match
						IWorklistType [] params = new IWorklistType[paramTypes.length];
						for (int j=0; j<params.length; j++) {
							// store the parameters' types locally
							params[j] = InfoDictionary.v().getTypeForBinding(methodBindings[i].getParameterTypes()[j]);
						}						
						
						// store return type locally
						IWorklistType returnType = InfoDictionary.v().getTypeForBinding(methodBindings[i].getReturnType());		
				
						// return an ASTMethod
						IWorklistType declCls = InfoDictionary.v().getTypeForBinding(methodBindings[i].getDeclaringClass());
						return new ASTMethod(methodBindings[i].getKey(), methodBindings[i].getName(), declCls, returnType, params);		
				
					}				
				}
			}
			
			// continue searching in the superclass
			tb = tb.getSuperclass();			
		}
		
		return null;
	}	
	
	/**
	 * Searches the class and its superclasses and returns the first method found that matches the 
	 * signature provided by the parameters
	 *
	 * @param ci the class object to search
	 * @param methodName name of the method
	 * @param paramTypes the parameter types of the method's signature
	 * @return the method object of the resolved method/null if not found
	 */
	private IWorklistMethod getMethodInClass(ClassInfo ci, 
			String methodName, IWorklistType [] paramTypes) {		
		// Returns the first matching library method from the nearest class upward, or null when
		// the chain has no match.
		while (ci != null) {
			Map methodsByName = InfoDictionary.v().getMethodsByClass(ci);
			
			if (methodsByName != null) {			
				Iterator it = methodsByName.keySet().iterator();			
				while (it.hasNext()) {
					String name = (String) it.next();
					if (name.equals(methodName)) {
						Set methods = (Set) methodsByName.get(name);
				
						if (methods != null) {
							Iterator methodIt = methods.iterator();
							while (methodIt.hasNext()) {
								MethodInfo mi = (MethodInfo) methodIt.next();						
								if (sameTypes(mi.getParameters(), paramTypes))  {
									return mi;
								}						
							}
						}				
					}
				}			
			}
			
			// continue searching in the superclass
			ci = ci.getSuperClass();
		}
	
		return null;
	}
	
	/**
	 * Returns true iff both objects represent the same types
	 * @param b binding or IWorklistType
	 * @param s IWorklistType
	 * @return true iff both b and s represent same types
	 */
	private boolean sameTypes(Object [] b, IWorklistType [] s) {
		// Arrays of different length never match. An element that is neither an IWorklistType nor
		// an ITypeBinding also makes the result false.
		if (b.length != s.length) return false;
		
		IWorklistType temp = null;
		
		for (int i=0; i<b.length; i++) {
			if (b[i] instanceof IWorklistType)
				temp = (IWorklistType) b[i];
			else if (b[i] instanceof ITypeBinding)
				temp = InfoDictionary.v().getTypeForBinding((ITypeBinding) b[i]);
			else
				return false;
			
			if (!temp.equals(s[i]))
				return false;			
		}
		
		return true;
	}	

	/**
	 * Finds the ASTNode (TypeDeclaration, NewClassInstance...) corresponding to the class with
	 * given complete name 
	 * @param cls ASTType of the class to be resolved
	 * @param key additional information on the key to lookup
	 * @return TypeDeclaration/ClassInstanceCreation of the class that is searched for
	 */
	private ASTNode findASTNode(ASTType cls, String key) {
		ICompilationUnit icu;
		CompilationUnit cu = null;
		
		// Try to avoid using j.c.d.core bindings using the ASTType icu map first
		icu = findICU(cls);
		if (icu == null) {
			icu = findSecondaryICU(cls);
		}
		
		cu = typeMgr.getCU(icu);

		if (cu != null) {
			// The complete name is tried first. The key is used only when that finds nothing.
			ASTNode result = cu.findDeclaringNode(cls.getCompleteName());
			if ((result == null) && !key.equals("")) // if key is empty there's no useful information
				result = cu.findDeclaringNode(key);
			return result;
		}
		
		return null;
	}
	
	/**
	 * Finds the ICompilationUnit of the ASTType
	 * @param cls the ASTType to be found
	 * @return the ICompilationUnit containing given ASTType
	 */
	private ICompilationUnit findICU(ASTType cls) {	
		// Returns the cached unit, or null on a miss.
		return (ICompilationUnit) iCompilationUnits.get(cls);
	}	
	
	/**
	 * Finds the ICompilationUnit of the ast java object
	 * - this can be in an arbitrary workspace project, thus we need to search for it
	 * - this can be applied to user classes only
	 * - this can be very slow!
	 * @param cls the ASTType for which we want to obtain the ICompilationUnit
	 * @return the ICompilationUnit containing cls declaration
	 */
	private ICompilationUnit findSecondaryICU(ASTType cls) {
		String [] possTypeName = cls.getAllPossSimpleNames();
		ICompilationUnit result = null;		
		
		// try to find java class with the same package/qualified name to the clsName package/name 		
		Iterator it = javaProjects.iterator();
		// Projects are searched in set iteration order, and the first unit declaring a matching
		// type is returned.
		while (result == null && it.hasNext()) {
			IJavaProject ijProj = (IJavaProject) it.next();
			try {	
				IPackageFragment[] chl = ijProj.getPackageFragments();
				IPackageFragment pkg = null;
				
				// locate the package
				for (int i=0; i<chl.length; i++) {				
					// Only the first package fragment with the matching name in each project is
					// searched.
					if (chl[i].getElementName().equals(cls.getPackageName())) {
						pkg = chl[i];
						break;
					}											
				}	
				
				if (pkg != null) {
					// search in all compilation units and then types in them
					ICompilationUnit [] units = pkg.getCompilationUnits();				
					for (int i=0; i<units.length; i++) {
						IType [] types = units[i].getAllTypes();
						for (int j=0; j<types.length; j++) {							
							for (int k=0; k<possTypeName.length; k++) {
								// Type-qualified names are compared, so nested types match by
								// their Outer$Inner form against each possible simple name.
								if (types[j].getTypeQualifiedName().equals(possTypeName[k])) { 
									return units[i];
								}
							}
						}
					}
				}
			} catch (JavaModelException jme) {
				// A model error in one project is printed, and the search continues in the next
				// project.
				jme.printStackTrace();				
			}
		}
		
		if (result != null) {
			iCompilationUnits.put(cls, result);
		}
		
		return result;
	}	
	
	/**
	 * Adds the clinit method to the worklist and initializedClasses set 
	 * @param ci
	 */
	private void addInitializedClass(ClassInfo ci) {
		this.initializedClasses.add(ci);
		
		// add clinit() method into the worklist
		MethodInfo clinit = InfoDictionary.v().getClinitInfo(ci);
		// A <clinit> is queued again only if it has not been analyzed yet. Library initializers
		// are also made reachable at once.
		if ((clinit != null) && !this.alreadyAnalyzed.contains(clinit)) {
			this.worklist.add(clinit);
			this.reachableMethods.add(clinit);
		}
	}
	
	/**
	 * Adds the clinit ASTMethod to the worklist and initializedClasses set 
	 * @param cls ASTType that is initialized
	 */
	private void addInitializedClass(ASTType cls) {
		if (cls.getCompleteName().equals("boolean"))
			throw new RuntimeException("ERROR!");
		this.initializedClasses.add(cls);
		
		// add clinit() method into the worklist		
		String methodKey = cls.getCompleteName() + "/<clinit>";
		ASTMethod clinit = InfoDictionary.v().getASTMethod(methodKey);
		
		if (clinit == null) {
			clinit = new ASTMethod(methodKey, "<clinit>", 
					cls, InfoDictionary.v().getOtherTypeForName("void"), new IWorklistType[0]);
		}
		
		// Unlike the library case, the user <clinit> is not made reachable here. That happens only
		// if the build loop finds a static initializer.
		if ((clinit != null) && !this.alreadyAnalyzed.contains(clinit)) {			
			this.worklist.add(clinit);
		}
	}	
}
