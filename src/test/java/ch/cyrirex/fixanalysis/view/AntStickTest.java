package ch.cyrirex.fixanalysis.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.cyrirex.fixanalysis.MainApp;
import ch.cyrirex.fixanalysis.TestData;
import ch.cyrirex.fixanalysis.events.NewRunEvent;
import ch.cyrirex.fixanalysis.helper.EventBusProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.dizitart.jbus.Subscribe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * A FixLogger read out over the ANT stand-in (stubs/ant, built by .ci/run; its inbox is set by the build file):
 * the stick is pulled out as the read-out ends, shows as not connected, and as connected again once plugged in.
 */
@ExtendWith(ApplicationExtension.class)
class AntStickTest {

    @TempDir
    Path home;

    /**
     * FIXLOGGER_INBOX must be set in the environment. Without it, new File(null) throws
     * NullPointerException.
     */
    private final File inbox = new File(System.getenv("FIXLOGGER_INBOX"));

    @Start
    void start(Stage primaryStage) throws Exception {
        System.setProperty("user.home", home.toString());
        // Set before MainApp starts, so the native library is looked up in stubs/ant.
        System.setProperty("jna.library.path", Path.of("stubs", "ant").toAbsolutePath().toString());
        // The inbox starts empty but present, which the app shows as a connected stick.
        FileUtils.deleteDirectory(inbox);
        inbox.mkdirs();
        // Checksum 34 makes the read-out below show as correct.
        TestData.race("Spring Cup", 34);
        EventBusProvider.getInstance().register(this);
        new MainApp().start(new Stage());
    }

    /**
     * the logger's data are in: the stick is pulled out before the read-out is confirmed
     */
    @Subscribe
    public void pullOutStick(NewRunEvent event) throws Exception {
        // Called on the bus as soon as the run is posted, before its dialog is confirmed, so the
        // stick disappears mid-read-out.
        FileUtils.deleteDirectory(inbox);
    }

    @Test
    void pulledOutStickIsNotConnectedUntilPluggedInAgain(FxRobot robot) throws Exception {
        // The logger file is written only after the stick shows as connected.
        waitForStatus(robot, "ANT stick connected");
        Files.writeString(inbox.toPath().resolve("logger.hex"), "56 31 2E 32 2E 30 00 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 07 00"
                + " AA 01 00 00 00 2E 04 78 00 22 00 03 00 00 1F 00 2C 01 20 00 FA 00 23 00 90 01");

        // waitFor throws a TimeoutException after 10 seconds, failing the test.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("#checksumString").tryQuery().isPresent());
        assertEquals("Run is correct (checksum 34)", robot.lookup("#checksumString").queryAs(Label.class).getText());
        waitForStatus(robot, "ANT stick not connected");

        // Recreating the inbox counts as plugging the stick in again.
        inbox.mkdirs();
        waitForStatus(robot, "ANT stick connected");
    }

    private static void waitForStatus(FxRobot robot, String status) throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> status.equals(robot.lookup("#fixairStatusLabel").queryAs(Label.class).getText()));
    }
}
