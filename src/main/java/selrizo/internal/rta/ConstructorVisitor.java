package selrizo.internal.rta;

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
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import selrizo.internal.rta.data.IWorklistMethod;
import selrizo.internal.rta.data.IWorklistType;
import selrizo.internal.rta.data.InfoDictionary;

/**
 * 
 * Visitor which visits constructor methods only
 * 
 */
public class ConstructorVisitor extends MethodVisitor {
	
	/**
	 * True only while inside code that runs as part of the matched constructor. The call-site
	 * visits below forward to MethodVisitor only while it is set.
	 */
	private boolean isInConstructor = false;
	private boolean isInClass = false;
	private IWorklistType[] params;
	private IWorklistType cls;
	private String parentDefaultConstrKey;
	private IWorklistType parent;
	/**
	 * Set by an explicit this(...) or super(...) inside the matched constructor.
	 */
	private boolean hasCalledSuperThis = false;
	
	private boolean hasFinalize;
	private String finalizerKey;
	
	public String getFinalizerKey(){
	    return finalizerKey;
	}
	
	
	/** 
	 * Returns the parent of the class whose constructor is being visited
	 * 
	 * @return	The parent class of the class whose constructor is being
	 * 			visited
	 */
	public IWorklistType getParent () {
		return parent;
	}
	
	/**
	* Returns the key of the default (i.e. parameterless) constructor of
	* the parent of the class whose constructor is being visited, or null
	* if such a constructor does not exist
	* 
	* @return	The key of the default constructor or null
	*/
	public String getParentDefaultConstrKey () {
		return this.parentDefaultConstrKey;
	}
	
	/** 
	 * Returns a boolean indicating whether this constructor
	 * has called another constructor through a call to this or super
	 * as the first statement
	 * 
	 * @return	True if another constructor has been called, false otherwise
	 */
	public boolean hasCalledAnotherConstructor () {
		return this.hasCalledSuperThis;
	}
	
	/**
	 * Returns whether the given class has a finalize method defined
	 * 
	 * @return boolean indicating whether class has an overriding finalize method
	 */
	public boolean hasFinalizer() {
	    return hasFinalize;
	}
	
	/**
	 * Constructor for ConstructorVisitor
	 * 
	 * @param worklist		RTAMethodWorklist which manages the visitor's work
	 * 						keeping consistency of worked and non-resolved methods
	 * @param cls			The class whose constructor this visitor visits
	 * @param method		The constructor method which is to be visited
	 */
	ConstructorVisitor (RTAMethodWorklist worklist, IWorklistType cls, IWorklistMethod method) {
		// The constructor to look for is identified by its parameter types, matched against the
		// declarations in visit(MethodDeclaration).
		super(worklist, method);
		this.params = method.getParameters();
		this.cls = cls;
		parentDefaultConstrKey = null;
		parent = null;
	}
	
	
    /**
     * @see ASTVisitor#visit(ClassInstanceCreation) inherited from super class ASTVisitor
     */
    public boolean visit(ClassInstanceCreation node) {
        if(isInConstructor){
            super.visit(node);
        }
        return true;
    }

    /**
     * @see ASTVisitor#visit(ConstructorInvocation)
     */
    public boolean visit(ConstructorInvocation node) {
        if(isInConstructor){
        	hasCalledSuperThis = true;
            super.visit(node);
        }
        return true;
    }

    /* (non-Javadoc)
     * @see ASTVisitor#visit(FieldDeclaration)
     */
    public boolean visit(FieldDeclaration node) {
        // Non-static field initializers of the class in question run as part of every constructor,
        // so their call sites count. Returning false skips static fields and fields of other types.
        if( !isInClass || Modifier.isStatic(node.getModifiers()) ){
            isInConstructor = false;
        }else{
            isInConstructor = true;
        }
        return isInConstructor;
    }

    /* (non-Javadoc)
     * @see ASTVisitor#visit(Initializer)
     */
    public boolean visit(Initializer node) {
        // Only instance initializer blocks of the class in question run with each constructor.
        // Static blocks and blocks of other types are skipped.
        if( isInClass && !Modifier.isStatic(node.getModifiers()) ){
            isInConstructor = true;
        }else{
            isInConstructor = false;
        }
        return isInConstructor;
    }

