package selrizo.internal.resolver.resolved_packages;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import selrizo.internal.resolver.core.IMethodInvokeInfo;

/**
 * 
 * Information of the target method
 * Method invocation is consists of
 * -invoked type info
 * -invoked method info
 * -parameters of the method
 * 
 *  TypeInfo, MethodInfo, and ParamInfo are all of the type list.
 *  The size relationship among these three lists is used to
 *  reconstruct the invocation information.
 */
public class MethodInvokeInfo implements IMethodInvokeInfo{
    private List typeInfo; 
    private List methodInfo; 
    private List paramInfo;
    
    /**
     * All three lists start empty and are never null. The getters return these same lists, not
     * copies.
     */
    public MethodInvokeInfo(){
        typeInfo = new ArrayList();
        methodInfo = new ArrayList();
        paramInfo = new ArrayList();
    }
    /* (non-Javadoc)
     * @see selrizo.internal.resolver.core.IMethodInvokeInfo#getTypeInfo()
     */
    public List getTypeInfo(){
        return typeInfo;
    }
    /* (non-Javadoc)
     * @see selrizo.internal.resolver.core.IMethodInvokeInfo#getMethodInfo()
     */
    public List getMethodInfo(){
        return methodInfo;
    }
    /* (non-Javadoc)
     * @see selrizo.internal.resolver.core.IMethodInvokeInfo#getParamInfo()
     */
    public List getParamInfo(){
        return paramInfo;
    }
    
    
    
    /* (non-Javadoc)
     * @see selrizo.internal.resolver.core.IMethodInvokeInfo#setTypeInfo(java.lang.String)
     */
    public void setTypeInfo(String tName){
        // The set methods append rather than replace, so one instance can collect several
        // invocations. Callers must add type, method and param entries in step to keep the lists
        // aligned by index.
        typeInfo.add(tName);
    }
    /* (non-Javadoc)
     * @see selrizo.internal.resolver.core.IMethodInvokeInfo#setMethodInfo(java.lang.String)
     */
    public void setMethodInfo(String mName){
        methodInfo.add(mName);
    }
    /* (non-Javadoc)
     * @see selrizo.internal.resolver.core.IMethodInvokeInfo#setParamInfo(java.util.Set)
     */
    //all parameters of one invocation are added together as one set,
    //so that a list holding one parameter can't be confused
    //with several parameters.
    public void setParamInfo(Set param){
        // A method with no parameters still needs an empty set added to keep paramInfo aligned.
        paramInfo.add(param);
    }
    
    
}
