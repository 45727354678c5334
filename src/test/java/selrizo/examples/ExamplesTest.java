/*
 * Checks the two example clients on the shapes sample. HelloSelrizo reports the RTA count of
 * reachable methods. DotGraphGenerator writes a DOT digraph of the source-code calls from main,
 * and returns false when it cannot write.
 */
package selrizo.examples;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.IMethod;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import selrizo.SampleProgram;
import selrizo.core.AnalysisFactory;
import selrizo.core.ICallGraphAnalysis;
import selrizo.examples.dotgraph.DotGraphGenerator;
import selrizo.examples.simple.HelloSelrizo;

class ExamplesTest {

    @Test
    void helloSelrizoGivesTheSizeOfTheCallGraph() throws Exception {
        IMethod main = SampleProgram.main();
        ICallGraphAnalysis cga = new AnalysisFactory().getAnalysis(AnalysisFactory.RTA);
        cga.run(main);
        int size = new HelloSelrizo().run(main);
        assertEquals(cga.getReachableIMethods().size(), size);
        assertTrue(size > 5);
        // Circle.area is not a main method, so the size is zero.
        assertEquals(0, new HelloSelrizo().run(SampleProgram.method("Circle", "area")));
    }

    @Test
    void dotGraphHoldsTheSourceCodeCalls(@TempDir File dir) throws Exception {
        File dot = new File(dir, "Main.dot");
        assertTrue(new DotGraphGenerator().run(SampleProgram.main(), dot.getPath()));
        List<String> lines = Files.readAllLines(dot.toPath());
        assertEquals("digraph \"\" {", lines.get(0));
        assertEquals("}", lines.get(lines.size() - 1));
        Set<String> edges = new HashSet<>();
        for (String line : lines.subList(1, lines.size() - 1)) {
            // Each edge line must read caller -> callee[label="1.n"]; only the part before the
            // bracket is kept for the set.
            assertTrue(line.matches("\\w+ -> \\w+\\[label=\"1\\.\\d+\"\\]"), line);
            edges.add(line.substring(0, line.indexOf('[')));
        }
        assertEquals(Set.of("main -> sides", "main -> Circle", "main -> Square", "main -> area"), edges);
    }

    @Test
    void dotGraphFailsWhenTheFileCannotBeOpened(@TempDir File dir) throws Exception {
        // A directory path cannot be opened as a file, so run returns false.
        assertFalse(new DotGraphGenerator().run(SampleProgram.main(), dir.getPath()));
    }
}
