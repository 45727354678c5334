package selrizo.internal.resolver.core;

import java.util.List;

/***
 * 
 *
 *This interface is for getting call-sites when a Java program calls resolveMethod.
 */
public interface IDynoResolver {
	/**
	 * decType follows Class.getName() form, as DynoResolver parses it.
	 */
	IDynoInfo resolveMethod(String decType, String decMethod, String retType,
			List params);
}
