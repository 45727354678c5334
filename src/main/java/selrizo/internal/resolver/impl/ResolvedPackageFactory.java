package selrizo.internal.resolver.impl;

import selrizo.internal.resolver.resolved_packages.DefaultPackage;
import selrizo.internal.resolver.resolved_packages.JavaAwt;
import selrizo.internal.resolver.resolved_packages.ResolvedPackage;

public class ResolvedPackageFactory {
	/**
	 * Returns a new JavaAwt for "java.awt" and a new DefaultPackage for every other name. A null
	 * name throws NullPointerException at the compareTo.
	 */
	public ResolvedPackage getPackage(String packageName) {
		if (packageName.compareTo("java.awt") == 0)
			return new JavaAwt();
		return new DefaultPackage();
	}
}
