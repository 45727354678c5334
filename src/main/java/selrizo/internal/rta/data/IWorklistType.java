/*
 * A worklist type: complete and package names, and whether it came from the summary.
 */
package selrizo.internal.rta.data;

public interface IWorklistType {

	public String getCompleteName();

	public String getPackageName();

	public boolean isFromSummary();
}
