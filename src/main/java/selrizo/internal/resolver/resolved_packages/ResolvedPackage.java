package selrizo.internal.resolver.resolved_packages;

import java.util.List;

import selrizo.internal.resolver.core.IDynoInfo;

/**
 * Abstract parent class of other implementers.
 * Basically all resolved packages has same implementation in terms 
 * of property look up and method compare.
 *
 */
public abstract class ResolvedPackage {
    /**
     * Each sub-period of this function returns a DynoInfo
     * filled the dynamic information accessing to the specific class
     * and particular call information.
     * @param pClassName
     * @param pMethodName
     * @param pMethodParams
     * @return
     */
    public abstract IDynoInfo getDynoClasses(String pClassName, String pMethodName, List pMethodParams);

    /**
     * This method is used recreating the property looked-up process.
     * It reads the given system property in a privileged block and
     * returns its value, or null if the property is not set.
     */
    protected String lookUpSystemProperty(String propertyName){
        // The read runs inside doPrivileged, so the permission check stops at this code's
        // protection domain rather than at its callers'. Returns null when the property is unset.
        return (String) java.security.AccessController.doPrivileged(
                new java.security.PrivilegedAction(){
                    public Object run(){
                        return System.getProperty(propertyName);
                    }
                });
    }

    /**
     * This method is designed for comparing whether the methodName and parameters
     * are equivalent to knownMethodName and knownParams.
     * This method is called by other ResolvedPackage class methods.
     * Whenever calls are dispatched in getDynoClasses method call. 
     * Here utilizes this methodCompare for justifying whether the target method. 
     * 
     * @param pMethodName
     * @param pParams
     * @param kMethodName
     * @param kParams
     * @return
     */
    protected boolean methodCompare(String pMethodName, List pParams, String kMethodName,
            List kParams) {

        // A null pMethodName throws NullPointerException here.
        if(pMethodName.compareTo(kMethodName) != 0){
            return false;
        }else if(pParams.size() != kParams.size()){
            return false;
        }else if(pParams.size() == 0 ){
            return true;
        }else if(!pParams.containsAll(kParams)){
            return false;
        }
        
        return true;
    }
    
    /**
     * Copies the elements of the array into a new list.
     * 
     * @param args
     * @return
     */
    protected List arrayToList(Object[] args){
        // Returns a new, modifiable list. An empty array gives an empty list.
        List res = new java.util.ArrayList();
        
        for(int i = 0; i < args.length; i++){
            res.add(args[i]);
        }
        
        return res;
    }
    
}