    /*
     * Returns true to visit this constructor.
     */
    public boolean visit(MethodDeclaration node) {
        IMethodBinding mb = node.resolveBinding();
        IWorklistType temp;
        
        if( isInClass ){
	        // find the right constructor of the class by comparing
	        // declaring classes and parameter types
	        if( node.isConstructor()){
	            //the constructor has to be declared by cls
	            temp = InfoDictionary.v().getTypeForBinding(mb.getDeclaringClass());
	            // A constructor matches only if it is declared by cls and has exactly the same
	            // parameter types in order. One mismatching position clears the flag, even if
	            // earlier positions matched.
	            if(cls.equals(temp)){
	                if(params.length == mb.getParameterTypes().length){
	                	isInConstructor = true;
	        			for (int j = 0; j < params.length; j++) {	
	        				temp = InfoDictionary.v().getTypeForBinding(mb.getParameterTypes()[j]);
	        				if (!params[j].equals(temp)){
	        					isInConstructor = false;
	        				}
	        			}
	                }else{
	                    //parameter size not equal
	                    isInConstructor = false;
	                }
	            }else{
	                isInConstructor = false;
	            }
	        } else {
	        	// Any method of cls named finalize counts, whatever its parameters. With several,
	        	// the last one's key is kept.
	        	if (mb.getName().equals("finalize")
	        			&& cls.equals(InfoDictionary.v().getTypeForBinding(mb.getDeclaringClass()))) {
	        		//deal with possibility of finalizer
	        		hasFinalize = true;
	        		finalizerKey = mb.getKey();
	        	}
	            isInConstructor = false;
	        } 
	        // Returning false prunes the bodies of non-matching methods and constructors of this
	        // class.
	        return isInConstructor;
        }
        //outside the class in question, keep descending to find it
        return true;
    }

    /* (non-Javadoc)
     * @see ASTVisitor#visit(MethodInvocation)
     */
    public boolean visit(MethodInvocation node) {
        if(isInConstructor){
            super.visit(node);
        }
        return true;
    }

    /*
     * @see ASTVisitor#visit(SimpleName)
     */
    public boolean visit(SimpleName node) {
        if(isInConstructor){
            super.visit(node);
        }
        return true;
    }

    /*
     * @see ASTVisitor#visit(StringLiteral)
     */
    public boolean visit(StringLiteral node) {
        if(isInConstructor){
            super.visit(node);
        }
        return true;
    }

    /*
     * @see ASTVisitor#visit(SuperConstructorInvocation)
     */
    public boolean visit(SuperConstructorInvocation node) {
        if(isInConstructor){
        	hasCalledSuperThis = true;
            super.visit(node);
        }
        return true;
    }

    /*
     * @see ASTVisitor#visit(SuperMethodInvocation)
     */
    public boolean visit(SuperMethodInvocation node) {
        if(isInConstructor){
            super.visit(node);
        }
        return true;
    }

    /**
     * @see ASTVisitor#visit(TypeDeclaration)
     */
    public boolean visit(TypeDeclaration node) {
        ITypeBinding itb = node.resolveBinding();
        IWorklistType temp = InfoDictionary.v().getTypeForBinding(itb);
        if(cls.equals(temp)){
            isInClass = true;
            
            // Classes without a superclass, such as java.lang.Object, leave parent and
            // parentDefaultConstrKey null.
            if(itb.getSuperclass() != null ){
                parent = InfoDictionary.v().getTypeForBinding(itb.getSuperclass());
                IMethodBinding[] methods = itb.getSuperclass().getDeclaredMethods();
                for(int i=0; i<methods.length;i++){
                    // The parent's parameterless constructor, whether the compiler generated it
                    // or the parent (a source or a binary class) declares it.
                    if(methods[i].isConstructor() && methods[i].getParameterTypes().length == 0){
                        parentDefaultConstrKey = methods[i].getKey();
                    }
                }
                return true;
            }
        }else if(isInClass){
            // Types nested inside cls are skipped, so their initializers and finalizers are not
            // taken as cls's.
            return false;
        }
        return true;
    }
    
    /* (non-Javadoc)
     * @see ASTVisitor#endVisit(TypeDeclaration)
     */
	public void endVisit(TypeDeclaration node) {
        ITypeBinding itb = node.resolveBinding();
        IWorklistType temp = InfoDictionary.v().getTypeForBinding(itb);
        // Clears isInClass and isInConstructor when leaving cls, so initializers and methods of
        // later types are not taken as part of it.
        if(cls.equals(temp)){
            isInClass = false;
            isInConstructor = false;
        }
	}

    /* (non-Javadoc)
     * @see ASTVisitor#endVisit(AnonymousClassDeclaration)
     */
	public void endVisit(AnonymousClassDeclaration node) {
        // Inside cls an anonymous class is reached only from constructor code, whose flag its
        // methods clear; outside cls the flag is false. So the code after it counts again.
        isInConstructor = isInClass;
	}
	

}
