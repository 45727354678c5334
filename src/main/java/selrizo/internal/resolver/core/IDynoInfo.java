package selrizo.internal.resolver.core;

import java.util.List;
import java.util.Map;

/**
 * Holds all the information about the dynamic resolving of Java classes.
 * 
 */
public interface IDynoInfo {
	/**
	 * Interface fields are implicitly public static final, so these inventory kinds are constants
	 * even without final. Each is a bit of its own, so that kinds recorded together stay apart.
	 */
	public static int PURE = 1;
	public static int NEWINSTANCE = 2;
	public static int CONSTRUCTOR = 4;
	public static int METHOD = 8;
	public static int STATICFIELDS = 16;

	/**
	 * No bit of the inventory kinds above, and all of them.
	 */
	public static int NODYNAMICCALLS = 0;
	public static int ANYCLASS = -1;

	/**
	 * @return the type of information in this instance of DynoInfo.
	 */
	int getInventory();

	// Reflection API
	/**
	 * <code> existingClass, newName </code>
	 * Map: { C1, { C2, C3 } }
	 */
	void addDynoCallInfo(String[] callInfo);

	List getDynoCallInfo();

	/**
	 * <code> existingClass, newName </code>
	 * Map: { C1, { C2, C3 } }
	 */
	void addDynoNewInstance(String[] newInstanceInfo);

	List getNewInstanceDyno();

	/**
	 * <code> classname, params </code>
	 * Map: { C1, { C2, C3 } }
	 */
	void addDynoConstructor(Map constructorMap);

	List getConMapDyno();

	/**
	 * Stores the information about an invoked method: its declaring type,
	 * its name and its parameter types.
	 *
	 */
	void setDynoMethods(IMethodInvokeInfo methodInvokeInfo);

	List getDynoMethods();
	/**
	 * <code> classname, fields </code>
	 * Map: { C1, { C2, C3 } }
	 */
	void setDynoStaticField(Map staticFieldMap);

	List getDynoStaticField();

}
