/*
 * Checks the RTA call-graph analysis against two programs, each put once into the shared test
 * workspace: the shapes sample from its Main.main and the finds program from finds.Main.main. The
 * @BeforeAll step runs both analyses before any test, so each test only queries stored results:
 * reachable methods, instantiated types, callers and callees, call sites found by source offset,
 * and whether a method was analysed from source. The last tests build name helpers and summary
 * data objects directly, without a run.
 */
package selrizo.core;

import static org.junit.jupiter.api.Assertions.*;
import static selrizo.SampleProgram.method;

import java.util.Set;

import org.eclipse.jdt.core.IMethod;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import selrizo.SampleProgram;
import selrizo.examples.CallGraphApplication;
import selrizo.internal.rta.RTAnalysis;
import selrizo.internal.rta.data.ASTType;
import selrizo.internal.rta.data.CallSiteInfo;
import selrizo.internal.rta.data.ClassInfo;
import selrizo.internal.rta.data.MethodInfo;

class CallGraphAnalysisTest {
    static IMethod main;
    static ICallGraphAnalysis cga;
    /** The analysis of src/test/programs/finds */
    static IMethod findsMain;
    static ICallGraphAnalysis finds;

    @BeforeAll
    static void analyse() throws Exception {
        main = SampleProgram.main();
        cga = new AnalysisFactory().getAnalysis(AnalysisFactory.RTA);
        // run must come before every query, since the queries read what this call computed.
        cga.run(main);
        findsMain = CallGraphApplication.findMainMethod(SampleProgram.programs().findType("finds.Main"));
        finds = new AnalysisFactory().getAnalysis(AnalysisFactory.RTA);
        finds.run(findsMain);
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
        // Triangle is used only for its static sides() and is never instantiated, so RTA leaves
        // out its area().
        assertFalse(reachable.contains(method("Triangle", "area")));
        // LoudWorker is never created, so its run() stays unreached even though Worker.run is
        // reached.
        assertFalse(reachable.contains(method("LoudWorker", "run")));
    }

    @Test
    void calledAndCallingMethods() throws Exception {
        IMethod circleArea = method("Circle", "area");
        // getCalledIMethods also returns library callees such as println, and filterSource drops
        // them. What remains are the five source calls in main: sides, both constructors, and both
        // area() targets of s.area().
        assertEquals(Set.of(method("Triangle", "sides"), method("Circle", "Circle"), method("Square", "Square"),
                circleArea, method("Square", "area")), Set.copyOf(filterSource(cga.getCalledIMethods(main))));
        // Circle.area is called only from the virtual call in main.
        assertEquals(Set.of(main), cga.getCallingMethods(circleArea));
        assertTrue(cga.getCallingMethods(method("Triangle", "area")).isEmpty());
        // An unreached method has no entry, so its callees come back as null rather than as an
        // empty set.
        assertNull(cga.getCalledIMethods(method("Triangle", "area")));
    }

    @Test
    void tellsSourceMethodsFromLibraryMethods() throws Exception {
        IMethod println = SampleProgram.project().findType("java.io.PrintStream")
                .getMethod("println", new String[] { "Ljava.lang.String;" });
        assertTrue(cga.getReachableIMethods().contains(println));
        // println is reachable, but it comes from the JDK library on the project classpath, not
        // from source.
        assertFalse(cga.analyzedFromSourceCode(println));
        assertTrue(cga.analyzedFromSourceCode(method("Worker", "run")));
        // A source method that is never reached also answers false.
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
        // A call site is looked up by the exact start offset and length of the call expression in
        // Main.java.
        ICallSite site = cga.getCallSite(main, start, "s.area()".length());
        assertTrue(site instanceof IInstanceCallSite);
        assertEquals(main, site.getMethod());
        assertEquals(Set.of(method("Circle", "area"), method("Square", "area")), site.getCalledIMethods());
        IInstanceCallSite instanceSite = (IInstanceCallSite) site;
        assertEquals(Set.of(SampleProgram.type("Circle"), SampleProgram.type("Square")), instanceSite.getReceiverITypes());
        assertEquals(method("Circle", "area"), instanceSite.getCalledIMethod(SampleProgram.type("Circle")));
        assertTrue(cga.getCallSites(main).contains(site));
        // Moving the start by one matches no site, so the lookup is exact and not by containment.
        assertNull(cga.getCallSite(main, start + 1, "s.area()".length()));
    }

