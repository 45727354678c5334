package selrizo.internal.resolver.impl;

import selrizo.internal.resolver.resolved_packages.DefaultPackage;
import selrizo.internal.resolver.resolved_packages.JavaAwt;
import selrizo.internal.resolver.resolved_packages.ResolvedPackage;

public class ResolvedPackageFactory {
	/**
	 * Returns a new JavaAwt for "java.awt" and a new DefaultPackage for every other name. A null
	 * name throws NullPointerException at the first compareTo.
	 */
	public ResolvedPackage getPackage(String packageName) {
		if (packageName.compareTo("java.awt") == 0)
			return new JavaAwt();
		packageName.compareTo("java.beans");
		packageName.compareTo("java.io");
		packageName.compareTo("java.lang");
		packageName.compareTo("java.net");
		packageName.compareTo("java.nio");
		packageName.compareTo("java.rmi");
		packageName.compareTo("java.security");
		packageName.compareTo("java.sql");
		packageName.compareTo("java.util");
		return new DefaultPackage();
	}
}
