package selrizo;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;

import selrizo.examples.CallGraphApplication;

/** The shipped sample program (sample/shapes), put once into the test workspace. */
public class SampleProgram {
    private static IJavaProject project;

    public static synchronized IJavaProject project() throws Exception {
        if (project == null)
            project = CallGraphApplication.createProject("sample", new File(System.getProperty("selrizo.sample")));
        return project;
    }

    private static IJavaProject programs;

    /** The test programs (src/test/programs), put once into the test workspace. */
    public static synchronized IJavaProject programs() throws Exception {
        if (programs == null)
            programs = CallGraphApplication.createProject("programs", new File(System.getProperty("selrizo.programs")));
        return programs;
    }

    public static IType type(String simpleName) throws Exception {
        return project().findType("shapes." + simpleName);
    }

    public static IMethod main() throws Exception {
        return CallGraphApplication.findMainMethod(type("Main"));
    }

    /** A method of the sample without parameters, or the constructor taking a double. */
    public static IMethod method(String type, String name) throws Exception {
        return type(type).getMethod(name, name.equals(type) ? new String[] { "D" } : new String[0]);
    }

    /** The offset of code in Main.java. */
    public static int offsetInMain(String code) throws Exception {
        String source = new String(Files.readAllBytes(new File(System.getProperty("selrizo.sample"), "shapes/Main.java").toPath()));
        return source.indexOf(code);
    }
}
