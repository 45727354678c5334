/*
 * A worklist method exposes its key, name, declaring, return and parameter types, and collects the
 * call sites resolved for it.
 */
package selrizo.internal.rta.data;

import java.util.Set;

import selrizo.internal.rta.ResolvedCallSite;

public interface IWorklistMethod {

	public String getKey();

	public String getName();

	public IWorklistType getDeclaringClass();

	public IWorklistType getReturnType();

	public IWorklistType[] getParameters();

	public Set getResolvedCallSites();

	public void addResolvedCallSite(ResolvedCallSite resolvedCallSite);
}
