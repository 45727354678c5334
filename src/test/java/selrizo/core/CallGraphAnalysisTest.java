package selrizo.core;

import static org.junit.jupiter.api.Assertions.*;
import static selrizo.SampleProgram.method;

import java.util.Set;

import org.eclipse.jdt.core.IMethod;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import selrizo.SampleProgram;
import selrizo.internal.rta.RTAnalysis;
import selrizo.internal.rta.data.ASTType;

class CallGraphAnalysisTest {
    static IMethod main;
    static ICallGraphAnalysis cga;

    @BeforeAll
    static void analyse() throws Exception {
        main = SampleProgram.main();
        cga = new AnalysisFactory().getAnalysis(AnalysisFactory.RTA);
        cga.run(main);
    }

    @Test
    void reachesOnlyMethodsOfInstantiatedClasses() throws Exception {
        Set reachable = cga.getReachableIMethods();
        assertTrue(reachable.contains(main));
        assertTrue(reachable.contains(method("Circle", "area")));
        assertTrue(reachable.contains(method("Square", "area")));
        assertTrue(reachable.contains(method("Triangle", "sides")));
        assertTrue(reachable.contains(method("Circle", "Circle")));
        // the Runnable handed to a Thread and started runs through the summary's Thread.run()
        assertTrue(reachable.contains(method("Worker", "run")));
        assertFalse(reachable.contains(method("Triangle", "area")));
        assertFalse(reachable.contains(method("LoudWorker", "run")));
    }

    @Test
    void calledAndCallingMethods() throws Exception {
        IMethod circleArea = method("Circle", "area");
        assertEquals(Set.of(method("Triangle", "sides"), method("Circle", "Circle"), method("Square", "Square"),
                circleArea, method("Square", "area")), Set.copyOf(filterSource(cga.getCalledIMethods(main))));
        assertEquals(Set.of(main), cga.getCallingMethods(circleArea));
        assertTrue(cga.getCallingMethods(method("Triangle", "area")).isEmpty());
        assertNull(cga.getCalledIMethods(method("Triangle", "area")));
    }

    @Test
    void tellsSourceMethodsFromLibraryMethods() throws Exception {
        IMethod println = SampleProgram.project().findType("java.io.PrintStream")
                .getMethod("println", new String[] { "Ljava.lang.String;" });
        assertTrue(cga.getReachableIMethods().contains(println));
        assertFalse(cga.analyzedFromSourceCode(println));
        assertTrue(cga.analyzedFromSourceCode(method("Worker", "run")));
        assertFalse(cga.analyzedFromSourceCode(method("Triangle", "area")));
    }

    @Test
    void initializedTypes() throws Exception {
        Set types = cga.getInitializedITypes();
        assertTrue(types.contains(SampleProgram.type("Circle")));
        assertTrue(types.contains(SampleProgram.type("Square")));
        assertTrue(types.contains(SampleProgram.type("Worker")));
        assertFalse(types.contains(SampleProgram.type("LoudWorker")));
    }

    @Test
    void virtualCallSiteKnowsItsReceivers() throws Exception {
        int start = SampleProgram.offsetInMain("s.area()");
        ICallSite site = cga.getCallSite(main, start, "s.area()".length());
        assertTrue(site instanceof IInstanceCallSite);
        assertEquals(main, site.getMethod());
        assertEquals(Set.of(method("Circle", "area"), method("Square", "area")), site.getCalledIMethods());
        IInstanceCallSite instanceSite = (IInstanceCallSite) site;
        assertEquals(Set.of(SampleProgram.type("Circle"), SampleProgram.type("Square")), instanceSite.getReceiverITypes());
        assertEquals(method("Circle", "area"), instanceSite.getCalledIMethod(SampleProgram.type("Circle")));
        assertTrue(cga.getCallSites(main).contains(site));
        assertNull(cga.getCallSite(main, start + 1, "s.area()".length()));
    }

    @Test
    void staticCallSiteIsNotAnInstanceCallSite() throws Exception {
        ICallSite site = cga.getCallSite(main, SampleProgram.offsetInMain("Triangle.sides()"), "Triangle.sides()".length());
        assertFalse(site instanceof IInstanceCallSite);
        assertEquals(Set.of(method("Triangle", "sides")), site.getCalledIMethods());
    }

    @Test
    void otherAnalysisIdsAndNonMainMethodsGiveNothing() throws Exception {
        assertNull(new AnalysisFactory().getAnalysis(AnalysisFactory.RTA + 1));
        ICallGraphAnalysis notMain = new AnalysisFactory().getAnalysis(AnalysisFactory.RTA);
        notMain.run(method("Circle", "area"));
        assertTrue(notMain.getReachableIMethods().isEmpty());
        assertTrue(notMain.getInitializedITypes().isEmpty());
        assertNull(notMain.getCalledIMethods(main));
        assertNull(notMain.getCallSites(main));
        assertNull(notMain.getCallSite(main, SampleProgram.offsetInMain("s.area()"), "s.area()".length()));
        assertTrue(notMain.getCallingMethods(main).isEmpty());
        assertFalse(notMain.analyzedFromSourceCode(main));
    }

    @Test
    void possibleSimpleNamesOfNestedTypes() {
        RTAnalysis rta = new RTAnalysis();
        assertArrayEquals(new String[] { "A", "A$B", "A$B.C" }, rta.getAllPossSimpleNames("p.q.A$B.C", "p.q"));
        assertArrayEquals(new String[] { "Main", "Main$1" }, rta.getAllPossSimpleNames("Main$1", ""));
        assertArrayEquals(new String[] { "A", "A$B" }, new ASTType("p", "p.A$B", "B", false).getAllPossSimpleNames());
    }

    private static Set filterSource(Set methods) {
        methods.removeIf(m -> !cga.analyzedFromSourceCode((IMethod) m));
        return methods;
    }
}
