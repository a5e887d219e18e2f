package ch.cyrirex.fixanalysis.helper;

import org.dizitart.jbus.JBus;

/**
 * This class is for the JBus to manage the different events.
 */
public class EventBusProvider
{
    private final static JBus bus = new JBus();

    public static JBus getInstance()
    {
        return bus;
    }
}
