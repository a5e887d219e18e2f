/*
 * Defines the byte layout of a FixLogger data record as offsets and lengths, plus three fixed
 * 8-byte messages. Each offset is the previous field's offset plus its length. This gives a
 * 22-byte identification block, a 13-byte header, a 1-byte CRC, and checkpoint data starting at
 * byte 36.
 */
package ch.cyrirex.fixanalysis.controller.ANT;

/**
 * Contains all attributes for interpreting valid FixLogger data
 */
public class FixLoggerData {

    /**
     * The offsets are computed once, at class initialization and in declaration order, so
     * reassigning a length later does not move the offsets already derived from it.
     */
    public static int FIXLOGGER_IDENTIFICATION_OFFSET =    0;
    public static int FIXLOGGER_IDENTIFICATION_LENGTH =   22;
    public static int FIXLOGGER_HEADER_OFFSET         =   (FIXLOGGER_IDENTIFICATION_OFFSET + FIXLOGGER_IDENTIFICATION_LENGTH);
    public static int FIXLOGGER_HEADER_LENGTH         =   13;
    public static int FIXLOGGER_CRC_OFFSET            =   (FIXLOGGER_HEADER_OFFSET + FIXLOGGER_HEADER_LENGTH);
    public static int FIXLOGGER_CRC_LENGTH            =   1;
    public static int FIXLOGGER_CP_DATA_OFFSET        =   (FIXLOGGER_CRC_OFFSET + FIXLOGGER_CRC_LENGTH);
    /**
     * The identification block holds the firmware version at bytes 0–7, the CPU UUID at 8–19 and
     * the logger number at 20–21, which fills its 22 bytes exactly.
     */
    public static int FW_VERSION_OFFSET               =   FIXLOGGER_IDENTIFICATION_OFFSET;
    public static int FW_VERSION_LENGTH               =   8;
    public static int CPU_UUID_OFFSET                 =   (FW_VERSION_OFFSET + FW_VERSION_LENGTH);
    public static int CPU_UUID_LENGTH                 =   12;
    public static int FIXLOGGER_NUMBER_OFFSET         =   (CPU_UUID_OFFSET + CPU_UUID_LENGTH);
    public static int FIXLOGGER_NUMBER_LENGTH         =   2;
    /**
     * The header holds status at 22, start tag at 23–26, duration at 27–28, end time at 29–30,
     * checksum at 31–32 and checkpoint count at 33–34; the lengths 1+4+2+2+2+2 add up to the
     * 13-byte header length.
     */
    public static int STATUS_OFFSET                   =   FIXLOGGER_HEADER_OFFSET;
    public static int STATUS_LENGTH                   =   1;
    public static int START_TAG_ID_OFFSET             =   (STATUS_OFFSET + STATUS_LENGTH);
    public static int START_TAG_ID_LENGTH             =   4;
    public static int DURATION_OFFSET                 =   (START_TAG_ID_OFFSET + START_TAG_ID_LENGTH);
    public static int DURATION_LENGTH                 =   2;
    public static int END_TIME_OFFSET                 =   (DURATION_OFFSET + DURATION_LENGTH);
    public static int END_TIME_LENGTH                 =   2;
    public static int CHECKSUM_OFFSET                 =   (END_TIME_OFFSET + END_TIME_LENGTH);
    public static int CHECKSUM_LENGTH                 =   2;
    public static int CP_COUNT_OFFSET                 =   (CHECKSUM_OFFSET + CHECKSUM_LENGTH);
    public static int CP_COUNT_LENGTH                 =   2;
    /**
     * This is the same position as the block-level CRC offset, so the CRC byte sits at 35.
     */
    public static int CRC_OFFSET                      =   FIXLOGGER_CRC_OFFSET;
    public static int CRC_LENGTH                      =   1;
    public static int CP_NR_LENGTH                    =   2;
    public static int CP_TIME_LENGTH                  =   2;
    /**
     * Each checkpoint entry is a 2-byte number followed by a 2-byte time, so entry n starts at 36
     * + 4n; with a count of 3, the entries occupy bytes 36–47.
     */
    public static int CP_TOTAL_LENGTH                 =   (CP_NR_LENGTH + CP_TIME_LENGTH);

    public static int NBR_OF_PACKETS_UNTIL_HEADER_COMPLETE = 5;


    /**
     * The three messages are each 8 bytes long, end in the same six zero bytes, and differ only in
     * their first two bytes.
     */
    public static byte[] CONNECTION_SUCCESSFULLY_ESTABLISHED =
            { (byte)0x1, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0 };

    public static byte[] CONFIRM_DATA_SUCCESS =
            { (byte)0x2, (byte)0x1, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0 };

    public static byte[] CONFIRM_DATA_ERROR =
            { (byte)0x2, (byte)0x2, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0 };

}
