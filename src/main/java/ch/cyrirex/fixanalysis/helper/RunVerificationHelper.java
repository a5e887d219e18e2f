/*
 * Decides whether a recorded run counts as valid for a race, choosing the check from the race's
 * verification method: either an exact checksum match or an in-order match of control point
 * numbers. The sequence check also writes a CORRECT or MISS marker into every control point of the
 * run. Those markers are a side effect that stays on the run's objects after the call returns.
 */
package ch.cyrirex.fixanalysis.helper;

import ch.cyrirex.fixanalysis.model.Controlpoint;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;

import java.util.Arrays;
import java.util.PrimitiveIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunVerificationHelper
{
    private static final Logger logger = LoggerFactory.getLogger(RunVerificationHelper.class);

    public static boolean validateRun(Race race, Run run)
    {
        switch (race.getVerificationMethod())
        {
            case CHECKSUM :
                return validateWithChecksum(race, run);
            case CONTROLPOINT_SEQUENCE :
                return validateWithSequenceString(race, run);
            default :
                // Any method without its own branch here is logged and the run is rejected.
                logger.error("Unknown verification method: " + race.getVerificationMethod());
                return false;
        }
    }

    private static boolean validateWithChecksum(Race race, Run run)
    {
        return run.getChecksum().equals(race.getChecksum());
    }

    private static boolean validateWithSequenceString(Race race, Run run)
    {
        // Parses a comma-separated list such as "1, 2, 3", trimming spaces around each entry; a
        // blank or non-numeric entry throws NumberFormatException.
        int[] expectedControlpointNbrs = Arrays.stream(race.getControlpointSequence().split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
        PrimitiveIterator.OfInt raceContentIterator = Arrays.stream(expectedControlpointNbrs).iterator();

        // Splitting always yields at least one element, so this first nextInt has a value to read
        // once parsing succeeds.
        int pointerToCurrentExpectedControlpoint = raceContentIterator.nextInt();
        // Set once the last expected control point has been reached
        boolean sequenceComplete = false;
        for (int i = 0; i < run.getControlpoints().size(); i++)
        {
            Controlpoint controlpoint = run.getControlpoints().get(i);
            // Only the next expected number can match, so order matters: for expected 1,2,3, the
            // run 1,5,2,3 marks 5 as MISS and returns true, while 2,1,3 marks 2 and 3 as MISS and
            // returns false.
            if (controlpoint.getNr() == pointerToCurrentExpectedControlpoint)
            {
                controlpoint.setValidationValue(Controlpoint.Validation.CORRECT.value);

                if (raceContentIterator.hasNext())
                {
                    pointerToCurrentExpectedControlpoint = raceContentIterator.nextInt();
                } else
                {
                    // After completion the pointer stays on the last expected number, so a later
                    // repeat of that number is marked CORRECT again.
                    sequenceComplete = true;
                }

                logger.debug("CP" + controlpoint.getNr() + " is valid");
            } else
            {
                controlpoint.setValidationValue(Controlpoint.Validation.MISS.value);
                logger.debug("CP" + controlpoint.getNr() + " is invalid");
            }
        }

        return sequenceComplete;
    }
}
