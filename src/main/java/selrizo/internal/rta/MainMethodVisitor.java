package selrizo.internal.rta;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import selrizo.internal.rta.data.ASTMethod;
import selrizo.internal.rta.data.IWorklistType;
import selrizo.internal.rta.data.InfoDictionary;

/**
 * 
 * Visitor which visits main methods only
 * 
 */
public class MainMethodVisitor extends MethodVisitor {

    /**
     * True while inside main or a static field initializer or static block of cls. The call-site
     * visits below forward to MethodVisitor only while it is set.
     */
    private boolean isInMainOrInit = false;
    private IWorklistType cls;
    private boolean hasInitializer = false;

    private boolean isInsideClass = false;

    
    /** 
     * Returns a boolean indicating whether the class being visited
     * has at least one static initializer
     * 
     * @return	True if there is a static initializer, false otherwise -
     * 			meaning it is possible to skip the visitor safely
     */
    public boolean hasStaticInitializer () {
    	return hasInitializer;
    }
    
    /**
     * Constructor for MainMethodVisitor
     * 
     * @param worklist		RTAMethodWorklist which manages the visitor's work
     * 						keeping consistency of worked and non-resolved methods
     * @param cls			The class whose initializers the visitor visits
     */
    MainMethodVisitor (RTAMethodWorklist worklist, IWorklistType cls) {
        super(worklist, null);
        this.cls = cls;
        // Placeholder main with an empty key. It collects call sites found in static initializers
        // before the real main is seen, then hands them over in visit(MethodDeclaration).
        method = new ASTMethod("", "main", null, null, null);
    }

    /**
     * @see ASTVisitor#visit(ClassInstanceCreation) inherited from super class ASTVisitor
     */
    public boolean visit(ClassInstanceCreation node) {
        if (isInMainOrInit) {
            super.visit(node);
        }
        return true;
    }

    /* (non-Javadoc)
     * @see ASTVisitor#visit(ConstructorInvocation)
     */
    public boolean visit(ConstructorInvocation node) {
        if (isInMainOrInit) {
            super.visit(node);
        }
        return true;
    }

    /* (non-Javadoc)
     * @see ASTVisitor#visit(FieldDeclaration)
     */
    public boolean visit(FieldDeclaration node) {
        // Static field initializers run at class initialization, so their calls are treated like
        // code in main and mark the class as having an initializer.
        if (isInsideClass && Modifier.isStatic(node.getModifiers())) {
            isInMainOrInit = true;
            hasInitializer = true;
        } else {
            isInMainOrInit = false;
        }
        return isInMainOrInit;
    }

    /* (non-Javadoc)
     * @see ASTVisitor#visit(Initializer)
     */
    public boolean visit(Initializer node) {
        if (isInsideClass && Modifier.isStatic(node.getModifiers())) {
            isInMainOrInit = true;
            hasInitializer = true;
        } else {
            isInMainOrInit = false;
        }
        return isInMainOrInit;
    }

    /*
     * Return true in case this is a main method
     */
    public boolean visit(MethodDeclaration node) {

        // Matched by name only, so every method named main in cls is treated as an entry point,
        // whatever its signature.
        if (isInsideClass && node.getName().getFullyQualifiedName().equals("main")) {

        	IMethodBinding mb = node.resolveBinding();
        	// Reuses the ASTMethod already registered for this key, so a method is registered only
        	// once.
        	ASTMethod m = InfoDictionary.v().getASTMethod(mb.getKey());

        	if(m == null){
	            IWorklistType[] params = new IWorklistType[mb.getParameterTypes().length];
	            for (int j = 0; j < params.length; j++) {
	                params[j] = InfoDictionary.v().getTypeForBinding(mb.getParameterTypes()[j]);
	            }
	
	            IWorklistType declClass = InfoDictionary.v().getTypeForBinding(mb.getDeclaringClass());
	            IWorklistType retType = InfoDictionary.v().getTypeForBinding(mb.getReturnType());
	            m = new ASTMethod(mb.getKey(), mb.getName(), declClass, retType, params);
	            InfoDictionary.v().setASTMethod(mb.getKey(), m);
        	}

        	if(m != null){
            	//use the fake main method object, which is currently "method" field in the MethodVisitor Instance
				ASTMethod fakeMain = (ASTMethod) method;
        		//set the new Main method in visitor's method field
            	method = m;
            	//add the resolveCallSites from the fake Main method to the new one
            	Set resolvedSites = fakeMain.getResolvedCallSites();
            	// Copies call sites gathered under the placeholder so the ones already found in
            	// static initializers are not lost. Later call sites go to the real main directly.
            	Iterator it = resolvedSites.iterator();
            	while(it.hasNext()){
            		method.addResolvedCallSite((ResolvedCallSite) it.next());
            	}
        	}

        	//hand the main method to the worklist, its call sites need to be scanned
			worklist.addMethodAfterAnalysis(m);

            isInMainOrInit = true;
           
        } else {
            isInMainOrInit = false;
        }
        return isInMainOrInit;
    }

    /* (non-Javadoc)
     * @see ASTVisitor#visit(MethodInvocation)
     */
    public boolean visit(MethodInvocation node) {
        if (isInMainOrInit) {
            super.visit(node);
        }
        return true;
    }

    /*
     * @see ASTVisitor#visit(SimpleName)
     */
    public boolean visit(SimpleName node) {
        if (isInMainOrInit) {
            super.visit(node);
        }
        return true;
    }

    /*
     * @see ASTVisitor#visit(SuperConstructorInvocation)
     */
    public boolean visit(SuperConstructorInvocation node) {
        // Never descends into super(...) calls. main and static initializers are not constructors.
        return false;
    }

    /*
     * @see ASTVisitor#visit(SuperMethodInvocation)
     */
    public boolean visit(SuperMethodInvocation node) {
        return false;
    }

    /**
     * @see ASTVisitor#visit(TypeDeclaration)
     */
    public boolean visit(TypeDeclaration node) {
        ITypeBinding itb = node.resolveBinding();
        IWorklistType temp = InfoDictionary.v().getTypeForBinding(itb);
        if (cls.equals(temp)) {
            isInsideClass = true;
        }else{
            // Types nested or declared inside cls are skipped entirely while inside it, so their
            // statics and mains are not mixed into cls.
            if ( isInsideClass ){
                return false;
            }
        }
        return true;
    }
    
    /* (non-Javadoc)
     * @see ASTVisitor#endVisit(TypeDeclaration)
     */
    public void endVisit(TypeDeclaration node) {
        ITypeBinding itb = node.resolveBinding();
        IWorklistType temp = InfoDictionary.v().getTypeForBinding(itb);
        // Leaving cls clears the flag, so later top-level types are visited but not treated as
        // cls.
        if (cls.equals(temp)) {
            isInsideClass = false;
        }
    }

    /* (non-Javadoc)
     * @see ASTVisitor#endVisit(AnonymousClassDeclaration)
     */
    public void endVisit(AnonymousClassDeclaration node) {
        // An anonymous class is reached only from main or a static initializer, whose flag its
        // methods clear. The code after it is recorded again.
        isInMainOrInit = true;
    }
    

}
