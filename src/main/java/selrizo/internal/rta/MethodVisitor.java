package selrizo.internal.rta;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.corext.util.JdtFlags;

import selrizo.internal.rta.data.ASTType;
import selrizo.internal.rta.data.IWorklistMethod;
import selrizo.internal.rta.data.IWorklistType;
import selrizo.internal.rta.data.InfoDictionary;

/** Visitor for methods of classes to analyze the
 * subclass relationships, instantiated classes
 * and call graph edges for a RTAMethodWorklist.
 */
public class MethodVisitor extends ASTVisitor {
   protected RTAMethodWorklist worklist;
   protected IWorklistMethod method;

   /**
    * The no-argument constructor is private, so a visitor always has a worklist and a source
    * method.
    */
   private MethodVisitor(){
      // hide default constructor
   }

   /** Creates a MethodVisitor for the given method.
    * The method defines the source method for the call
    * graph edges that are added to the given worklist
    * while this visitor visits the body of that method.
    * 
    * @param worklist  The RTAMethodWorklist that this visitor
    *                  adds call graph edges to.
    * @param method    The IWorklistMethod defining the source
    *                  of the added call graph edges.
    */
   MethodVisitor(RTAMethodWorklist worklist, IWorklistMethod method){
      super();
      this.worklist = worklist;
      this.method = method;
   }

   /** A creation of a normal class instance or an
    * anonymous class instance requires the creation
    * of a call graph edge to the given constructor
    * and the addition of the created class to the
    * instantiated classes set of the worklist.
    */
   public boolean visit(ClassInstanceCreation node){
      ITypeBinding tb = node.resolveTypeBinding();
      // Anonymous classes get a position taken from the "new" expression, since they have no
      // TypeDeclaration of their own.
      if (tb.isAnonymous()){
         IWorklistType innerCls =
            InfoDictionary.v().getTypeForBinding(tb);
         if (innerCls instanceof ASTType){
            // The offset comes from the node's printed form, added to the start of the creation
            // expression.
            int pos = node.getStartPosition() +
                      getAnonClassPosition(node.toString());
            ((ASTType)innerCls).setPosition(
               pos, getTopLevelParent(node));
         }
      }
      // The created class goes into the hierarchy and the instantiated set before its constructor
      // edge is added.
      worklist.addToTypeHierarchy(tb, true);
      worklist.addInstantiatedClass(tb);
      IMethodBinding mb = node.resolveConstructorBinding();
      if (mb != null){
         addConstructor(
            mb, node.getStartPosition(), node.getLength());
      }
      // Returning true also visits arguments and anonymous class bodies, so calls nested there are
      // recorded as well.
      return(true);
   }

   /** A constructor invocation for a normal class
    * instance requires the creation of a call graph
    * edge to the given constructor.
    */
   public boolean visit(ConstructorInvocation node){
      IMethodBinding mb = node.resolveConstructorBinding();
      if (mb != null){
         addConstructor(
            mb, node.getStartPosition(), node.getLength());
      }
      return(true);
   }

   /** A method invocation requires the creation of a
    * call graph edge to the invoked method.
    */
   public boolean visit(MethodInvocation node){
      IMethodBinding mb = node.resolveMethodBinding();
      if (mb != null){
         int modifiers = mb.getModifiers();
         // Static calls have a fixed target and get one direct edge. Instance calls go through
         // virtual dispatch over the instantiated classes.
         if (Modifier.isStatic(modifiers)){
            addNonVirtualMethod(
               mb, node.getStartPosition(), node.getLength());
         } else {
            addVirtualMethod(
               mb, node.getStartPosition(), node.getLength());
         }
      }
      return(true);
   }

   /** A static field access requires the type of that
    * field to be added to the type hierarchy if it is
    * a normal class (not an interface).
    */
   public boolean visit(SimpleName node){
      IBinding binding = node.resolveBinding();
      if (binding != null){
         // Unresolved names have a null binding and are ignored, as are names that are not
         // variables.
         if (binding.getKind() == IBinding.VARIABLE){
            IVariableBinding iVarBinding = (IVariableBinding)binding;
            // A static field access only adds the field's type to the hierarchy; no call edge is
            // created.
            if (iVarBinding.isField() && JdtFlags.isStatic(iVarBinding)){
               // Only class types are added; interfaces are not.
               if (iVarBinding.getType().isClass()){
                  worklist.addToTypeHierarchy(iVarBinding.getType(), true);
               }
            }
         }
      }
      return(true);
   }

