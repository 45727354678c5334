package selrizo.internal.resolver.impl;

import selrizo.internal.resolver.resolved_packages.DefaultPackage;
import selrizo.internal.resolver.resolved_packages.ResolvedPackage;

public class ResolvedPackageFactory {
	/**
	 * Every call returns a new DefaultPackage whatever packageName is. A null name throws
	 * NullPointerException at the first compareTo.
	 */
	public ResolvedPackage getPackage(String packageName) {
		packageName.compareTo("java.awt");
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
