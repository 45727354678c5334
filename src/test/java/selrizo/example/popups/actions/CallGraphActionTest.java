/*
 * Drives CallGraphAction the way the workbench does, with selectionChanged and then run, on the
 * sample's main method. It checks the dialog message and the Main.dot file written in the working
 * directory. A display timer, set before run, finds the dialog's shell, copies its label texts and
 * closes it, so the test can read the message.
 */
package selrizo.example.popups.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import selrizo.SampleProgram;

class CallGraphActionTest {
    /**
     * The Main.dot file in the current working directory, which the action is expected to write
     * for main.
     */
    private final File dot = new File("Main.dot").getAbsoluteFile();

    @Test
    void writesTheDotFileOfTheSelectedMainAndNamesIt() throws Exception {
        dot.delete();
        try {
            String message = runAndCloseDialog();
            assertEquals("The file, " + dot.getCanonicalPath() + ", contains the call graph for main.", message);
            assertTrue(Files.readAllLines(dot.toPath()).get(0).startsWith("digraph"));
        } finally {
            dot.delete();
        }
    }

    @Test
    void saysErrorWhenTheDotFileCannotBeOpened() throws Exception {
        dot.delete();
        // A directory in place of the file makes opening it for writing fail.
        assertTrue(dot.mkdir());
        try {
            assertEquals("ERROR: could not open file, " + dot.getCanonicalPath(), runAndCloseDialog());
        } finally {
            // File.delete also removes the empty directory.
            dot.delete();
        }
    }

    @Test
    void doesNothingWithoutASingleSourceMethod() throws Exception {
        IMethod println = SampleProgram.project().findType("java.io.PrintStream")
                .getMethod("println", new String[] { "Ljava.lang.String;" });
        // Both an empty selection and a library method must leave run doing nothing and throwing
        // nothing.
        for (StructuredSelection selection : List.of(StructuredSelection.EMPTY, new StructuredSelection(println))) {
            CallGraphAction callGraph = new CallGraphAction();
            callGraph.selectionChanged(new Action() {}, selection);
            assertDoesNotThrow(() -> callGraph.run(new Action() {}));
        }
    }

    /** Runs the action on the sample's main method and returns the message of the dialog it opens. */
    private String runAndCloseDialog() throws Exception {
        CallGraphAction callGraph = new CallGraphAction();
        Action action = new Action() {};
        callGraph.selectionChanged(action, new StructuredSelection(SampleProgram.main()));
        Display display = Display.getDefault();
        StringBuilder message = new StringBuilder();
        // Polls every 200 ms and reschedules itself until a visible shell titled Selrizo Plug-in
        // appears.
        display.timerExec(200, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && "Selrizo Plug-in".equals(shell.getText())) {
                        collectLabels(shell, message);
                        shell.close();
                        return;
                    }
                }
                display.timerExec(200, this);
            }
        });
        // The timer must be set before this call, because the dialog opens during it.
        callGraph.run(action);
        return message.toString();
    }

    private static void collectLabels(Composite parent, StringBuilder texts) {
        for (Control child : parent.getChildren()) {
            // Empty labels are skipped and the texts are joined with no separator, so the equality
            // checks expect the whole message to come out as one text.
            if (child instanceof Label && !((Label) child).getText().isEmpty())
                texts.append(((Label) child).getText());
            else if (child instanceof Composite)
                collectLabels((Composite) child, texts);
        }
    }
}
