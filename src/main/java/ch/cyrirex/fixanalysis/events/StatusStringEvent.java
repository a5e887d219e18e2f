package ch.cyrirex.fixanalysis.events;

/**
 * Sets a string to the status string section on the GUI
 */
public class StatusStringEvent
{
    private String statusString;

    public StatusStringEvent(String statusString)
    {
        this.statusString = statusString;
    }

    public String getStatusString()
    {
        return statusString;
    }
}
