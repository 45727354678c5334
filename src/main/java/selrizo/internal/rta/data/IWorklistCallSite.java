/*
 * Marker interface for worklist call sites; it declares no methods.
 */
package selrizo.internal.rta.data;

public interface IWorklistCallSite {
}
