/*
 * Runs the compiler with good and bad command lines and checks the exit status and the first lines
 * printed. Usage goes out on help with status 0 and on errors with a non-zero status. A missing
 * input file prints only the message from the failed open. The README example is compiled from the
 * project's examples folder.
 */
package edu.quatadex.decaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The command line: options, usage, input files, and the README's example. */
class CliTest {
    @Test
    void helpPrintsUsageAndSucceeds() throws Exception {
        CompilerRun run = CompilerRun.run(null, "-h");
        assertEquals(0, run.status);
        // $INVOKE is printed literally in the usage line.
        assertTrue(run.output.startsWith("Usage: $INVOKE [<options>] <input file>"), run.output);
        assertTrue(run.output.contains("--fdump-cfg-dot"), run.output);
    }

    @Test
    void badCommandLinesPrintUsageAndFail() throws Exception {
        // An unknown option prints its own message first, then the usage text, and the run fails.
        CompilerRun unknown = CompilerRun.run("int main() { return 0; }", "--bogus", "prog.decaf");
        assertNotEquals(0, unknown.status);
        assertTrue(unknown.output.startsWith("Unrecognized command line option: --bogus\nUsage:"),
                unknown.output);

        // -i with no input file name is a usage error.
        CompilerRun noInput = CompilerRun.run(null, "-i");
        assertNotEquals(0, noInput.status);
        assertTrue(noInput.output.startsWith("Usage:"), noInput.output);
    }

    @Test
    void missingInputFilePrintsReadersMessage() throws Exception {
        CompilerRun run = CompilerRun.run(null, "-i", "nothere.decaf");
        // Only the message from the failed open is printed, followed by one newline.
        assertEquals("nothere.decaf (No such file or directory)\n", run.output);
    }

    @Test
    void readmeExampleRunsInInterpreter() throws Exception {
        // No source is written here; runIn uses the examples folder as is, and the final 0 is
        // main's return value.
        CompilerRun run = CompilerRun.runIn(Path.of("examples").toAbsolutePath(), "-i", "sum.decaf");
        assertEquals("sum of odd squares: 165\nfact(5): 120\nsum > 100: 1\n0\n", run.output);
    }
}
