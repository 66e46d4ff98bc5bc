/*
 * Drives the Medicode launcher by building it from a settings array whose paths all point into a
 * temporary folder, then calling its input-file write and its callback directly. start fills in
 * seven name=value settings and lets a test replace or blank any of them by name. answer writes
 * the status file that the callback reads, then fires the callback with a message number. Each
 * test checks allowContinue, the written input file, or the event string that getData returns.
 * closeFrame disposes the window that each start shows, so a loop calls it before starting again.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Creates the applet as its standalone start does. Off Windows a path ends at its first Windows call
 * with a LinkageError; where a path reaches one, the test lets exactly that through.
 */
class MedicodeTest {

    /**
     * JUnit makes a fresh directory for each test, so WINMED.DAT, in.txt and out.txt never carry
     * over between tests.
     */
    @TempDir
    Path folder;

    /**
     * Set by start and left null when a test never starts one, which closeFrame checks.
     */
    Medicode medicode;

    @AfterEach
    void closeFrame() {
        if (medicode != null) {
            SwingUtilities.getWindowAncestor(medicode).dispose();
        }
    }

    private void start(String... changed) throws IOException {
        // An empty file is created at the medicodePath setting, so that path names an existing
        // file.
        folder.resolve("medicode.exe").toFile().createNewFile();
        String[] argv = { "inputFilePath=" + folder.resolve("in.txt"), "outputFilePath=" + folder.resolve("out.txt"),
                "defaultMessageValue=1024", "windowTitle=Medicode", "medicodePath=" + folder.resolve("medicode.exe"),
                "medicodeParameters=/auto", "debug=true" };
        for (String setting : changed) {
            // The name keeps its '=', so "windowTitle=" matches only that setting and not a longer
            // name with the same start.
            String name = setting.substring(0, setting.indexOf('=') + 1);
            for (int i = 0; i < argv.length; i++) {
                if (argv[i].startsWith(name)) {
                    // A setting with nothing after '=' becomes an empty argument, so
                    // "windowTitle=" leaves no title at all.
                    argv[i] = setting.endsWith("=") ? "" : setting;
                }
            }
        }
        medicode = new Medicode("IMS Medicode Launcher", argv);
    }

    private LinkageError answer(String status, int message) throws IOException {
        // A null status leaves WINMED.DAT unwritten, the first case that answersThatSendNoEvent
        // checks.
        if (status != null) {
            Files.write(folder.resolve("WINMED.DAT"), status.getBytes(StandardCharsets.UTF_8));
        }
        // Every call here must end in a LinkageError; the returned error's stack trace lets a
        // caller see which method reached Windows.
        return assertThrows(LinkageError.class, () -> medicode.callback(null, message, null, null));
    }

    @Test
    void startShowsTheEncoderButtonWithValidSettings() throws IOException {
        start();

        assertTrue(medicode.allowContinue);
        // With defaultMessageValue=1024, this field holds 1025.
        assertEquals(1025, medicode.defaultMessageValuePlusOne);
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(medicode);
        assertTrue(frame.isShowing());
        assertEquals("Encoder", ((JButton) medicode.getComponent(0)).getText());
    }

    @Test
    void aWrongOrMissingSettingStopsTheClickBeforeTheInputFile() throws IOException {
        // The three mistakes are a message value that is not a number, a blank title, and an input
        // path inside a folder that does not exist.
        String[] mistakes = { "defaultMessageValue=abc", "windowTitle=",
                "inputFilePath=" + folder.resolve("missing").resolve("in.txt") };
        for (String mistake : mistakes) {
            start(mistake);

            assertFalse(medicode.allowContinue, mistake);
            // Even a valid encoded episode must not produce the input file while allowContinue is
            // false.
            medicode.writeInputFile(java.util.Base64.getEncoder().encodeToString("episode".getBytes()));
            assertFalse(new File(medicode.inputFilePath).exists(), mistake);

            closeFrame();
        }
    }

    @Test
    void writeInputFileWritesTheDecodedEpisodeThenSearchesForTheProgram() throws IOException {
        start();
        byte[] episode = "EPISODE 1\r\nDIAGNOSIS: fracture of the left femur\r\n".getBytes(StandardCharsets.UTF_8);

        assertThrows(LinkageError.class,
                () -> medicode.writeInputFile(java.util.Base64.getMimeEncoder().encodeToString(episode)));

        // The file is written before the program search throws, so its bytes match the episode
        // exactly.
        assertArrayEquals(episode, Files.readAllBytes(folder.resolve("in.txt")));
    }

    @Test
    void filedAnswerHandsTheOutputFileToThePage() throws IOException {
        start();
        byte[] coded = "CODES: S72.0\n".getBytes(StandardCharsets.UTF_8);
        Files.write(folder.resolve("out.txt"), coded);

        answer("FILED", 1024);

        assertEquals("<externalCustomEvent name='medicode' action='FILED' value ='"
                + java.util.Base64.getEncoder().encodeToString(coded) + "'/>", medicode.getData());
    }

    @Test
    void cancelAnswerTellsThePage() throws IOException {
        start();

        answer("CANCEL", 1024);

        assertEquals("<externalCustomEvent name='medicode' action='CANCEL'/>", medicode.getData());
    }

    @Test
    void closeAnswerTellsThePageThenTellsTheProgramTheSessionEnded() throws IOException {
        start();

        LinkageError windows = answer("CLOSE", 1024);

        assertEquals("<externalCustomEvent name='medicode' action='CLOSE'/>", medicode.getData());
        // The error passed through sendSessionTerminated, so the program is told after the CLOSE
        // event is set.
        assertTrue(Arrays.stream(windows.getStackTrace())
                .anyMatch(frame -> frame.getMethodName().equals("sendSessionTerminated")));
    }

    @Test
    void answersThatSendNoEvent() throws IOException {
        start();

        // Trace: no status file, FILED with no out.txt, and message 1025 instead of 1024 each
        // leave the data null. After CANCEL is sent, a following CLOSE leaves it at CANCEL.
        answer(null, 1024);
        assertNull(medicode.getData(), "no WINMED.DAT");
        answer("FILED", 1024);
        assertNull(medicode.getData(), "FILED without an output file");
        answer("CANCEL", 1025);
        assertNull(medicode.getData(), "another message number");
        answer("CANCEL", 1024);
        answer("CLOSE", 1024);
        assertEquals("<externalCustomEvent name='medicode' action='CANCEL'/>", medicode.getData(),
                "a second answer after one was sent");
    }
}
