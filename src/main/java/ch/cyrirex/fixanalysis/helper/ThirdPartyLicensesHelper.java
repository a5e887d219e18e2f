/*
 * Supplies a fixed table of bundled third-party libraries, one row per library, with its display
 * name, project web address and the path of a bundled license text. Several rows point to the same
 * shared license file.
 */
package ch.cyrirex.fixanalysis.helper;

public class ThirdPartyLicensesHelper
{
    public static String[][] getThirdPartyLibraries()
    {
        // Each inner array has exactly three entries in the order name, web address, license path;
        // anything reading a row by position depends on that order.
        String[][] libs =
            { { "JDOM", "http://www.jdom.org/", "documents/licenses/jdom.txt" }, { "Java Native Access", "https://github.com/java-native-access/jna", "documents/licenses/jna.txt" },
                { "Commons IO", "http://commons.apache.org/proper/commons-io/", "documents/licenses/apache.txt" },
                { "Apache Commons Net", "https://commons.apache.org/proper/commons-net/", "documents/licenses/apache.txt" },
                { "ini4j", "http://ini4j.sourceforge.net/", "documents/licenses/ini4j.txt" },
                { "Apache HttpComponents", "https://hc.apache.org/", "documents/licenses/apache.txt" }, { "Apache PDFBox", "https://pdfbox.apache.org/", "documents/licenses/apache.txt" },
                { "Commons Validator", "http://commons.apache.org/proper/commons-validator/", "documents/licenses/apache.txt" }, { "JBus", "https://github.com/dizitart/jbus", "documents/licenses/apache.txt" },
                { "Logback", "https://logback.qos.ch", "documents/licenses/logback.txt" }, { "SLF4J", "https://www.slf4j.org", "documents/licenses/SLF4J.txt" },
                { "logback-syslog4j", "https://github.com/papertrail/logback-syslog4j", "documents/licenses/logback-syslog4j.txt" },
                { "Apache POI OOXML", "https://poi.apache.org", "documents/licenses/apache.txt" } };

        // The literal builds a new array on every call, so a caller that edits the result does not
        // change what later calls return.
        return libs;
    }
}
