/*
 * Checks RunVerificationHelper.validateRun against a race, by checksum and, when the race is set
 * to it, by controlpoint sequence.
 */
package ch.cyrirex.fixanalysis.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.cyrirex.fixanalysis.TestData;
import ch.cyrirex.fixanalysis.model.Controlpoint;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A run checked against its race, by checksum and by controlpoint sequence.
 */
class RunVerificationHelperTest {

    /**
     * A run through the given controlpoints with every split zero; the times play no part in these
     * tests.
     */
    private static Run run(int... numbers) {
        return TestData.run("Anna", false, numbers, new int[numbers.length + 1]);
    }

    @Test
    void checksumIsTheAlternatingSumOfTheControlpoints() {
        Race race = new Race("race");
        // 31 - 32 + 35 = 34; the swapped run gives 31 - 35 + 32 = 28 and fails.
        race.setChecksum(31 - 32 + 35);

        assertTrue(RunVerificationHelper.validateRun(race, run(31, 32, 35)));
        assertFalse(RunVerificationHelper.validateRun(race, run(31, 35, 32)));
    }

    @Test
    void sequenceMustBeVisitedInOrder() {
        Race race = new Race("race");
        race.setVerificationMethod(Race.VerificationMethod.CONTROLPOINT_SEQUENCE);
        // Uneven spacing in the sequence text is accepted.
        race.setControlpointSequence("31, 32,35");

        // Controlpoint 40 lies outside the sequence yet doesn't break it; the validation values
        // mark start, 40 and finish with 2 and 31, 32 and 35 with 1.
        Run passed = run(31, 40, 32, 35);
        assertTrue(RunVerificationHelper.validateRun(race, passed));
        assertEquals(List.of("2", "1", "2", "1", "1", "2"),
                passed.getControlpoints().stream().map(Controlpoint::getValidationValue).collect(Collectors.toList()));

        assertFalse(RunVerificationHelper.validateRun(race, run(31, 35, 32)));
        // Out of order and a missing 35 both fail.
        assertFalse(RunVerificationHelper.validateRun(race, run(31, 32)));
    }
}
