/*
 * Reads and writes a race's metadata as an XML file named "__meta.fixrace". Reading parses the
 * file with DOCTYPE declarations refused and copies the first occurrence of each known element
 * into the given Race. Writing builds a DOM tree under a "fixrace" root and serializes it with
 * indentation. The two paths differ on location: the reader takes the race folder itself, while
 * the writer appends the race id to the directory it is given. Each path logs the checked
 * exceptions it catches and reports false instead of throwing them.
 */
package ch.cyrirex.fixanalysis.controller.FileManipulation;

import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Fixrace {
    private final static Logger logger = LoggerFactory.getLogger(Fixrace.class);

    /**
     * The directory must be the race's own folder without a trailing separator, since "/" is
     * inserted before the file name; the result simply mirrors parseMetaData.
     */
    static Boolean loadRaceMetaData(String directory, Race race){
        String pathMetaXML = directory + "/" + "__meta.fixrace";
        if(parseMetaData(pathMetaXML, race)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each getElementsByTagName lookup searches the whole document and takes item(0), so nesting
     * does not matter: checksum sits inside verification and server inside race_description as
     * written, yet both are found. A missing element leaves that Race field untouched. Only the
     * listed checked exceptions are caught, so a runtime parse error propagates out of the method.
     * Examples are a non-numeric distance or a verification element without a method attribute.
     */
    private static boolean parseMetaData(String path, Race race){
        try{
            File metaData = new File(path);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // no DOCTYPE, so no external entities get resolved
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // FileNotFoundException is a subclass of IOException, so it is caught by the first,
            // more specific handler below.
            Document doc = dBuilder.parse(metaData);
            doc.getDocumentElement().normalize();

            Node organiser = doc.getElementsByTagName("organiser").item(0);
            if (organiser != null){
                race.setOrganiser(organiser.getTextContent());
            }
            Node name = doc.getElementsByTagName("name").item(0);
            if (name != null){
                race.setName(name.getTextContent());
            }
            Node date = doc.getElementsByTagName("date").item(0);
            if (date != null){
                // ISO_DATE expects text like "2021-05-30"; other formats throw
                // DateTimeParseException, which is not caught here.
                race.setDate(LocalDate.parse(date.getTextContent(), DateTimeFormatter.ISO_DATE));
            }
            Node verificationMethod = doc.getElementsByTagName("verification").item(0);
            if (verificationMethod != null){
                String method = verificationMethod.getAttributes().getNamedItem("method").getTextContent();
                // The comparison is against the enum's toString, matching what writeRaceXML
                // stores. Any other value, including an empty or misspelled one, falls back to
                // CHECKSUM.
                if (method.equals(Race.VerificationMethod.CONTROLPOINT_SEQUENCE.toString())){
                    race.setVerificationMethod(Race.VerificationMethod.CONTROLPOINT_SEQUENCE);
                } else {
                    race.setVerificationMethod(Race.VerificationMethod.CHECKSUM);
                }
            }
            Node checksum = doc.getElementsByTagName("checksum").item(0);
            if (checksum != null){
                // Integer.valueOf needs bare digits with an optional sign, e.g. "4711" gives 4711;
                // surrounding whitespace makes it throw.
                race.setChecksum(Integer.valueOf(checksum.getTextContent()));
            }
            Node controlpointSequence = doc.getElementsByTagName("controlpoint_sequence").item(0);
            if (controlpointSequence != null){
                race.setControlpointSequence(controlpointSequence.getTextContent());
            }
            Node number_of_checkpoints = doc.getElementsByTagName("number_of_checkpoints").item(0);
            if (number_of_checkpoints != null){
                race.setNumberOfCp(Integer.valueOf(number_of_checkpoints.getTextContent()));
            }
            Node distance = doc.getElementsByTagName("distance").item(0);
            if (distance != null){
                race.setDistance(Integer.valueOf(distance.getTextContent()));
            }
            Node altitude = doc.getElementsByTagName("altitude").item(0);
            if (altitude != null){
                race.setAltitude(Integer.valueOf(altitude.getTextContent()));
            }
            // Only the direct children of the server element are examined. Whitespace text nodes
            // report the name "#text" and fall through the switch untouched.
            Node server = doc.getElementsByTagName("server").item(0);
            if (server != null){
                NodeList serverNodes = server.getChildNodes();
                for (int j=0; j < serverNodes.getLength(); j++) {
                    switch (serverNodes.item(j).getNodeName()) {
                        case "server_race_id": {
                            if (serverNodes.item(j).getTextContent() != null) {
                                race.setServerRaceId(serverNodes.item(j).getTextContent());
                            }
                            break;
                        }
                        case "server_url": {
                            if (serverNodes.item(j).getTextContent() != null) {
                                race.setServerUrl(serverNodes.item(j).getTextContent());
                            }
                            break;
                        }
                    }
                }
                return true;
            } else {
                // Without a server block both server fields are reset to null, so a Race object
                // reused from an earlier load keeps no stale server link.
                race.setServerRaceId(null);
                race.setServerUrl(null);
                return true;
            }
        } catch (FileNotFoundException e) {
            logger.error("File not found during meta data parsing", e);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            logger.error("Error during meta-data parsing", e);
        }
        // Reached only after one of the caught exceptions has been logged.
        return false;
    }

    // writing functions

    static boolean writeRaceXML(String directory, Race race){
        //create items
        String raceId = race.getId();
        // The race id is appended directly, so the directory must already end with a separator,
        // e.g. "races/" and "r1" give "races/r1/__meta.fixrace". The folder is prepared before
        // anything is written into it.
        directory = directory + raceId + "/";
        FileHandler.checkOrCreateDirectory(directory);
        String filename = directory + "__meta.fixrace";

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            doc.setXmlStandalone(true);

            // root element
            Element rootElement = doc.createElement("fixrace");
            doc.appendChild(rootElement);
            // The reader ignores this version attribute.
            rootElement.setAttribute("version", "3.0");

            // race description
            Element raceDescription = doc.createElement("race_description");
            rootElement.appendChild(raceDescription);

            // The organiser is taken from the current settings user, not from the Race. Rewriting
            // a race loaded from another organiser therefore replaces that name with the local
            // user.
            Settings config = FileHandler.loadSettings();
            Element organiser = doc.createElement("organiser");
            // String.valueOf turns a null object into the literal text "null". On reading, that
            // text would be stored as a name or fail Integer parsing.
            organiser.appendChild(doc.createTextNode(String.valueOf(config.getUser())));
            raceDescription.appendChild(organiser);

            Element name = doc.createElement("name");
            name.appendChild(doc.createTextNode(String.valueOf(race.getName())));
            raceDescription.appendChild(name);

            Element date = doc.createElement("date");
            date.appendChild(doc.createTextNode(String.valueOf(race.getDateAsString())));
            raceDescription.appendChild(date);

            Element verification = doc.createElement("verification");
            raceDescription.appendChild(verification);
            // The method attribute uses toString, which is exactly what parseMetaData compares
            // against.
            verification.setAttribute("method", race.getVerificationMethod().toString());

            Element numberOfCp = doc.createElement("number_of_checkpoints");
            numberOfCp.appendChild(doc.createTextNode(String.valueOf(race.getNumberOfCp())));
            raceDescription.appendChild(numberOfCp);

            Element distance = doc.createElement("distance");
            distance.appendChild(doc.createTextNode(String.valueOf(race.getDistance())));
            raceDescription.appendChild(distance);

            Element altitude = doc.createElement("altitude");
            altitude.appendChild(doc.createTextNode(String.valueOf(race.getAltitude())));
            raceDescription.appendChild(altitude);

            // if it was loaded from server need to write server related information
            if (race.hasServerConnection()){
                Element server = doc.createElement("server");
                raceDescription.appendChild(server);
                Element serverRaceId = doc.createElement("server_race_id");
                serverRaceId.appendChild(doc.createTextNode(String.valueOf(race.getServerRaceId())));
                server.appendChild(serverRaceId);

                Element serverUrl = doc.createElement("server_url");
                serverUrl.appendChild(doc.createTextNode(String.valueOf(race.getServerUrl())));
                server.appendChild(serverUrl);
            }


            // Only the element matching the chosen method is written, nested inside verification.
            // The reader finds it there because its search does not depend on the parent element.
            if (race.getVerificationMethod().equals(Race.VerificationMethod.CHECKSUM)) {
                Element checksum = doc.createElement("checksum");
                checksum.appendChild(doc.createTextNode(String.valueOf(race.getChecksum())));
                verification.appendChild(checksum);
            }

            if (race.getVerificationMethod().equals(Race.VerificationMethod.CONTROLPOINT_SEQUENCE)) {
                Element controlpointSequence = doc.createElement("controlpoint_sequence");
                controlpointSequence.appendChild(doc.createTextNode(String.valueOf(race.getControlpointSequence())));
                verification.appendChild(controlpointSequence);
            }

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This output property is specific to the Xalan-based transformer; it sets a two-space
            // indent that INDENT alone does not fix.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource source = new DOMSource(doc);
            // The transformer creates or overwrites the file at this path.
            StreamResult result = new StreamResult(new File(filename));

            transformer.transform(source, result);

        } catch (ParserConfigurationException | TransformerException pce) {
            logger.error("Error during race XML writing", pce);
            return false;
        }

        return true;
    }
}
