/*
 * Tests PMPStarter end to end by launching it in a child JVM and checking its exit code, console
 * output and log files. Each home holds a conf/classpath.conf naming lib, with the compiled
 * UtilityFixture placed under lib, so the child can reach the fixture only through that conf. run
 * stores the child's console text in output for later assertions.
 */
package com.adventnet.pmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the starter as users do, in a child JVM whose class path holds only the main classes.
 */
public class PMPStarterTest {

    private static final String FIXTURE = UtilityFixture.class.getName();
    /**
     * For example com.adventnet.pmp.UtilityFixture becomes com/adventnet/pmp/UtilityFixture.class,
     * the entry name inside the jar and the path under lib/classes.
     */
    private static final String FIXTURE_PATH = FIXTURE.replace('.', '/') + ".class";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * In assertEquals(output, ..., run(...)) the message argument is read before run replaces it,
     * so it holds the previous run's text or null.
     */
    private String output;

    /** A home whose conf names lib, holding the fixture in a jar or in a class folder. */
    private File home(boolean asJar) throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "conf").mkdir();
        Files.write(new File(home, "conf/classpath.conf").toPath(), "lib=lib\n".getBytes());
        // The bytes come from the test class path, which the child JVM does not have.
        byte[] fixture = Files.readAllBytes(new File(UtilityFixture.class.getResource("/" + FIXTURE_PATH).toURI()).toPath());
        if (asJar) {
            new File(home, "lib").mkdir();
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(home, "lib/util.jar")))) {
                jar.putNextEntry(new ZipEntry(FIXTURE_PATH));
                jar.write(fixture);
            }
        }
        else {
            File classFile = new File(home, "lib/classes/" + FIXTURE_PATH);
            classFile.getParentFile().mkdirs();
            Files.write(classFile.toPath(), fixture);
        }
        return home;
    }

    private int run(File workDir, String serverHome, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", new File(PMPStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
        if (serverHome != null) {
            command.add("-Dserver.home=" + serverHome);
        }
        command.add(PMPStarter.class.getName());
        command.addAll(Arrays.asList(args));
        File out = tmp.newFile();
        // Merging stderr lets one file capture both the starter's messages and the fixture's
        // prints.
        int exitCode = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true)
                .redirectOutput(out).start().waitFor();
        output = read(out);
        return exitCode;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void utilityGetsTrailingArgumentsAndLogsToPrefixedFile() throws Exception {
        File home = home(true);
        assertEquals(output, 0, run(home, null, FIXTURE, "mine", "x", "y z"));
        assertTrue(output, output.contains("ARGS [x, y z]"));
        // Prefix mine gives mine_0.txt, generation 0 of LoggerUtil's %g pattern.
        String log = read(new File(home, "logs/mine_0.txt"));
        assertTrue(log, log.contains("utility ran"));
    }

    @Test
    public void binHomeStepsUpAndLoggerFailureIsSkipped() throws Exception {
        File home = home(false);
        File bin = new File(home, "bin");
        bin.mkdir();
        // A plain file named logs keeps the log folder from being made.
        Files.write(new File(bin, "logs").toPath(), new byte[0]);
        // bin serves as both working directory and server.home, yet the fixture is still expected
        // to run.
        assertEquals(output, 0, run(bin, bin.getPath(), FIXTURE));
        assertTrue(output, output.contains("Unable to initialize logger"));
        assertTrue(output, output.contains("ARGS []"));
    }

    @Test
    public void invalidClassNameIsRefused() throws Exception {
        assertEquals(output, 0, run(tmp.getRoot(), null, "null"));
        assertTrue(output, output.contains("Provide a valid input..."));
    }

    @Test
    public void missingOrThrowingUtilityExitsWithProblem() throws Exception {
        File home = home(true);
        // Both a class that can't be found and a utility that throws are expected to end with exit
        // code 255.
        assertEquals(output, 255, run(home, null, "no.such.Utility"));
        assertTrue(output, output.contains("Problem while invoking Utility no.such.Utility - main"));
        // Here log is the prefix and fail the fixture's first argument, which makes it throw.
        assertEquals(output, 255, run(home, null, FIXTURE, "log", "fail"));
        assertTrue(output, output.contains("Problem while invoking Utility " + FIXTURE + " - main"));
    }
}
