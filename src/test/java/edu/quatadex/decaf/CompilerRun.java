/*
 * Runs the compiler as a separate Java process in a folder and keeps its combined output and exit
 * status for assertions. run makes a new temporary folder and optionally writes prog.decaf to it.
 * runIn builds the java command line, and exec starts any process there with stubs/ first on PATH.
 * The fields are fixed once the process has ended, and file reads outputs the run left behind.
 */
package edu.quatadex.decaf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the compiler the way a user does: a new JVM, in a new temporary folder that holds the
 * program as prog.decaf (unless the source is null), with its output and exit status kept.
 */
final class CompilerRun {
    final Path dir;
    final String output;
    final int status;

    private CompilerRun(Path dir, String output, int status) {
        this.dir = dir;
        this.output = output;
        this.status = status;
    }

    static CompilerRun run(String source, String... args) throws Exception {
        // Each call gets a fresh folder, so runs never see each other's files.
        Path dir = Files.createTempDirectory("decaf");
        // A null source writes nothing, for tests of a missing file or of options alone.
        if (source != null) {
            Files.writeString(dir.resolve("prog.decaf"), source);
        }
        return runIn(dir, args);
    }

    /** Runs in the given folder; the arguments name the input file themselves. */
    static CompilerRun runIn(Path dir, String... args) throws Exception {
        // The child uses the same Java home and class path as the tests, so it runs the classes
        // just built.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "edu.quatadex.decaf.DecafCompiler"));
        command.addAll(Arrays.asList(args));
        return exec(dir, command);
    }

    /** Runs any command in the folder, with the project's stubs/ first on PATH. */
    static CompilerRun exec(Path dir, List<String> command) throws IOException, InterruptedException {
        // stderr is merged into stdout, so error messages and program output arrive as one string
        // in the order they were written.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true);
        // stubs/ is resolved against the test's working directory and put before the inherited
        // PATH, so programs there win over installed ones of the same name.
        builder.environment().put("PATH", new File("stubs").getAbsolutePath()
                + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.start();
        // All output is read before waiting, so the child cannot block on a full pipe while the
        // test waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns the exit status, which the tests compare, for example to main's return
        // value.
        return new CompilerRun(dir, output, process.waitFor());
    }

    /**
     * Reads a file the run produced from its folder, such as prog.s or prog-ast.dot.
     */
    String file(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }
}
