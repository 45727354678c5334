package selrizo.internal.rta;

import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import selrizo.internal.rta.data.IWorklistMethod;
import selrizo.internal.rta.data.IWorklistType;
import selrizo.internal.rta.data.InfoDictionary;

/**
 * An extension of the MethodVisitor, this class is visiting the code corresponding to the static
 * initializers of an IWorklistType. The initializer code is made of the static initializer blocks and
 * the <b>static</b> field declarations of the analyzed class.
 * 
 * The issues about reachability and worklist management are handled by the MethodVisitor superclass.
 * 
 * NOTE -> inner classes are not taken into account: the fields/init blocks declared there will be taken into account only if the specified IWorklistType
 * object corresponds to the inner class whose initializers we are visiting; otherwise, they are ignored.
 * 
 */
public class StaticInitializerVisitor extends MethodVisitor {
  private boolean isInInitializer; //this is the flag telling us whether we are inside a static initializer or static field declaration
  private boolean isInsideClass; //this is the flag telling whether we are inside the class of which initializers we are looking for
  private IWorklistType cls; //the tag IWorklistType object whose initializers we are looking for
  /**
   * Stays true once any static field or static block of cls is seen; nothing resets it.
   */
  private boolean hasInitializer;

  /**
   * Public API to obtain whether the visited IWorklistType has a static initializer or not (a static field or a static initializer block)
   * @return <i>true</i> if there is at least one static field or static block, <i>false</i> otherwise
   */
  public boolean hasStaticInitializer(){
    return hasInitializer;
  }

  /**
   * Constructs the initializer visitor.
   * @param worklist the worklist managing the current analysis (in terms of the methods invocations)
   * @param cls the type whose initializers are to be visited; it is used as a filter for the visited type declarations.
   * @param method the IWorklistMethod instance being currently analyzed
   */
  StaticInitializerVisitor(RTAMethodWorklist worklist, IWorklistType cls, IWorklistMethod method){
    super(worklist, method);
    this.cls = cls;
  }

  /**
   * Overrides its normal behavior so as the class creation will be dispatched only if inside an initializer.
   */
  public boolean visit(ClassInstanceCreation node){
    if(isInInitializer)
      super.visit(node);
    // Returning true keeps the descent going, so nodes nested in this one are still examined.
    return true;
  }

  /**
   * Overrides its normal behavior so as the call will be dispatched only if inside an initializer.
   */
  public boolean visit(ConstructorInvocation node){
    if(isInInitializer)
      super.visit(node);
    return true;
  }

  public boolean visit(FieldDeclaration node){
    //only static fields of the analyzed class count as initializer code
    if(isInsideClass && Modifier.isStatic(node.getModifiers())){
      isInInitializer = true;
      hasInitializer = true;
    }else
      isInInitializer = false;
    return isInInitializer;
  }

  public boolean visit(Initializer node){
    //only static initializer blocks of the analyzed class count
    if(isInsideClass && Modifier.isStatic(node.getModifiers())){
      isInInitializer = true;
      hasInitializer = true;
    }else
      isInInitializer = false;
    return isInInitializer;
  }

  /**
   * Leaving a static field or initializer block ends the initializer code, so the members and
   * types after it are not dispatched.
   */
  public void endVisit(FieldDeclaration node){
    isInInitializer = false;
  }

  public void endVisit(Initializer node){
    isInInitializer = false;
  }

  /**
   * Overrides its normal behavior so the method declaration will not be handled other than if
   * inside an initializer.
   */
  public boolean visit(MethodDeclaration node){
    if(isInInitializer)
      super.visit(node);
    return true;
  }

  /**
   * Overrides its normal behavior so the method will not be dispatched other than if
   * inside an initializer.
   */
  public boolean visit(MethodInvocation node){
    if(isInInitializer)
      super.visit(node);
    return true;
  }

  /**
   * Overrides its normal behavior, so the name will not be handled other than if
   * inside an initializer.
   */
  public boolean visit(SimpleName node){
    if(isInInitializer)
      super.visit(node);
    return true;
  }

  /**
   * Overrides its normal behavior, so the method will NOT be dispatched independently of whether is
   * inside an initializer or not.
   */
  public boolean visit(SuperConstructorInvocation node){
    // Returning false skips the whole subtree, so nothing inside a super constructor call is
    // dispatched.
    return false;
  }

  /**
   * Overrides its normal behavior, so the method will NOT be dispatched, independently of whether is
   * inside an initializer or not.
   */
  public boolean visit(SuperMethodInvocation node){
    return false;
  }

  /**
   * Overrides its normal behavior so as it will return false for a type nested inside <b>this.cls</b> type.
   */
  public boolean visit(TypeDeclaration node){
    ITypeBinding itb = node.resolveBinding();
    IWorklistType temp = InfoDictionary.v().getTypeForBinding(itb);
    // Outer types around cls are still entered so that a nested cls can be reached. Types nested
    // inside cls return false, and their members are skipped.
    if(cls.equals(temp))
      isInsideClass = true;
    else if(isInsideClass)
      return false;
    return true;
  }

  public void endVisit(TypeDeclaration node){
    ITypeBinding itb = node.resolveBinding();
    IWorklistType temp = InfoDictionary.v().getTypeForBinding(itb);
    // Clears the flag only when leaving cls itself, so end visits of other types leave it
    // unchanged.
    if(cls.equals(temp))
      isInsideClass = false;
  }

}
