/*
 * Checks that saved data survives a restart by running SaveProbe twice in separate JVMs that share
 * one temporary user.home, where MicroEmulator's file record store keeps its records. run builds
 * the java command, writes the child's combined output to probe.log in that home, and returns the
 * text from launches= onward. The first run passes an argument so SaveProbe raises the volume. The
 * second run passes none and must read that volume back, along with a launch count one higher.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Saves outlive the game: two starts, each in its own JVM, sharing a file record store. */
public class SaveRestartTest {

    private static String run(File home, String... args) throws IOException, InterruptedException {
        // Six fixed entries come first, and then the probe's own arguments.
        String[] command = new String[6 + args.length];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-Duser.home=" + home;
        command[3] = "-cp";
        // surefire.test.class.path is used when set, otherwise java.class.path, so the child JVM
        // finds the game and the test classes.
        command[4] = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        command[5] = "SaveProbe";
        System.arraycopy(args, 0, command, 6, args.length);
        File log = new File(home, "probe.log");
        Process probe = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // A probe still running after 120 seconds is killed, and the test fails with its log.
        if (!probe.waitFor(120, TimeUnit.SECONDS)) {
            probe.destroyForcibly();
            fail("the game did not end: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertEquals(out, 0, probe.exitValue());
        assertTrue(out, out.contains("launches="));
        // Trimming drops the trailing newline so the result can match an exact string.
        return out.substring(out.indexOf("launches=")).trim();
    }

    @Test
    public void launchCountAndVolumeAreReadBackOnTheNextStart() throws Exception {
        File home = Files.createTempDirectory("phone-home").toFile();
        assertEquals("launches=1 volume=3", run(home, "louder"));
        assertEquals("launches=2 volume=3", run(home));
        assertTrue("saved in the file store", new File(home, ".microemulator").isDirectory());
        // Reverse order deletes the deepest paths first, so each directory is already empty when
        // its turn comes.
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
}
