/*
 * Reassembles a run sent by a logger as a series of 8-byte packets, decodes its header and control
 * point records, and publishes the result as a Run on the shared event bus. Each packetReceived
 * call stores one packet. The first packet posts a start status. Reaching the header packet count
 * triggers header parsing, which sets how many packets the whole transfer needs. The last packet
 * triggers the build of the control point list. Progress and errors are posted as
 * StatusStringEvent and the finished run as NewRunEvent. A rejected packet resets the reassembly
 * state, so the transfer starts again from packet zero.
 */
package ch.cyrirex.fixanalysis.controller.ANT;

import ch.cyrirex.fixanalysis.controller.localization.Localization;
import ch.cyrirex.fixanalysis.events.NewRunEvent;
import ch.cyrirex.fixanalysis.events.StatusStringEvent;
import ch.cyrirex.fixanalysis.helper.EventBusProvider;
import ch.cyrirex.fixanalysis.model.Controlpoint;
import ch.cyrirex.fixanalysis.model.Run;

import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.dizitart.jbus.JBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FixLoggerDataProcessor {
    private static final int NUMBER_OF_BYTES_IN_PACKET = 8;
    private static final int RACE_DATA_STATUS_FINISHED = 0xAA;

    /**
     * Holds the header packet count until the header is parsed, so neither progress nor completion
     * can be judged against the full size before cpCount is known.
     */
    private int expNumberPackets = FixLoggerData.NBR_OF_PACKETS_UNTIL_HEADER_COMPLETE;
    /**
     * Count of packets stored so far, and also the index of the next 8-byte slot in receivedData.
     */
    private int nextExpectedPacket = 0;
    /**
     * Reassembly buffer where packet n occupies bytes 8n to 8n+7; it starts at 1024 bytes and
     * grows once the header reveals the full size.
     */
    private byte[] receivedData;

    private String fwVersion;
    private String cpuUuid;
    private int fixLoggerNr;
    private int status = 0;
    private int projectNr = 0;
    private int duration = 0;  //in sec
    private int endTime = 0;   //in sec
    private int checksum = 0;
    private int cpCount = 0;
    private int crc = 0;

    private boolean isTransferFinished = false;
    private boolean didSendOkCommand = false;

    private ObservableList<Controlpoint> controlpoints = null;

    private final static Logger logger = LoggerFactory.getLogger(FixLoggerDataProcessor.class);

    private JBus eventBus;
    private Localization l;


    FixLoggerDataProcessor(){
        nextExpectedPacket =0;
        eventBus = EventBusProvider.getInstance();

        receivedData = new byte[1024];

        l = new Localization();

        eventBus.post(new StatusStringEvent(l.g("event.ready")));
    }


    /**
     * Appends one packet and advances the transfer state; callers must deliver packets in order,
     * since each one is placed purely by arrival count.
     */
    void packetReceived(byte[] data){
        logger.info("FixLogger => FixAnalysis: " + Arrays.toString(data));

        // The long cast keeps the slot-end calculation from overflowing int; a packet that would
        // run past the buffer is treated as a transfer error rather than growing the buffer here.
        if(data == null || data.length < NUMBER_OF_BYTES_IN_PACKET
                || (long) NUMBER_OF_BYTES_IN_PACKET * (nextExpectedPacket + 1) > receivedData.length){
            transferError();
            return;
        }

        // Only the first 8 bytes are used, so any extra bytes in a longer packet are dropped.
        System.arraycopy(data, 0, receivedData, NUMBER_OF_BYTES_IN_PACKET * nextExpectedPacket, NUMBER_OF_BYTES_IN_PACKET);
        nextExpectedPacket++;

        if(nextExpectedPacket == 1){
            transferBegins();
        }else if(nextExpectedPacket == FixLoggerData.NBR_OF_PACKETS_UNTIL_HEADER_COMPLETE){
            parseHeaderData();

            //Calculate how many packets are expected in total
            int numberOfBytes = FixLoggerData.FIXLOGGER_CP_DATA_OFFSET + (cpCount * FixLoggerData.CP_TOTAL_LENGTH);
            // Rounds up to whole packets, for example 100 bytes of header plus records gives
            // ceil(100/8) = 13 packets.
            expNumberPackets = (int) Math.ceil(numberOfBytes/(float)NUMBER_OF_BYTES_IN_PACKET);

            //Make sure the buffer can hold all expected packets and control point data
            int capacity = Math.max(expNumberPackets * NUMBER_OF_BYTES_IN_PACKET,
                    FixLoggerData.FIXLOGGER_CP_DATA_OFFSET + cpCount * FixLoggerData.CP_TOTAL_LENGTH);
            // With 13 packets the capacity is max(104, 100) = 104 bytes, which fits in the initial
            // 1024 bytes; the buffer is only copied into a larger array when the run exceeds it.
            if(capacity > receivedData.length){
                receivedData = Arrays.copyOf(receivedData, capacity);
            }
        }

        updateTransferStatusMessage();

        // Uses >= rather than ==, so a header that already covers all data completes the run on
        // the same packet.
        if(nextExpectedPacket >= expNumberPackets ){
            //all packets received
            runReceivedCompletely();
        }
    }

    /**
     * Slices each header field from its fixed offset in receivedData and decodes it as text, hex
     * or unsigned big values; it must run only after all header packets are stored.
     */
    private void parseHeaderData(){
        byte[] fwVersionArray = new byte[FixLoggerData.FW_VERSION_LENGTH];
        System.arraycopy(receivedData, FixLoggerData.FW_VERSION_OFFSET, fwVersionArray, 0, FixLoggerData.FW_VERSION_LENGTH);
        fwVersion = DataManipulationHelper.byteCharsToString(fwVersionArray);

        byte[] cpuUuidArray = new byte[FixLoggerData.CPU_UUID_LENGTH];
        System.arraycopy(receivedData, FixLoggerData.CPU_UUID_OFFSET, cpuUuidArray, 0, FixLoggerData.CPU_UUID_LENGTH);
        cpuUuid = DataManipulationHelper.byteToHexString(cpuUuidArray);

        byte[] fixLoggerNrArray = new byte[FixLoggerData.FIXLOGGER_NUMBER_LENGTH];
        System.arraycopy(receivedData, FixLoggerData.FIXLOGGER_NUMBER_OFFSET, fixLoggerNrArray, 0, FixLoggerData.FIXLOGGER_NUMBER_LENGTH);
        fixLoggerNr = DataManipulationHelper.unsigned2ByteToInt(fixLoggerNrArray);

        byte[] statusByte = new byte[FixLoggerData.STATUS_LENGTH];
        System.arraycopy(receivedData, FixLoggerData.STATUS_OFFSET, statusByte, 0, FixLoggerData.STATUS_LENGTH);
        status = DataManipulationHelper.unsigned1ByteToInt(statusByte);

        byte[] projectNrByte = new byte[FixLoggerData.START_TAG_ID_LENGTH];
        System.arraycopy(receivedData, FixLoggerData.START_TAG_ID_OFFSET, projectNrByte, 0, FixLoggerData.START_TAG_ID_LENGTH);
        projectNr = DataManipulationHelper.unsigned4ByteToInt(projectNrByte);

        byte[] durationByte = new byte[FixLoggerData.DURATION_LENGTH];
        System.arraycopy(receivedData, FixLoggerData.DURATION_OFFSET, durationByte, 0, FixLoggerData.DURATION_LENGTH);
        duration = DataManipulationHelper.unsigned2ByteToInt(durationByte);

        byte[] endTimeByte = new byte[FixLoggerData.END_TIME_LENGTH];
        System.arraycopy(receivedData, FixLoggerData.END_TIME_OFFSET, endTimeByte, 0, FixLoggerData.END_TIME_LENGTH);
        endTime = DataManipulationHelper.unsigned2ByteToInt(endTimeByte);

        byte[] checksumByte = new byte[FixLoggerData.CHECKSUM_LENGTH];
        System.arraycopy(receivedData, FixLoggerData.CHECKSUM_OFFSET, checksumByte, 0, FixLoggerData.CHECKSUM_LENGTH);
        checksum = DataManipulationHelper.unsigned2ByteToInt(checksumByte);

        byte[] cpCountByte = new byte[FixLoggerData.CP_COUNT_LENGTH];
        System.arraycopy(receivedData, FixLoggerData.CP_COUNT_OFFSET, cpCountByte, 0, FixLoggerData.CP_COUNT_LENGTH);
        cpCount = DataManipulationHelper.unsigned2ByteToInt(cpCountByte);

        byte[] crcByte = new byte[FixLoggerData.CRC_LENGTH];
        System.arraycopy(receivedData, FixLoggerData.CRC_OFFSET, crcByte, 0, FixLoggerData.CRC_LENGTH);
        crc = DataManipulationHelper.unsigned1ByteToInt(crcByte);
    }

    boolean isTransferFinished(){
        return isTransferFinished;
    }

    boolean wasTransferSuccessful(){
        return true;
    }

    private void transferBegins(){
        logger.info("ANT transfer begins");
        eventBus.post(new StatusStringEvent(l.g("event.transferStarted")));
    }

    /**
     * Turns the stored records into a start point at time 0, one point per record and an end
     * point. Each record's time is added to a running total, so the times are cumulative. For
     * example, deltas 30 and 45 with endTime 20 give points at 30000, 75000 and 95000.
     */
    private void runReceivedCompletely(){
        double currentRunTime = 0.0d;

        controlpoints = FXCollections.observableArrayList();
        Controlpoint start = new Controlpoint(Controlpoint.Type.STA.value, 0, currentRunTime, 0);
        controlpoints.add(start);

        // Declared outside the loop so that after it ends it equals cpCount and gives the end
        // point index cpCount + 1.
        int cpIterator;
        for (cpIterator = 0; cpIterator < cpCount; cpIterator++){
            byte[] cpNrBytes = new byte[FixLoggerData.CP_NR_LENGTH];
            byte[] cpTimeBytes = new byte[FixLoggerData.CP_TIME_LENGTH];

            System.arraycopy(receivedData, FixLoggerData.FIXLOGGER_CP_DATA_OFFSET + cpIterator * FixLoggerData.CP_TOTAL_LENGTH, cpNrBytes, 0, FixLoggerData.CP_NR_LENGTH);
            System.arraycopy(receivedData, FixLoggerData.FIXLOGGER_CP_DATA_OFFSET + cpIterator * FixLoggerData.CP_TOTAL_LENGTH + FixLoggerData.CP_NR_LENGTH, cpTimeBytes, 0, FixLoggerData.CP_TIME_LENGTH);

            int cpNr = DataManipulationHelper.unsigned2ByteToInt(cpNrBytes);
            int cpTime = DataManipulationHelper.unsigned2ByteToInt(cpTimeBytes);

            // The integer product is formed before widening; with 2-byte inputs the largest value,
            // 65535 * 1000, still fits in int.
            double time = cpTime * 1000;
            currentRunTime += time;

            Controlpoint cp = new Controlpoint(Controlpoint.Type.CP.value, cpNr, currentRunTime, cpIterator + 1);
            controlpoints.add(cp);
        }

        double time = endTime * 1000;
        currentRunTime += time;

        Controlpoint end = new Controlpoint(Controlpoint.Type.END.value, 0, currentRunTime, cpIterator + 1);
        controlpoints.add(end);

        // The values compared are whole numbers, so the exact double comparison is meaningful. A
        // mismatch is only logged, and the run is still delivered.
        if(currentRunTime != (duration * 1000)){
            logger.warn("Duration and Total Time not the same value");
        }

        Run run = new Run(controlpoints);
        run.setFwVersion(fwVersion);
        run.setHwID(cpuUuid);
        run.setLoggerID(String.valueOf(fixLoggerNr));

        logger.info("ANT run transferred completely");
        // Set before the event is posted so handlers reacting to NewRunEvent already see the
        // transfer as finished.
        isTransferFinished = true;
        transferFinished(run);
    }

    private void transferFinished(Run run){
        eventBus.post(new NewRunEvent(run));
    }

    /**
     * Before the header is complete the percentage is relative to the header packets only. For
     * example, 2 of 4 header packets shows 50%, and it can drop once the real total is known; the
     * int cast truncates.
     */
    private void updateTransferStatusMessage(){
        if(nextExpectedPacket < 1){
            return;
        }
        double percentage = (nextExpectedPacket / (float)expNumberPackets) * 100.0;
        eventBus.post(new StatusStringEvent(l.g("event.transferPercentage") + " " + (int) percentage + "%"));
    }

    /**
     * Callable from outside as well as on a bad packet; it reports the error and discards any
     * partial data.
     */
    void transferError(){
        logger.error("ANT transfer error");
        eventBus.post(new StatusStringEvent(l.g("event.transfer_error")));
        resetProcessorState();
    }

    /**
     * Restores the counters and buffer to their constructor state, but leaves didSendOkCommand and
     * the parsed header values untouched; the header values are overwritten by the next header
     * parse.
     */
    void resetProcessorState(){
        nextExpectedPacket = 0;
        expNumberPackets = FixLoggerData.NBR_OF_PACKETS_UNTIL_HEADER_COMPLETE;
        controlpoints = null;
        receivedData = new byte[1024];
        isTransferFinished = false;
    }

    /**
     * Nothing in this class reads this flag; it is kept only for the caller.
     */
    void setDidSendOkCommand(boolean value){
        didSendOkCommand = value;
    }

    boolean isDidSendOkCommand(){
        return didSendOkCommand;
    }
}
