/*
 * Stand-in for the ANT library (libant.so) with an ANT USB stick and a FixLogger.
 * The stick and the logger are a device that is not rebuilt here: this library plays them so
 * that FixAnalysis can read runs without the hardware. It holds only the ANT_ functions that
 * AntConnectionSingleChannel calls.
 *
 * The stick is plugged in while the folder named by the environment variable FIXLOGGER_INBOX
 * exists (always, where it is not set): removing the folder pulls it out, and ANT_Init and
 * ANT_OpenChannel fail until it is there again. A FixLogger comes into range for each file that
 * is dropped into that folder, one file after the other in the order of their names. A file
 * holds the logger's memory as hex bytes ("0a 1b ..." or "0a1b..."), laid out as FixLoggerData
 * says. Once the program has opened its channel and assigned its event function, the logger
 * sends a broadcast (event 0x9A); on the program's answer 0x01 it sends its memory as burst
 * events (0x9C), 8 bytes a packet in the event buffer from byte 1; then another broadcast; on
 * the answer 0x02 it ends with event 3. Any other answer ends the transfer with event 4
 * (transfer error); the channel then stays open for the next file. Then the file is removed.
 *
 * Build: gcc -shared -fPIC -o stubs/ant/libant.so stubs/ant/ant.c -lpthread
 */
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef int (*RESPONSE_FUNC)(unsigned char channel, unsigned char responseMsgId);
typedef int (*CHANNEL_EVENT_FUNC)(unsigned char channel, unsigned char event);

#define EVENT_BROADCAST 0x9A
#define EVENT_BURST 0x9C
#define EVENT_TX 3
#define EVENT_TRANSFER_ERROR 4
#define PACKET_SIZE 8
#define MAX_MEMORY 8192

static CHANNEL_EVENT_FUNC eventFunction;
static unsigned char *eventBuffer;
static unsigned char channel;
/* counts the event functions assigned: a new one means the channel is open again */
static volatile int channelGeneration;
static volatile int channelAssigned;
static unsigned char answer[PACKET_SIZE];
static pthread_t loggerThread;
static int loggerStarted;

/* whether the stick is plugged in */
static int stickPluggedIn(void)
{
    const char *inbox = getenv("FIXLOGGER_INBOX");
    struct stat status;
    return inbox == NULL || stat(inbox, &status) == 0;
}

static int nameFilter(const struct dirent *entry)
{
    return entry->d_name[0] != '.';
}

/* the first file of the inbox by name, 0 if there is none */
static int nextFile(const char *inbox, char *path)
{
    struct dirent **entries;
    int count = scandir(inbox, &entries, nameFilter, alphasort);
    if (count <= 0) {
        return 0;
    }
    snprintf(path, PATH_MAX, "%s/%s", inbox, entries[0]->d_name);
    for (int i = 0; i < count; i++) {
        free(entries[i]);
    }
    free(entries);
    return 1;
}

static int readHexFile(const char *path, unsigned char *memory)
{
    FILE *file = fopen(path, "r");
    unsigned int value;
    int length = 0;
    if (file == NULL) {
        return -1;
    }
    while (length < MAX_MEMORY && fscanf(file, " %2x", &value) == 1) {
        memory[length++] = (unsigned char) value;
    }
    fclose(file);
    return length;
}

/* sends a broadcast and returns what the program answered with ANT_SendBroadcastData */
static unsigned char broadcast(void)
{
    memset(answer, 0, sizeof answer);
    eventFunction(channel, EVENT_BROADCAST);
    return answer[0];
}

/* plays one read-out; returns 1 when it ended with event 3, after which the program reopens its channel */
static int playFixLogger(const unsigned char *memory, int length)
{
    unsigned char command = broadcast();
    if (command != 0x01) {
        fprintf(stderr, "ANT stand-in: the program answered 0x%02X to the broadcast, transfer error\n", command);
        eventFunction(channel, EVENT_TRANSFER_ERROR);
        return 0;
    }
    for (int offset = 0; offset < length; offset += PACKET_SIZE) {
        int size = length - offset < PACKET_SIZE ? length - offset : PACKET_SIZE;
        memset(eventBuffer, 0, PACKET_SIZE + 1);
        memcpy(eventBuffer + 1, memory + offset, size);
        eventFunction(channel, EVENT_BURST);
    }
    command = broadcast();
    if (command != 0x02) {
        fprintf(stderr, "ANT stand-in: the program answered 0x%02X after the data, transfer error\n", command);
        eventFunction(channel, EVENT_TRANSFER_ERROR);
        return 0;
    }
    fprintf(stderr, "ANT stand-in: the program confirmed the data (%s)\n", answer[1] == 0x01 ? "success" : "error");
    eventFunction(channel, EVENT_TX);
    return 1;
}

static void *fixLoggerLoop(void *argument)
{
    const char *inbox = (const char *) argument;
    static unsigned char memory[MAX_MEMORY];
    char path[PATH_MAX];
    int playedGeneration = 0;

    for (;;) {
        usleep(500000);
        if (!channelAssigned || channelGeneration == playedGeneration || !nextFile(inbox, path)) {
            continue;
        }
        int length = readHexFile(path, memory);
        fprintf(stderr, "ANT stand-in: FixLogger %s with %d bytes\n", path, length);
        if (length > 0 && playFixLogger(memory, length)) {
            playedGeneration = channelGeneration;
        }
        unlink(path);
    }
    return NULL;
}

const char *ANT_LibVersion(void)
{
    return "ANT stand-in 1.0";
}

int ANT_Init(unsigned char option, unsigned long baudRate, unsigned char diagnostic, unsigned char locking)
{
    const char *inbox = getenv("FIXLOGGER_INBOX");
    if (!loggerStarted && inbox != NULL) {
        loggerStarted = pthread_create(&loggerThread, NULL, fixLoggerLoop, (void *) inbox) == 0;
    }
    if (inbox == NULL) {
        fprintf(stderr, "ANT stand-in: FIXLOGGER_INBOX is not set, no FixLogger will come\n");
    }
    if (!stickPluggedIn()) {
        /* looking for a stick that is not there takes a moment */
        usleep(100000);
        return 0;
    }
    return 1;
}

void ANT_Close(void)
{
    channelAssigned = 0;
}

void ANT_AssignResponseFunction(RESPONSE_FUNC responseFunction, unsigned char *buffer)
{
}

int ANT_AssignChannel(unsigned char antChannel, unsigned char channelType, unsigned char networkNumber)
{
    return 1;
}

int ANT_SetChannelId(unsigned char antChannel, unsigned short deviceNumber, unsigned char deviceType, unsigned char transmissionType)
{
    return 1;
}

int ANT_SetChannelSearchTimeout(unsigned char antChannel, unsigned char timeout)
{
    return 1;
}

int ANT_OpenChannel(unsigned char antChannel)
{
    return stickPluggedIn();
}

void ANT_AssignChannelEventFunction(unsigned char antChannel, CHANNEL_EVENT_FUNC function, unsigned char *buffer)
{
    channel = antChannel;
    eventFunction = function;
    eventBuffer = buffer;
    channelGeneration++;
    channelAssigned = 1;
}

int ANT_UnAssignChannel(unsigned char antChannel)
{
    channelAssigned = 0;
    return 1;
}

int ANT_SendBroadcastData(unsigned char antChannel, const char *data)
{
    memcpy(answer, data, PACKET_SIZE);
    return 1;
}
