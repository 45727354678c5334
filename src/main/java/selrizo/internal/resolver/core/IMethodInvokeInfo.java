package selrizo.internal.resolver.core;

import java.util.List;
import java.util.Set;

/**
 * This is an interface used to store all the information about a formal method
 *
 */
public interface IMethodInvokeInfo {
	/***
	 * 
	 * @return the type information for this class (decType in resolveMethod method in  IDynoResolver)
	 */
	List getTypeInfo();

	List getMethodInfo();

	List getParamInfo();

	void setTypeInfo( String decType );

	void setMethodInfo( String decMethod );

	/**
	 * The setters take a single string or a Set, while every getter returns a List.
	 */
	void setParamInfo( Set paramSet );
}
