package selrizo.internal.types;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * Manages the creation of ASTs.
 */
public interface IASTManager {

	/**
	 * Creates and returns a CompilationUnit (an AST) corresponding
	 * to the given unit. The given compilation unit must exist and
	 * must have proper underlying source code for it to be parsed.
	 * 
	 * @param unit the ICompilationUnit or IClassFile whose AST we 
	 * are interested in.
	 * @return a <code>CompilationUnit</code> representing the unit,
	 * or null if the source code for the unit can't be found, the
	 * unit doesn't exist or isn't recognized.
	 * @throws SelrizoTypesException if the source of the unit
	 * couldn't be obtained.
	 */
	public CompilationUnit createCompilationUnit(Object unit) throws SelrizoTypesException;
	
	/**
	 * Gets the compilation unit to which the given <code>IMember</code>
	 * belongs. The compilation unit may be a <code>ICompilationUnit</code>
	 * for source files, or <code>IClassFile</code> for library files.
	 * 
	 * @param member the <code>IMember</code> whose compilation unit is
	 * of interest.
	 * @return the compilation unit of <code>member</code>, or null if this
	 * member has no corresponding unit stored in Eclipse. 
	 */
	public Object getUnit(IMember member);


}
