package selrizo.internal.resolver.resolved_packages;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import selrizo.internal.resolver.core.IDynoInfo;

/**
 * Resolving accessed classes in Class java.awt.EventDispatchThread, java.awt.GraphicsEnvironment, java.awt.print.PrinterJob.
 * 
 * The following code rephrases the corresponding lookups in the manner of
 * meeting the requirements of SelrizoTable framework.   
 */
public class JavaAwt extends ResolvedPackage{
    /*
     * Handle the java.awt.EventDispatchThread' class's handleException method.
     * Loads classes for exception handlers from sun.awt.exception.handler system property
     * 
     */
    static Class throwableClassCache;
    /**
     * Any exception stops recording at that point, but entries already added stay in dynoInfo. For
     * example, if the class loads but has no public handle(Throwable), it is still recorded as a
     * dyno call, with no new instance and no method.
     */
    private void eventDispatchThreadHandleException( IDynoInfo dynoInfo){
        String handlerName = "sun.awt.exception.handler";
        //look up the name of the handler class from the system properties
        String handlerClassName = AccessController.doPrivileged(
                new sun.security.action.GetPropertyAction(handlerName));
        
        // An unset property means no handler is configured, so nothing is recorded.
        if (handlerClassName == null) {
            return;
        }
        
        try{
            //the handler class is loaded through the current context class loader
            ClassLoader loader =  Thread.currentThread().getContextClassLoader();
            //handler represents the class named by handlerClassName
            Class handler = Class.forName(handlerClassName, true, loader);
            // resC is added as is, then reused for the new instance entry below, so both entries
            // share this one array.
            String[] resC = new String[1];
            resC[0] = handler.getName();
            dynoInfo.addDynoCallInfo(resC);
            //developing the invoke Information
            Class param[] = new Class[1];
            // The cache is static and filled on first use. The NoClassDefFoundError thrown here is
            // an Error, so the catch(Exception) below does not stop it.
            if (throwableClassCache == null) {
                try{
                    throwableClassCache = Class.forName("java.lang.Throwable");
                    
                } catch (ClassNotFoundException cnfe) {
                    //java.lang.Throwable is expected to be always available
                    throw new NoClassDefFoundError(cnfe.getMessage());
                }
            }

            param[0] = throwableClassCache;
            //look up the handle method with the correct arguments
            Method handleMethod = handler.getMethod("handle", param );
            // newInstance needs an accessible no-arg constructor. Otherwise it throws, and only
            // the load entry stays recorded.
            //call the default constructor with no parameters
            Object handlerInstance = handler.newInstance();
            //record as new instance call
            resC[0] = handlerInstance.getClass().getName();
            dynoInfo.addDynoNewInstance(resC);
            //generate the method invocation
            //method name and classname
            MethodInvokeInfo methodInfo = new MethodInvokeInfo();
            methodInfo.setMethodInfo(handleMethod.getName());
            methodInfo.setTypeInfo(handlerInstance.getClass().getName());
            //parameters' information
            Set paramNames = new TreeSet();
            if (throwableClassCache == null) {
                try {
                    throwableClassCache = Class.forName("java.lang.Throwable");   
                } catch (ClassNotFoundException cnfe) {
                    //java.lang.Throwable is expected to be always available
                    throw new NoClassDefFoundError(cnfe.getMessage());
                }
            }
            paramNames.add(throwableClassCache.getName());
            //set parameter(s) information
            methodInfo.setParamInfo(paramNames);
            //set the method invocation information
            dynoInfo.setDynoMethods(methodInfo);
        }catch(Exception err){
            //if exception occurs, terminated
        }
    }
    
    /**
     * Handle the java.awt.GraphicsEnvironment' getLocalGraphicsEnvironment
     * 
     * GraphicsEnvironment getLocalGraphicsEnvironment();
     * The actual class is named by the java.awt.graphicsenv system property.
     * This method may loads a classes if required.
     * 
     * @param dynoInfo
     */
    private void graphicsEnvironmentGetLocalGraphicsEnvironment(IDynoInfo dynoInfo){
        //two dyno classes
        String[] resClsName = new String[1];
        // If the property is unset, cName is null and Class.forName throws, which the catch below
        // absorbs, leaving dynoInfo empty.
        String cName = AccessController.doPrivileged(
                new sun.security.action.GetPropertyAction( "java.awt.graphicsenv", null));

        // The class is recorded twice, first as a plain load and then as the runtime class of the
        // created instance.
        try {
            Class envClass = Class.forName(cName);
            //this find the class
            resClsName[0] = envClass.getName();
            //record phase1, these will serve as load class
            dynoInfo.addDynoCallInfo(resClsName);
                       
            //"new instance" call
            Class cls = Class.forName(cName);  //Recall cName is depended on the system
            java.awt.GraphicsEnvironment env = (java.awt.GraphicsEnvironment)cls.newInstance();
            //"new instance" phase
            resClsName[0] = env.getClass().getName();
            dynoInfo.addDynoNewInstance(resClsName);
        }catch(Exception err){

        }    
        
        return;
    }
    
    /**
     * Handle the java.awt.print.PrinterJob' getPrinterJob
     * 
     * PrinterJob getPrinterJob();
     * 
     * @param dynoInfo
     */
    private void printPrinterJobGetPrinterJob(IDynoInfo dynoInfo){
        // The same array is added for the load entry and then reused for the new instance entry.
        String[] resClsName = new String[1];
        try {
            //printer job class actual retrieval
            String jobClassName = lookUpSystemProperty("java.awt.printerjob");
            Class jobClass = Class.forName(jobClassName);
            resClsName[0] = jobClass.getName();
            //record the Load Class part
            dynoInfo.addDynoCallInfo(resClsName);
            //report NewInstance part: the new instance phase
            Class cls = Class.forName(jobClassName);  //Recall jobClassName is depended on the system
            resClsName[0] = cls.newInstance().getClass().getName();
            dynoInfo.addDynoNewInstance(resClsName);
        } catch (Exception err) {        
        }
      
        return;
    }
    
    /**
     * cName is matched against names relative to java.awt (e.g. "print.PrinterJob"), and parameter
     * types by simple name (e.g. "Throwable"). Any other class or signature returns an empty
     * DynoInfo.
     */
    public IDynoInfo getDynoClasses(String cName, String mName, List pMethodParams) {
        DynoInfo resInfo = new DynoInfo();

        //to call the specific classes' specific information printer.
        if(cName.compareTo("EventDispatchThread") == 0){
            String[] kParams = {"Throwable"};
            if(methodCompare(mName, pMethodParams, "handleException", arrayToList(kParams))){
                eventDispatchThreadHandleException(resInfo);
            }
        }else if(cName.compareTo("GraphicsEnvironment") == 0){
            String[] kParams = {};
            if(methodCompare(mName, pMethodParams, "getLocalGraphicsEnvironment", arrayToList(kParams))){
                graphicsEnvironmentGetLocalGraphicsEnvironment(resInfo);
            }
        } else if (cName.compareTo("print.PrinterJob") == 0) {
            String[] kParams = {};
            if(methodCompare(mName, pMethodParams, "getPrinterJob", arrayToList(kParams))){
                printPrinterJobGetPrinterJob(resInfo);
            }
        }
        return resInfo;
    }
}