   /** A super constructor invocation requires the creation
    * of a call graph edge to the given constructor.
    */
   public boolean visit(SuperConstructorInvocation node){
      IMethodBinding mb = node.resolveConstructorBinding();
      if (mb != null){
         addConstructor(
            mb, node.getStartPosition(), node.getLength());
      }
      return(true);
   }

   /** A super method invocation requires the creation of
    * a call graph edge to the invoked method.
    */
   public boolean visit(SuperMethodInvocation node){
      IMethodBinding mb = node.resolveMethodBinding();
      if (mb != null){
         // A super call binds statically to the superclass method, so no virtual dispatch is done.
         addNonVirtualMethod(
            mb, node.getStartPosition(), node.getLength());
      }
      return(true);
   }

   /** A nested type declaration only records its position;
    * its body is not visited.
    */
   public boolean visit(TypeDeclaration node) {
      ITypeBinding itb = node.resolveBinding();
      IWorklistType temp =
         InfoDictionary.v().getTypeForBinding(itb);
      if (temp instanceof ASTType){
         ((ASTType)temp).setPosition(node.getStartPosition(),
                                    getTopLevelParent(node));
      }
      // Returning false keeps calls inside a nested type's body from being attributed to the
      // enclosing method.
      return(false);
   }

   /** Determines whether the given class implements
    * the given interface
    * 
    * @param itb     The ITypeBinding of the given class.
    * @param interf  The qualified name of the given interface.
    * @return        True if the given class implements the
    *                given interface.
    */
   private boolean implementsInterface(ITypeBinding itb,
                                       String interf){
      // Matches the type itself by qualified name, then searches its declared interfaces and their
      // superinterfaces recursively. Superclasses are not walked.
      if (itb.getQualifiedName().equals(interf)) return(true);
      else {
         ITypeBinding[] interfs = itb.getInterfaces();
         for (int i = 0; i < interfs.length; i++) {
            if (implementsInterface(interfs[i], interf)){
               return(true);
            }
         }
      }
      return(false);
   }

   /** Gets the ITypeBinding for the top level class that
    * contains the inner class with the given binding.
    * 
    * @param itb  The ITypeBinding for the inner class.
    * @return     The top level class that declares the
    *             given inner class.
    */
   private ITypeBinding getTopLevel(ITypeBinding itb){
      ITypeBinding result = itb;
      // Follows declaring classes outward until a top-level type is reached.
      while (!result.isTopLevel()){
         result = result.getDeclaringClass();
      }
      return(result);
   }

   /** Adds a constructor call graph edge to the worklist
    * of this MethodVisitor. After that, the class of the
    * constructor is added to the type hierarchy of the
    * worklist.
    * 
    * @param mb   The IMethodBinding of the constructor
    *             that is invoked.
    * @param pos  The position offset of the invocation.
    * @param len  The length of the invocation.
    */
   private void addConstructor(IMethodBinding mb,
                               int pos, int len){
      IWorklistType[] paramTypes =
         getParameterTypes(mb);
      IWorklistType declClass =
         InfoDictionary.v().getTypeForBinding(
                  mb.getDeclaringClass());
      IWorklistType top = declClass;
      ITypeBinding topLevel =
         getTopLevel(mb.getDeclaringClass());
      // Bindings are compared by identity. The top-level type is looked up only when the declaring
      // class is nested; otherwise it is declClass itself.
      if (topLevel != mb.getDeclaringClass()){
         // might be top level through declClass
         top =
            InfoDictionary.v().getTypeForBinding(topLevel);
      }
      // Constructor edges use the name "<init>" and a void return type, whatever the class.
      worklist.addCGEdge(
         method, null, pos, len, mb.getKey(), "<init>",
         declClass, top,
         InfoDictionary.v().getOtherTypeForName("void"),
         paramTypes, false);
      worklist.addToTypeHierarchy(
         mb.getDeclaringClass(), true);
   }

