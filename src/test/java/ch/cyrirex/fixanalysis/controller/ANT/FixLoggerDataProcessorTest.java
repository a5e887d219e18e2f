/*
 * Feeds a FixLogger memory image to FixLoggerDataProcessor packet by packet and checks the run and
 * status texts it posts on the shared event bus. The test instance subscribes to NewRunEvent and
 * StatusStringEvent and collects them in two lists, so the assertions only read those lists. One
 * test reads out the whole image; the other breaks a read-out with a short packet and then repeats
 * it from the start.
 */
package ch.cyrirex.fixanalysis.controller.ANT;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.cyrirex.fixanalysis.events.NewRunEvent;
import ch.cyrirex.fixanalysis.events.StatusStringEvent;
import ch.cyrirex.fixanalysis.helper.EventBusProvider;
import ch.cyrirex.fixanalysis.model.Controlpoint;
import ch.cyrirex.fixanalysis.model.Run;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.dizitart.jbus.Subscribe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading out a FixLogger: its memory in 8 byte packets, as AntConnectionSingleChannel hands them on.
 */
class FixLoggerDataProcessorTest {

    // identification: firmware "V1.2.0", CPU id, logger number 263; header: status, start tag,
    // duration 1070 s, end time 120 s, checksum 34, 3 controlpoints; CRC; controlpoints 31, 32, 35
    private static final int[] MEMORY = {
        0x56, 0x31, 0x2E, 0x32, 0x2E, 0x30, 0x00, 0x00,
        0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0xAB, 0xFF, 0x07, 0x01,
        0xAA, 0x01, 0x00, 0x00, 0x00, 0x2E, 0x04, 0x78, 0x00, 0x22, 0x00, 0x03, 0x00,
        0x00,
        0x1F, 0x00, 0x2C, 0x01, 0x20, 0x00, 0xFA, 0x00, 0x23, 0x00, 0x90, 0x01
    };

    @TempDir
    Path home;

    /**
     * Fresh lists for each test, since JUnit creates a new instance per test method; the handlers
     * below fill them.
     */
    private final List<Run> runs = new ArrayList<>();
    private final List<String> statusTexts = new ArrayList<>();

    @BeforeEach
    void listen() {
        System.setProperty("user.home", home.toString());
        // Registered before each test and deregistered after it, so a finished test instance no
        // longer collects events of later tests.
        EventBusProvider.getInstance().register(this);
    }

    @AfterEach
    void stopListening() {
        EventBusProvider.getInstance().deregister(this);
    }

    @Subscribe
    public void onNewRun(NewRunEvent event) {
        runs.add(event.getRun());
    }

    @Subscribe
    public void onStatus(StatusStringEvent event) {
        statusTexts.add(event.getStatusString());
    }

    /**
     * Cuts the numbered 8 byte packet out of MEMORY, so packet 2 is bytes 16 to 23; the cast to
     * byte turns values above 0x7F into negative bytes, as real packets hold them.
     */
    private static byte[] packet(int number) {
        byte[] packet = new byte[8];
        for (int i = 0; i < 8; i++) {
            packet[i] = (byte) MEMORY[number * 8 + i];
        }
        return packet;
    }

    @Test
    void loggerMemoryGivesTheRun() {
        FixLoggerDataProcessor processor = new FixLoggerDataProcessor();
        // MEMORY holds 48 values, so this sends all six packets in order.
        for (int i = 0; i < MEMORY.length / 8; i++) {
            processor.packetReceived(packet(i));
        }

        assertTrue(processor.isTransferFinished());
        assertEquals(1, runs.size());
        Run run = runs.get(0);
        assertEquals("V1.2.0", run.getFwVersion());
        assertEquals("0102030405060708090AABFF", run.getHwID());
        assertEquals("263", run.getLoggerID());
        // Controlpoint times are cumulative milliseconds: 300, 550 and 950 s, then the finish at
        // 1070 s, which is also the total time.
        assertEquals(List.of("STA 0 0", "CP 31 300000", "CP 32 550000", "CP 35 950000", "END 0 1070000"),
                run.getControlpoints().stream().map(cp -> Controlpoint.getCpString(cp.getType()) + " " + cp.getNr() + " " + cp.getTime())
                        .collect(Collectors.toList()));
        assertEquals(1070000, run.getTotaltime());
        assertEquals(34, run.getChecksum());
        // Only the first three status texts and the last are checked, not the progress steps
        // between them.
        assertEquals(List.of("Ready", "Transfer started", "Transfer: 20%"), statusTexts.subList(0, 3));
        assertEquals("Transfer: 100%", statusTexts.get(statusTexts.size() - 1));
    }

    @Test
    void tooShortPacketIsATransferErrorAndResets() {
        FixLoggerDataProcessor processor = new FixLoggerDataProcessor();
        processor.packetReceived(packet(0));
        processor.packetReceived(packet(1));
        // Only the first five bytes of the third packet, fewer than the 8 a packet has.
        processor.packetReceived(Arrays.copyOf(packet(2), 5));

        assertEquals("Transfer error", statusTexts.get(statusTexts.size() - 1));
        assertTrue(runs.isEmpty());

        // the next read-out starts from its first packet again
        for (int i = 0; i < MEMORY.length / 8; i++) {
            processor.packetReceived(packet(i));
        }
        // A complete read-out after the error gives exactly one run with the full 1070 s, so the
        // broken transfer left nothing that shifts the new data.
        assertEquals(1, runs.size());
        assertEquals(1070000, runs.get(0).getTotaltime());
        assertNull(runs.get(0).getRunnerName());
    }
}
