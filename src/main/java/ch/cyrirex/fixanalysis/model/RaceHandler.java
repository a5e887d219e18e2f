/*
 * Builds a one-line localized summary of a race's checksum, control point count and distance.
 */
package ch.cyrirex.fixanalysis.model;

import ch.cyrirex.fixanalysis.controller.localization.Localization;

public class RaceHandler
{
	public static String getMetaDataString(Localization l, Race race)
	{
		String metaDataString = "";
		metaDataString += l.g("results.checksum") + ": " + race.getChecksum();

		// Zero values are skipped, for example "checksum: 42 / 12 controlpoints" when the distance
		// is 0.
		if (race.getNumberOfCp() != 0)
		{
			metaDataString += " / " + race.getNumberOfCp() + " " + l.g("results.controlpoints");
		}

		if (race.getDistance() != 0)
		{
			metaDataString += " / " + race.getDistance() + " m";
		}

		return metaDataString;
	}
}