   /** Adds a method call graph edge to the worklist
    * of this MethodVisitor. After that, the class of
    * the method is added to the type hierarchy of the
    * worklist.
    * 
    * @param mb   The IMethodBinding of the method
    *             that is invoked.
    * @param pos  The position offset of the invocation.
    * @param len  The length of the invocation.
    */
   private void addNonVirtualMethod(IMethodBinding mb,
                                    int pos, int len){
      IWorklistType[] paramTypes =
         getParameterTypes(mb);
      IWorklistType declClass =
         InfoDictionary.v().getTypeForBinding(
                  mb.getDeclaringClass());
      IWorklistType top = declClass;
      ITypeBinding topLevel =
         getTopLevel(mb.getDeclaringClass());
      if (topLevel != mb.getDeclaringClass()){
         // might be top level through declClass
         top =
            InfoDictionary.v().getTypeForBinding(topLevel);
      }
      IWorklistType returnType =
         InfoDictionary.v().getTypeForBinding(mb.getReturnType());
      worklist.addCGEdge(
         method, null, pos, len, mb.getKey(), mb.getName(),
         declClass, top, returnType, paramTypes, false);
      worklist.addToTypeHierarchy(
         mb.getDeclaringClass(), true);
   }

   /** Adds a virtual method invocation to the worklist
    * of this MethodVisitor to let the worklist add call
    * graph edges to all possible methods that could
    * be referenced by the call. Before that, the class
    * of the invoked method is added to the type
    * hierarchy of the worklist.
    * 
    * @param mb   The IMethodBinding of the method
    *             that is invoked.
    * @param pos  The position offset of the invocation.
    * @param len  The length of the invocation.
    */
   private void addVirtualMethod(IMethodBinding mb,
                                 int pos, int len){
      ITypeBinding tb = mb.getDeclaringClass();
      // The declaring type enters the type hierarchy before the virtual call is resolved, so the
      // dispatch can see it.
      worklist.addToTypeHierarchy(tb, false);
      IWorklistType[] pTypes = getParameterTypes(mb);
      IWorklistType declCls =
         InfoDictionary.v().getTypeForBinding(tb);
      // A no-argument void start() on a type that is or extends java.lang.Runnable runs its body
      // through run(), so the call edge goes to run instead of start.
      if (mb.getName().equals("start") &&
          pTypes.length == 0 &&
          mb.getReturnType().getQualifiedName().equals("void") &&
          implementsInterface(tb, "java.lang.Runnable")){
         worklist.processVirtualCall(
            method, declCls, "run", pTypes, pos, len);
      } else {
         worklist.processVirtualCall(
            method, declCls, mb.getName(), pTypes, pos, len);
      }
   }

   /** Maps the ITypeBindings of the parameters of
    * a method to their worklist types.
    * 
    * @param mb The IMethodBinding of the method.
    * @return   The array of IWorklistTypes for the method.
    */
   private IWorklistType[] getParameterTypes(IMethodBinding mb){
      ITypeBinding[] params = mb.getParameterTypes();
      // Keeps the order of the binding's parameters; an empty array is returned for a method
      // without parameters.
      IWorklistType[] pTypes = new IWorklistType[params.length];
      for (int i = 0; i < params.length; i++) {
         pTypes[i] = InfoDictionary.v().getTypeForBinding(params[i]);
      }
      return(pTypes);
   }

   /** Determines the position of the anonymous class
    * in the given declaration. After the first 'new'
    * the position of the first character in the class
    * name is determined.
    * 
    * @param anonDecl  The string of the anonymous class
    *                  creation.
    * 
    * @return The offset of the first letter of the class
    *         name in the declaration.
    */
   private int getAnonClassPosition(String anonDecl){
      // Example: for "new Runnable(){...}" indexOf gives 0, the skip lands on index 4, and 'R' is
      // a letter, so 4 is returned. If "new" is absent, indexOf gives -1 and the scan starts at 3.
      int pos = anonDecl.indexOf("new");
      // Skips the three letters of "new" and the one character after them.
      pos += 4;
      boolean found = false;
      // Stops at the first ASCII letter; if none follows, the result is the string length.
      while (pos < anonDecl.length() && !found){
         char c = anonDecl.charAt(pos);
         if (('A' <= c) && (c <= 'Z') ||
             ('a' <= c) && (c <= 'z')){
            found = true;
         } else {
            pos++;
         }
      }
      return(pos);
   }

   /** Determines the top level parent of the given
    * node in the AST.
    * 
    * @param node   The ASTNode to search the parent for.
    * @return       The qualified class name of the top
    *               level class that declares the given
    *               ASTNode.
    */
   private String getTopLevelParent(ASTNode node){
      ASTNode result = node;
      // The node must sit inside a top-level type, enum or annotation declaration; nested and
      // local type declarations are passed over on the way up.
      while (!(result instanceof AbstractTypeDeclaration) ||
            !((AbstractTypeDeclaration)result).resolveBinding().isTopLevel()){
         result = result.getParent();
      }
      return(((AbstractTypeDeclaration)result).resolveBinding().getQualifiedName());
   }
}
