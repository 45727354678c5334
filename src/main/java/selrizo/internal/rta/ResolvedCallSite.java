package selrizo.internal.rta;

import java.util.HashSet;
import java.util.Set;

import selrizo.internal.rta.data.IWorklistMethod;
import selrizo.internal.rta.data.IWorklistType;

/**
 * One of the results of the analysis, representing a call site as reported by RTA builder
 * for one method from whose implementation it was retrieved.<br>
 * 
 * <b>resolvedTargets</b> contains the resolved targets for the call site - that is, all
 * methods that <b>may be called by it</b>. Note that if the set is empty,
 * it means the call site has not been resolved.
 * 
 * The methodName and paramTypes fields describe the static target of the call site.
 * 
 */
public class ResolvedCallSite {
  private final RTAMethodWorklist worklist; //top level worklist from which this comes
  /**
   * Package-visible, so RTAnalysis reads methodName, paramTypes, resolvedTargets and isVirtual directly.
   */
  String methodName; //name of the target method
  IWorklistType[] paramTypes; //types of the parameters
  private int pos, len; //position of the call in the source method and length of the call
  Set resolvedTargets; //methods that might be called by the call associated to this resolved call site; it contains IWorklistMethods
  boolean isVirtual; //tells whether the call site is a virtual one (vs. static)

  /* package protected to hide it from outside classes */ ResolvedCallSite(RTAMethodWorklist worklist, String methodName, IWorklistType[] paramTypes, int pos, int len, boolean isVirtual){
    this.methodName = methodName;
    this.worklist = worklist;
    this.paramTypes = paramTypes;
    resolvedTargets = new HashSet();
    this.pos = pos;
    this.len = len;
    this.isVirtual = isVirtual;
  }

  /**
   * To be used if it is needed to explicitly resolve
   * @param method IWorklistMethod that might be invoked by the call site
   */
  public void addTarget(IWorklistMethod method){
    // resolvedTargets is a set, so adding the same target twice keeps one entry.
    resolvedTargets.add(method);
  }

  public int getLength(){
    return len;
  }

  public int getPos(){
    return pos;
  }

  public String toString(){
    String result = methodName + "(";
    for(int i = 0; i < paramTypes.length; i++){
      // Parameters are comma-separated with no spaces, so a call with two parameters prints as
      // "foo(A,B)".
      result += (i > 0)? "," + paramTypes[i] : "" + paramTypes[i];
    }
    result += ")";
    return result;
  }

}
