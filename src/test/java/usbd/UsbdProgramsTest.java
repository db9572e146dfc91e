package usbd;

import static org.junit.jupiter.api.Assertions.*;

import com.ftdichip.ftd2xx.Device;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The usbd test programs that end by themselves, run against the simulated device. */
class UsbdProgramsTest {
    /**
     * Lets a main that declares checked exceptions be passed as a lambda.
     */
    interface Main { void run() throws Exception; }

    /** Runs a program's main with the given standard input; gives its standard output. */
    private static String run(String input, Main main) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Both streams are swapped and restored in finally, even if main throws.
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            System.setOut(new PrintStream(bytes, true));
            main.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void cmd() throws Exception {
        String out = run("serial\ngetkeyspaceoffsets\nnosuchcommand\n", () -> USBDTestCmd.main(new String[0]));
        assertTrue(out.contains("Other side sent back: SIM00001\nOther side sent back: OK\n"), out);
        // getkeyspaceoffsets answers with three numbers, then OK.
        assertTrue(out.matches("(?s).*back: \\d+\nOther side sent back: \\d+\nOther side sent back: \\d+\nOther side sent back: OK\n.*"), out);
        assertTrue(out.contains("Other side sent back: Error: unknown command 'nosuchcommand'"), out);
    }

    @Test
    void credits() throws Exception {
        Device.setSimulatedCredits(0);
        String out = run("", () -> USBDTestCredits.main(new String[0]));
        assertTrue(out.contains("Remaining credits is 0"), out);
        assertTrue(out.matches("(?s).*\nv\\[i\\]=\\d+ 10\n.*"), out);
        // Both authorization attempts are expected to be refused, and the credits stay at 0
        // throughout.
        assertTrue(out.contains("Authorization 712201468 21: Error: authorization refused"), out);
        assertTrue(out.contains("Authorization 870088490 20: Error: authorization refused"), out);
        assertTrue(out.contains("Remaining credits after normal order is done 0"), out);
        assertTrue(out.contains("Remaining credits after spontanious is done 0"), out);
    }

    /** The program names its firmware file relative to the working folder, so it runs in a JVM of its own. */
    @Test
    void flashUpdate(@TempDir Path dir) throws Exception {
        // Placed where the program finds it from the working folder "run" set below.
        Path firmware = dir.resolve("usbd/src/usbd_v1.0/usbd.update.usbd.cksumed.bin");
        Files.createDirectories(firmware.getParent());
        byte[] image = new byte[3000];
        // A fixed seed gives the same 3000-byte image on every run.
        new Random(1).nextBytes(image);
        Files.write(firmware, image);
        File work = Files.createDirectories(dir.resolve("run")).toFile();
        File log = dir.resolve("out.txt").toFile();
        // The same java and class path as the tests; headless, so the program opens no windows.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "usbd.USBDTestFlashUpdate")
                .directory(work).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        String out = Files.readString(log.toPath());
        assertEquals(0, p.exitValue(), out);
        assertFalse(out.contains("Error: ") || out.contains("Exception"), out);
        // With limit -1 split keeps trailing empty parts, so pieces minus one counts the sends: 12
        // for this 3000-byte image.
        assertEquals(12, out.split("Sending: 'loadflashfirmwareupdate'", -1).length - 1, out);
        // The image must be validated, then applied, each answered OK, in that order.
        assertTrue(out.matches("(?s).*Sending: 'validatenewfirmwareimage'.*Rcvd: 'OK'.*Sending: 'updatefirmware'.*Rcvd: 'OK'.*"), out);
    }
}
