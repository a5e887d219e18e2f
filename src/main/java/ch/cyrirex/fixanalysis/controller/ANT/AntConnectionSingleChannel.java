/*
 * Runs on its own thread and drives an ANT USB stick through a native library loaded with JNA,
 * keeping one ANT channel available for a FixLogger. run loads the platform library and then loops
 * forever: each pass initializes the stick, then repeatedly opens the channel, waits until
 * isChannelOpen is cleared, and unassigns the channel. The native library calls back into
 * responseFunction and channelEventFunction. The channel callback feeds burst packets to a
 * FixLoggerDataProcessor and answers broadcasts with handshake or confirmation commands. Stick
 * connect and disconnect are announced as AntStickConnectedEvent posts on the shared event bus.
 */
package ch.cyrirex.fixanalysis.controller.ANT;

import ch.cyrirex.fixanalysis.events.AntStickConnectedEvent;
import ch.cyrirex.fixanalysis.helper.EventBusProvider;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.dizitart.jbus.JBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AntConnectionSingleChannel implements Runnable
{
	private AntLibrary library;
	private NativeLong baudRate = new NativeLong (57600);
	/**
	 * These native buffers are handed to the library when the callbacks are registered;
	 * channelEventFunction reads burst payloads out of eventBuffer.
	 */
	private Pointer antResponse = new Memory (41);
	private Pointer eventBuffer = new Memory (41);
	/**
	 * volatile so that a write made by openChannel, fatalError or a callback is seen by the
	 * polling loop in waitForFixLogger.
	 */
	private volatile boolean isChannelOpen = false;


    private FixLoggerDataProcessor processor;
    

    private JBus eventBus;
    private int antChannel;

 
    private static final Logger logger = LoggerFactory.getLogger(AntConnectionSingleChannel.class);
	
    
    /**
     * Stores only the channel number and the event bus; nothing native is loaded until run. A null
     * p_antChannel throws NullPointerException on unboxing.
     */
    public AntConnectionSingleChannel(Integer p_antChannel)
    {
    	antChannel = p_antChannel;
    	eventBus = EventBusProvider.getInstance();
    }
    
    
    @Override
	public void run()    
	{
		try
		{
	        // A name containing WIN loads ANT_DLL.dll, one containing MAC or NUX (as in LINUX)
	        // loads the library named ant, and any other platform logs an error and ends the
	        // thread.
	        String OS = System.getProperty("os.name").toUpperCase();
	
	        // win
	        if (OS.contains("WIN"))
	        {
	            final String path = "ANT_DLL.dll";
	
	            // load Ant DLL
	            library = Native.loadLibrary(path, AntLibrary.class);
	        }
	        // mac and linux
	        else if (OS.contains("MAC") || OS.contains("NUX"))
	        {
	            // load Ant library
	            library = Native.loadLibrary("ant", AntLibrary.class);
	        }
	        // other platform
	        else
	        {
	            logger.error("No ANT Lib for platform: " + OS);
	            return;
	        }
	
	    	final String antLibraryVersion = library.ANT_LibVersion();
	        logger.debug("ANT library version: {}", antLibraryVersion);
	        
	        processor = new FixLoggerDataProcessor();

	        // Reports the stick as not connected before the first initialization attempt.
	        eventBus.post(new AntStickConnectedEvent(false));
	        
	        // infinite loop for connecting again to the fixAir
	        // connectToFixAir() returns when the stick can't be initialized, then it is tried again
	        while (true)
	        {
	        	// The loop has no exit. When ANT_Init fails, connectToFixAir returns at once and
	        	// is called again straight away, so the thread retries without pause until the
	        	// stick initializes.
	        	connectToFixAir();
	        }
	       
		}
        catch (UnsatisfiedLinkError e)
        {
        	logger.error("Unable to load ANT DLL", e);
        }		
        
	}
    

    
    
    
    private void connectToFixAir()
    {
        // A false result returns to run's loop, which retries.
        boolean isStickInitialized = library.ANT_Init((byte) 0, baudRate, (byte) 0, (byte) 0);
        
        if (!isStickInitialized)
        {
        	return;
        }
        
        // assign the response function
        library.ANT_AssignResponseFunction(responseFunction, antResponse);
       
    	// The response callback and the antResponse buffer are registered once per successful
    	// init, before any channel is opened, and only then is the stick reported as connected.
    	eventBus.post(new AntStickConnectedEvent(true));
               
        // Each pass serves one FixLogger session. A failed open leaves isChannelOpen false, so the
        // wait returns at once, the channel is unassigned and the loop ends.
        while (isStickInitialized)
        {
            // open the ANT channel
            openChannel();        
            
            // a channel that can't be opened means the stick is gone: close it and initialize it again
            isStickInitialized = isChannelOpen;
            
            // wait for FixLogger for next connection
            waitForFixLogger();
            
            // close channel for next FixLogger
            closeChannel();
        }
        
        // Releases the stick so that the next ANT_Init in run's loop starts over, then reports the
        // disconnect.
        library.ANT_Close();  
        
    	eventBus.post(new AntStickConnectedEvent(false));
	}
    
    


    /**
     * open the configured ANT channel
     */
    private void openChannel()
    {
    	// The steps run in order: assign, set the channel id, set the search timeout, then open.
    	// The channel event callback is registered only after a successful open.
    	logger.info("Open ANT Channel");
    	
        // assign ANT channel
    	library.ANT_AssignChannel((byte) antChannel, (byte) 0, (byte) 0);

        // set ANT channel id
    	library.ANT_SetChannelId((byte) antChannel, (short) 0, (byte) 0, (byte) 1);

        // set ANT search timeout
    	library.ANT_SetChannelSearchTimeout((byte) antChannel, (byte) 255);

        // open ANT channel
        isChannelOpen = library.ANT_OpenChannel((byte) antChannel);
        if (!isChannelOpen)
        {
            logger.error("error during opening channel :(");
            fatalError();
            // Returning here leaves the channel event callback unregistered for this pass.
            return;
        }
        
        // add the callback functions
        library.ANT_AssignChannelEventFunction((byte) antChannel, channelEventFunction, eventBuffer);        
    }
    
    
    private void closeChannel()
    {    	
    	// The channel is unassigned without a separate close call; the next pass reassigns it
    	// through openChannel.
    	library.ANT_UnAssignChannel((byte) antChannel);	
    }


    
    
    private void waitForFixLogger()
    {
    	logger.debug("Wait for FixLogger...");
    	// Polls once a second. The loop ends only when isChannelOpen is cleared, either by a
    	// failed open or by the channel callback after the final confirmation.
    	while (isChannelOpen)
    	{
            try
            {
                // wait for FixLogger broadcasts
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            	// An interrupt is only logged, and polling continues.
            	logger.error("Thread sleep error", e);
            }    		
    	}
    }

    
    
    
    
    private void fatalError()
    {
       	// Clearing the flag makes connectToFixAir treat the stick as lost and initialize it again.
       	isChannelOpen = false;
    }

    
    
    
    
    
    
    ///////////////////////////////////////////////////////////////
    // callback functions for ANT-lib
    ///////////////////////////////////////////////////////////////
    
    private AntLibrary.RESPONSE_FUNC responseFunction = new AntLibrary.RESPONSE_FUNC()
    {
        @Override
        public boolean responseFunction(byte ucANTChannel, byte ucResponseMsgID)
        {
        	// Returns false for other channels and true for this one, whatever the message ID;
        	// only ID 64 is recognised, and all others are logged as warnings.
        	logger.debug("Response received on channel: {}", ucANTChannel);

        	// if it is not our channel, do nothing with this response.
        	if (ucANTChannel != antChannel)
        	{
        		return false;
        	}
            
            switch (ucResponseMsgID)
            {
                case 64: // response event (0x40)
                    logger.info("Response event received.");
                    break;
                
                default:
                    logger.warn("Unknown response msg ID: {}", Integer.toHexString(ucResponseMsgID));
                    break;
            }
            
            // only handle our event
            return true;
        }
    };

    
    /**
     * Handles each event on this channel. Broadcasts are always answered: with the connection
     * command while the transfer is still running, and with a success or error confirmation once
     * it has finished. Burst events pass data to the processor. Event 3, once a confirmation has
     * gone out, resets the processor and ends the session.
     */
    private AntLibrary.CHANNEL_EVENT_FUNC channelEventFunction = new AntLibrary.CHANNEL_EVENT_FUNC()
    {
        @Override
        public boolean channelEventFunction(byte ucANTChannel, byte ucEvent)
        {
        	// if it is not our channel, do nothing with this response.
        	if (ucANTChannel != antChannel)
        	{
        		return false;
        	}
        	
            switch (ucEvent)
            {
                case -102: // broadcast data (0x9A)
                {
                	logger.debug("Broadcast received");
                	
                	// While the processor still expects data, a broadcast is answered only with
                	// the connection command; the confirmation path below is skipped.
                	if (processor.isTransferFinished() == false)
            		{
                    	final byte[] sendCommand = FixLoggerData.CONNECTION_SUCCESSFULLY_ESTABLISHED;
                    	library.ANT_SendBroadcastData((byte) antChannel, new String(sendCommand, StandardCharsets.UTF_8));
                    	logger.info("FixAnalysis => FixLogger: " + Arrays.toString(sendCommand));
                    	break;
            		}
                	
                	
                   	byte[] command;
                	
                	if (processor.wasTransferSuccessful())
                	{
                		command = FixLoggerData.CONFIRM_DATA_SUCCESS;
                	}
                	else
                	{
                		command = FixLoggerData.CONFIRM_DATA_ERROR;
                	}
                	
                	logger.info("FixAnalysis => FixLogger: " + Arrays.toString(command));
                	library.ANT_SendBroadcastData((byte) antChannel, new String(command, StandardCharsets.UTF_8));
                	
                	// Event 3 ends the session only while this flag is set, so any event 3 before
                	// a confirmation is ignored.
                	processor.setDidSendOkCommand(true);
                    
                    break;
                }
                    
                case -100: // burst data (0x9C)
                {
                	logger.debug("Burst received");

                	// Copies 8 bytes starting at offset 1, skipping byte 0, so each burst event
                	// gives the processor exactly 8 bytes.
                	final byte[] data = eventBuffer.getByteArray(1, 8);

                	processor.packetReceived(data);
                	
                	break;
                }
                    
                // These codes count as handled and return true without doing anything.
                case 2:                 
                case 5:                  
                case 8:
                    // ignored
                	break;
                    
                case 3:
                {   
                	// The flag and the processor are reset before isChannelOpen is cleared, so
                	// when waitForFixLogger returns, the next session starts from a fresh
                	// processor state.
                	if (processor.isDidSendOkCommand())
                	{
                		processor.setDidSendOkCommand(false);
                		processor.resetProcessorState();                	
                    	
                        // close the channel after reponse message
                        isChannelOpen = false;
                	}
                	
                    break;
                }
                    
                case 4:
                	logger.error("Transfer error event");
                	// Only the processor is told about the error; the channel stays open.
                	processor.transferError();
                    break;
                    
                default:
                    logger.warn("Unknown event ID: {}", Integer.toHexString(ucEvent));
                    // Unknown events, unlike the ignored codes above, return false to the library.
                    return false;
            }
            
            // only handle our event
            return true;
        }
    };
    
    
    
    
    
    
    
    
    
    
    
    
    /**
     * Reads the volatile flag and returns it boxed, so callers on other threads see its latest
     * value.
     */
    public Boolean getChannelOpen() 
    {
        return this.isChannelOpen;
    }
}
