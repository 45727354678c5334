package selrizo.examples;

import java.io.File;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;

import selrizo.example.popups.actions.CallGraphAction;
import selrizo.examples.simple.HelloSelrizo;

/**
 * Example application that does the Eclipse workbench's part for the popup action: it puts a
 * folder of Java sources into a Java project of the workspace, finds the main method of the given
 * class, prints the size of its call graph and runs CallGraphAction on it as the menu entry would.
 * Arguments: the source folder and the qualified name of the class with the main method.
 */
public class CallGraphApplication implements IApplication {

    public Object start( IApplicationContext context ) throws Exception {
        String[] args = (String[]) context.getArguments().get( IApplicationContext.APPLICATION_ARGS );
        if ( args.length < 2 ) {
            System.out.println( "Usage: <source folder> <qualified name of the main class>" );
            return new Integer( 2 );
        }
        IJavaProject project = createProject( "sample", new File( args[0] ) );
        IMethod main = findMainMethod( project.findType( args[1] ) );
        if ( main == null ) {
            System.out.println( new StringBuffer( "No class " ).append( args[1] ).append( " with a main method" ).toString() );
            return new Integer( 1 );
        }
        System.out.println( new StringBuffer( "Call graph size: " )
                            .append( new HelloSelrizo().run( main ) ).toString() );
        // What the workbench does on the menu entry of a single selected method.
        CallGraphAction callGraph = new CallGraphAction();
        Action action = new Action() {};
        callGraph.selectionChanged( action, new StructuredSelection( main ) );
        callGraph.run( action );
        return IApplication.EXIT_OK;
    }

    public void stop() {
    }

    /**
     * Creates (anew) a Java project of the workspace whose source folder links to sources, with
     * the running JDK as its library.
     */
    public static IJavaProject createProject( String name, File sources ) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject( name );
        if ( project.exists() )
            project.delete( true, true, null );
        project.create( null );
        project.open( null );
        IProjectDescription description = project.getDescription();
        description.setNatureIds( new String[] { JavaCore.NATURE_ID } );
        project.setDescription( description, null );
        IFolder src = project.getFolder( "src" );
        src.createLink( new Path( sources.getAbsolutePath() ), IResource.NONE, null );
        IJavaProject javaProject = JavaCore.create( project );
        javaProject.setRawClasspath( new IClasspathEntry[] {
                JavaCore.newSourceEntry( src.getFullPath() ),
                JavaCore.newLibraryEntry( new Path( System.getProperty( "java.home" ) + "/lib/jrt-fs.jar" ), null, null ) },
                null );
        return javaProject;
    }

    /**
     * @return the main method of type, or null if type is null or has none
     */
    public static IMethod findMainMethod( IType type ) throws CoreException {
        if ( type == null )
            return null;
        IMethod[] methods = type.getMethods();
        for ( int i = 0; i < methods.length; i++ ) {
            if ( methods[i].isMainMethod() )
                return methods[i];
        }
        return null;
    }
}
