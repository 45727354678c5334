package selrizo.internal.resolver.resolved_packages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import selrizo.internal.resolver.core.IDynoInfo;
import selrizo.internal.resolver.core.IMethodInvokeInfo;

/**
 * A simple class implementing IDynoInfo interface.
 * 
 * It is designed because of there are various parts of dynamic call information may be set at one time. 
 * So using a information class keep them together is a little bit convenient.  
 */
public class DynoInfo implements IDynoInfo{
    /**
     * Each add method ORs its marker into this value, so markers only accumulate and are never
     * cleared.
     */
    private int inventoryMap = NODYNAMICCALLS;
    /**
     * The getters return these lists themselves, and the adders store the caller's array or map as
     * given, so later changes on either side show up here.
     */
    private List pureDyno = new ArrayList(); 
    private List newInstanceDyno = new ArrayList();
    private List conMapDyno = new ArrayList();
    private List staticFieldDyno = new ArrayList();
    private List methodDyno = new ArrayList();
    
    
    public int getInventory() {
        return inventoryMap;
    }
    public void addDynoCallInfo(String[] objName) {
        pureDyno.add(objName);
        inventoryMap |= PURE;
    }
    public List getDynoCallInfo() {
        return pureDyno;
    }
    public void addDynoNewInstance(String[] objName){
        newInstanceDyno.add(objName);
        inventoryMap |= NEWINSTANCE;
    }
    public List getNewInstanceDyno() {
        return newInstanceDyno;
    }
    public void addDynoConstructor(Map conMap) {
        conMapDyno.add(conMap);
        inventoryMap |= CONSTRUCTOR;
    }
    public List getConMapDyno() {
        return conMapDyno;
    }
    public void setDynoMethods(IMethodInvokeInfo methodInvokeInfo) {
        methodDyno.add(methodInvokeInfo);
        inventoryMap |= METHOD;
    }
    public List getDynoMethods() {
        return methodDyno;
    }
    
    public void setDynoStaticField(Map map) {
        staticFieldDyno.add(map);
        inventoryMap |= STATICFIELDS;        
    }
    public List getDynoStaticField() {
        return staticFieldDyno;
    }
    
    
}
