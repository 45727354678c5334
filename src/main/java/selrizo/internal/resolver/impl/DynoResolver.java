package selrizo.internal.resolver.impl;

import java.util.List;

import selrizo.internal.resolver.core.IDynoInfo;
import selrizo.internal.resolver.core.IDynoResolver;
import selrizo.internal.resolver.resolved_packages.ResolvedPackage;

/***
 * Gets all call-sites when a Java program calls resolveMethod. Note that all
 *the parsing happens in this class.
 */
public class DynoResolver implements IDynoResolver {

	/**
	 * Static, so one factory is shared by all DynoResolver instances.
	 */
	private static ResolvedPackageFactory rpFac = new ResolvedPackageFactory();

	/***
	 * Get the short package name
	 * @param decType This is a String taken with java.lang.Class.getName()
	 */
	private String packageParser(String decType) {
		// split takes a regex, so the dot is escaped. A bare "." would match every character.
		String[] packageParts = decType.split("\\.");
		// Names with at most two parts, such as Foo or a.Foo, give an empty result.
		if (packageParts.length <= 2)
			return "";

		return packageParts[0] + "." + packageParts[1];
	}

	/***
	 * Get the short class name
	 * @param decType This is a String taken with java.lang.Class.getName()
	 */
	    private String classParser( String decType ) {
        // For java.util.Map$Entry the parts after the first two give Map$Entry. a.b.C.D gives C.D.
        String[] packageParts = decType.split( "\\." );
        if ( packageParts.length <= 2 )
            return "";

        String className = "";
        for ( int i = 2; i < packageParts.length; i++ ) {
            className += packageParts[i];
            if ( i + 1 != packageParts.length )
                className += ".";
        }
        return className;
	}

	
	/***
	 * Resolving a Java method
	 * @param decType This is a String taken with java.lang.Class.getName()
	 * @param decMethod The name of the called method
	 * @param retType The return type of the method call taken with java.lang.Class.getReturnType().getName()
	 * @param params The parameters for a method call
	 * @return The call-sites for the method
	 */	
	public IDynoInfo resolveMethod(String decType, String decMethod, String retType, List params) {
		// Parse the Type, for example java.lang.String.getBlank()-> java.lang
		ResolvedPackage rp = rpFac.getPackage(packageParser(decType));
		// The empty package and class names from short decTypes are passed on unchanged.
		return rp.getDynoClasses(classParser(decType),decMethod, params);
	}

}
