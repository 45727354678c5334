package selrizo.example.popups.actions;

import java.io.File;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

import selrizo.examples.dotgraph.DotGraphGenerator;

/**
 * Runs the call graph on a selected method, and prints information to the file
 * user.dir/&lt;compilation unit name&gt;.dot
 *
 */
public class CallGraphAction implements IObjectActionDelegate {
    
    /**
     * Last selection reported by selectionChanged, which run reads.
     */
    private ISelection selection;
    public CallGraphAction() {
        super();
    }
    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
     *      org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // m is non-null only when exactly one IMethod is selected. A method of a class file has no
        // compilation unit, and so no source to analyse.
        Object o = getSingleElement( selection );
        IMethod m = getSelectedMethod(o);
        if ( m == null || m.getCompilationUnit() == null )
            return;
        Shell shell = new Shell();
                
        String fileSep = System.getProperty( "file.separator" );
        // For a unit named Foo.java, splitting on a literal dot gives {"Foo", "java"}, so inStr[0]
        // is Foo.
        String [] inStr = m.getCompilationUnit().getElementName().split("\\."); //the file name
        String dotResult = ""; //String to print for user
        // The canonical path of an empty File is the current working directory. It is used only to
        // show the user a full path.
        File f = new File("");
        try {
            dotResult = new StringBuffer( f.getCanonicalPath() )
                .append( fileSep )
                .append( inStr[0] ).append( ".dot" )
                .toString();
            System.out.println( dotResult );
        } catch( Exception ex ) {
            // On failure dotResult stays empty, so the dialogs then show no file name.
            System.out.println( "Can't find path for user.dir" );
            ex.printStackTrace();
        }
        
        //String for result
        String fpath = new  StringBuffer( "." ).append( fileSep )
                                               .append( inStr[0] )
                                               .append( ".dot" )
                                               .toString();
        // ./Foo.dot is relative to the same working directory, so it names the file reported in
        // dotResult.
        DotGraphGenerator generator = new DotGraphGenerator();
        boolean result = generator.run( m, fpath );
        if ( result ) {
            //Print pop up
            MessageDialog
            .openInformation( shell, "Selrizo Plug-in", 
                              new StringBuffer("The file, ")
                              .append( dotResult ).append(", contains the call graph for main.")
                              .toString() );
        } else {
            //Print pop up
            MessageDialog
            .openInformation( shell, "Selrizo Plug-in",
                              new StringBuffer("ERROR: could not open file, ")
                              .append( dotResult ).toString() );            
        }
        shell.dispose();
    } 
    
    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        this.selection = selection;
    }
    
    /**
     * Given a selection, return its single selected element, or null if there
     * is no selected element
     * 
     * @param s
     * @return The selected element, or null
     */
    public static Object getSingleElement( ISelection s ) {
        // A null selection also returns null here, since instanceof is false for null.
        if ( !( s instanceof IStructuredSelection ) )
            return null;
        IStructuredSelection selection = (IStructuredSelection) s;
        // Rejects both an empty selection and a multi-element one.
        if ( selection.size() != 1 )
            return null;
        return selection.getFirstElement();
    }
    
    /**
     * 
     * @param o
     * @return an IMethod if o is an instance of IMethod, null otherwise
     */
    private IMethod getSelectedMethod(Object o) {
        IMethod meth = null;
        if ( o instanceof IMethod ) {
            meth = (IMethod) o;
        }
        return meth;  
    }
}
