package ch.cyrirex.fixanalysis.events;

/**
 * Inform if an ant stick is connected to the external device (AK)
 */
public class AntStickConnectedEvent
{
    private boolean isConnected = false;

    public AntStickConnectedEvent(boolean isConnected)
    {
        this.isConnected = isConnected;
    }

    public boolean isConnected()
    {
        return this.isConnected;
    }
}
