package ch.cyrirex.fixanalysis.events;

import ch.cyrirex.fixanalysis.model.Run;

/**
 * Event that a new run was loaded into the software
 */
public class NewRunEvent
{
    private Run run;

    public NewRunEvent(Run run)
    {
        this.run = run;
    }

    public Run getRun()
    {
        return run;
    }
}
