package selrizo.internal.types;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * Concrete implementation of the ASTManager.
 */
public class ASTManager implements IASTManager {
	
	/**
	 * Bindings are always requested, so parsing needs the Java project context of the unit.
	 */
	private final boolean resolveBindings = true;
	/**
	 * Stays null when caching is off; every access is guarded by keepUnits.
	 */
	private Map cUnits;
	private boolean keepUnits; 
	
	/**
	 * Creates a new AST manager. There are two caching options.
	 * If keepCompilationUnits is set to false, the manager will
	 * not keep compilation units in memory and recreate them AST's
	 * at every call to createCompilationUnit. If it is set to true,
	 * compilation units created will be kept and a mapping of the
	 * Eclipse handle identifiers of the underlying units will be
	 * kept between <code>IMember</code>s and the AST's created.
	 * @param keepCompilationUnits is if ASTs and compilation units 
	 * will be kept throughout the lifetime of this manager.
	 */
	public ASTManager(boolean keepCompilationUnits)
	{	
		this.keepUnits = keepCompilationUnits;
		if (keepCompilationUnits)
			cUnits = new HashMap();
	}
	
	/*
	 * To forbid use of unparametrized constructor.
	 */
	private ASTManager() {  }
	
	/**
	 * Creates a CompilationUnit representation of the given unit,
	 * which shall be an instance of <code>IClassFile</code> or
	 * <code>ICompilationUnit</code>. The given compilation unit
	 * must exist and must have proper underlying source code for 
	 * it to be parsed.
	 * 
	 * @param unit an instance of <code>IClassFile</code> or
	 * <code>ICompilationUnit</code>.
	 * @return a CompilationUnit representing the given unit,
	 * or null if the given compilation unit has no corresponding
	 * source code, doesn't exist or is of another kind.
	 * @throws SelrizoTypesException if the source of the given
	 * IClassFile couldn't be obtained. 
	 */
	public CompilationUnit createCompilationUnit(Object unit) 
	throws SelrizoTypesException{
	    
	    // Dispatch by runtime type to the private overloads; any other kind of object, including
	    // null, yields null.
	    if (unit instanceof IClassFile) {
	        return this.createCompilationUnit((IClassFile) unit);
	    }
	    else if (unit instanceof ICompilationUnit){
	        return this.createCompilationUnit((ICompilationUnit) unit);
	    }
	    else return null;
	}

	/**
	 * Creates a CompilationUnit representation of the given
	 * <code>ICompilationUnit</code>. The given compilation 
	 * unit must exist and must have proper underlying source 
	 * code for it to be parsed.
	 * 
	 * @param icu the <code>ICompilationUnit</code> whose AST
	 * we are interested in.
	 * @return a CompilationUnit representing icu, or null if
	 * the given compilation unit doesn't exist.
	 */
	private CompilationUnit createCompilationUnit(
			ICompilationUnit icu) throws SelrizoTypesException {
		if (icu == null) return null;
		if (!icu.exists()) return null;
		
		CompilationUnit cu = null;
		if (keepUnits) {
			// Cache key is the Eclipse handle identifier, so the same unit requested twice returns
			// the same AST instance.
			cu = (CompilationUnit)cUnits.get(icu.getHandleIdentifier());
			if (cu != null) return cu;
		}
		
		// Parses at the JLS2 language level.
		ASTParser parser = ASTParser.newParser(AST.JLS2);
		parser.setSource(icu);
		parser.setResolveBindings(resolveBindings);
		// No progress monitor is passed.
		cu = (CompilationUnit)parser.createAST(null);
		
		// A null AST is not cached, so the next request parses again.
		if (keepUnits && cu != null)
			cUnits.put(icu.getHandleIdentifier(), cu);
		
		return cu;
	}
	
	/**
	 * Creates a CompilationUnit representation of the given
	 * <code>IClassFile</code>. The given class file must have 
	 * a corresponding source file, and the file must be properly
	 * parseable.
	 * 
	 * @param classFile the <code>IClassFile</code> whose AST
	 * we are interested in.
	 * @return a CompilationUnit representing the classFile, or 
	 * null if the class file doesn't exist or has no source.
	 * @throws SelrizoTypesException if the source of the given
	 * IClassFile couldn't be obtained. 
	 */
	private CompilationUnit createCompilationUnit(
			IClassFile classFile) throws SelrizoTypesException {
		try{
			if (classFile == null) return null;
			if (!classFile.exists()) return null;
			// Library class files without attached source return null before any parsing is
			// attempted.
			if (classFile.getSource() == null) return null;
			
			CompilationUnit cu = null;
			if (keepUnits) {
				String hIdentifier = classFile.getHandleIdentifier();
				cu = (CompilationUnit)cUnits.get(hIdentifier);
				if (cu != null) return cu;
			}
			
			ASTParser parser = ASTParser.newParser(AST.JLS2);
			parser.setSource(classFile);
			parser.setResolveBindings(resolveBindings);
			cu = (CompilationUnit)parser.createAST(null);
			
			if (keepUnits && cu != null) {
				String hIdentifier = classFile.getHandleIdentifier();
				cUnits.put(hIdentifier, cu);
			}
			
			return cu;
		}catch (JavaModelException e) {
			e.printStackTrace();
			throw new SelrizoTypesException(e.getMessage());
		}
	}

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
	public Object getUnit(IMember member) {
		// Binary members come from library class files, source members from compilation units;
		// either call may return null.
		if (member.isBinary()){
			return member.getClassFile();
		}
		else {
			return member.getCompilationUnit();
		}
	}
}