    @Test
    void callSiteLeavesOutTargetsWithoutIMethod() throws Exception {
        // Worker's default constructor has no IMethod
        ICallSite site = cga.getCallSite(main, SampleProgram.offsetInMain("new Worker()"), "new Worker()".length());
        // The site itself exists, but its set of targets is empty rather than null.
        assertEquals(Set.of(), site.getCalledIMethods());
    }

    @Test
    void staticCallSiteIsNotAnInstanceCallSite() throws Exception {
        ICallSite site = cga.getCallSite(main, SampleProgram.offsetInMain("Triangle.sides()"), "Triangle.sides()".length());
        assertFalse(site instanceof IInstanceCallSite);
        assertEquals(Set.of(method("Triangle", "sides")), site.getCalledIMethods());
    }

    @Test
    void otherAnalysisIdsAndNonMainMethodsGiveNothing() throws Exception {
        // The factory knows only the RTA id; any other id gives null.
        assertNull(new AnalysisFactory().getAnalysis(AnalysisFactory.RTA + 1));
        ICallGraphAnalysis notMain = new AnalysisFactory().getAnalysis(AnalysisFactory.RTA);
        // Circle.area is not a main method, so the run computes nothing and every query gives
        // empty, null or false.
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
        // For p.q.A$B.C with package p.q, the prefixes cut at each $ or dot after the package are
        // A, A$B and A$B.C. With an empty package, Main$1 gives Main and Main$1.
        assertArrayEquals(new String[] { "A", "A$B", "A$B.C" }, rta.getAllPossSimpleNames("p.q.A$B.C", "p.q"));
        assertArrayEquals(new String[] { "Main", "Main$1" }, rta.getAllPossSimpleNames("Main$1", ""));
        // ASTType gives the same prefixes from its package and qualified name, so p.A$B yields A
        // and A$B.
        assertArrayEquals(new String[] { "A", "A$B" }, new ASTType("p", "p.A$B", "B", false).getAllPossSimpleNames());
    }

    @Test
    void callsAfterAnAnonymousClassAreReached() throws Exception {
        // Both marks are called right after an anonymous Runnable, so reaching them shows the
        // analysis goes on past the anonymous class body.
        assertTrue(finds.getReachableIMethods().contains(mark("afterAnonymousInMain")));
        assertTrue(finds.getReachableIMethods().contains(mark("afterAnonymousInConstructor")));
    }

    @Test
    void codeOutsideTheInitializerOrConstructorIsNotReached() throws Exception {
        Set reachable = finds.getReachableIMethods();
        // Statics.touch is reached, so the analysis did visit the Statics class.
        assertTrue(reachable.contains(SampleProgram.programs().findType("finds.Statics").getMethod("touch", new String[0])));
        // a field of another type of the constructor's unit, a type after the constructor's class,
        // a method after a static field
        assertFalse(reachable.contains(mark("fieldOfOtherType")));
        assertFalse(reachable.contains(mark("methodOfLaterType")));
        assertFalse(reachable.contains(mark("methodAfterStaticField")));
    }

    @Test
    void implicitSuperCallReachesTheDeclaredParameterlessConstructor() throws Exception {
        IMethod parent = SampleProgram.programs().findType("finds.Parent").getMethod("Parent", new String[0]);
        IMethod child = SampleProgram.programs().findType("finds.Child").getMethod("Child", new String[0]);
        // Child's empty constructor holds an implicit super() call, so Parent() has two callers:
        // main and Child().
        assertEquals(Set.of(findsMain, child), finds.getCallingMethods(parent));
    }

    @Test
    void summaryIdsAreUniqueWithinTheirPackageOnly() {
        ClassInfo c1 = new ClassInfo(), c2 = new ClassInfo();
        c1.setClassId(7);
        c2.setClassId(7);
        c2.setPackageId(2);
        // Equal class ids must still compare unequal when the package ids differ, and the same
        // holds for method ids.
        assertNotEquals(c1, c2);
        MethodInfo m1 = new MethodInfo(), m2 = new MethodInfo();
        m1.setMethodId(7);
        m2.setMethodId(7);
        m2.setDeclaringPackageId(2);
        assertNotEquals(m1, m2);
        CallSiteInfo s1 = new CallSiteInfo(), s2 = new CallSiteInfo();
        s2.setTargetPackageId(2);
        // Two call site infos differ by their target package id alone.
        assertNotEquals(s1, s2);
    }

    private static IMethod mark(String name) throws Exception {
        return SampleProgram.programs().findType("finds.Mark").getMethod(name, new String[0]);
    }

    private static Set filterSource(Set methods) {
        // Removes library methods in place from the given set and returns that same set.
        methods.removeIf(m -> !cga.analyzedFromSourceCode((IMethod) m));
        return methods;
    }
}
