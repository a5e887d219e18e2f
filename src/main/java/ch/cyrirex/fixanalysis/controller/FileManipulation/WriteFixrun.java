/*
 * Serializes one run, plus race details, into an XML file with a "fixrun" root that carries
 * version "3.0". writeFixrun builds a DOM in memory and appends four subtrees in a fixed order:
 * run, race_description, readout and system. It then writes the DOM to the given path with a
 * Transformer, indented by two spaces. Times appear both as short text and as raw numbers in
 * "ctime" attributes. Only parser-configuration and transform errors are caught: they are logged
 * and reported as false.
 */
package ch.cyrirex.fixanalysis.controller.FileManipulation;

import ch.cyrirex.fixanalysis.model.Controlpoint;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;

import java.io.File;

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
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WriteFixrun {
    private static final Logger logger = LoggerFactory.getLogger(WriteFixrun.class);

    /**
     * Returns true after the transform completes and false if a caught exception occurs. Runtime
     * exceptions thrown by the model getters are not caught and reach the caller.
     */
    static boolean writeFixrun(String filePath, Race race, Run run) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("fixrun");
            doc.appendChild(rootElement);
            Attr fixrunVersion = doc.createAttribute("version");
            // The format version written into every file; it is independent of the run data.
            fixrunVersion.setValue("3.0");
            rootElement.setAttributeNode(fixrunVersion);

            // The order of the appendChild calls fixes the order of the sections in the output
            // file.
            Element runElement = createRunSubtree(doc, run);
            rootElement.appendChild(runElement);

            Element raceDescriptionElement = createRaceDescriptionSubtree(doc, race, run);
            rootElement.appendChild(raceDescriptionElement);

            Element readoutElement = createReadoutSubtree(doc, run);
            rootElement.appendChild(readoutElement);

            Element systemElement = createSystemSubtree(doc, run);
            rootElement.appendChild(systemElement);

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // A processor-specific output property that sets the indent width; OutputKeys.INDENT
            // alone does not set a width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(filePath));
            transformer.transform(source, result);
            return true;
        } catch (ParserConfigurationException | TransformerException pce) {
            logger.error("Error during writing FixRun", pce);
            return false;
        }
    }

    /**
     * Produces run/run_meta (checksum, correctness, total time, runner name) followed by
     * run/checkpoints with one checkpoint element per control point, in list order.
     */
    private static Element createRunSubtree(Document doc, Run run) {
        Element runElement = doc.createElement("run");
        Element runMetaElement = doc.createElement("run_meta");
        runElement.appendChild(runMetaElement);
        Element checksumElement = doc.createElement("run_checksum");
        runMetaElement.appendChild(checksumElement);
        checksumElement.appendChild(doc.createTextNode(Integer.toString(run.getChecksum())));
        Element correctElement = doc.createElement("is_correct");
        runMetaElement.appendChild(correctElement);
        // Correctness is written as the literal text "yes" or "no", not as a boolean.
        if (run.isMarkedAsCorrect()) {
            correctElement.appendChild(doc.createTextNode("yes"));
        } else {
            correctElement.appendChild(doc.createTextNode("no"));
        }
        Element runtimeElement = doc.createElement("run_time");
        runMetaElement.appendChild(runtimeElement);
        // The text holds the short formatted total, and the raw total is added as the "ctime"
        // attribute a few lines further down.
        runtimeElement.appendChild(doc.createTextNode(Run.timeLongToStringShort(run.getTotaltime())));
        Element runnerName = doc.createElement("runner_name");
        runMetaElement.appendChild(runnerName);
        runnerName.appendChild(doc.createTextNode(run.getRunnerName()));
        // Attached to run_time even though it is created after runner_name; attribute order does
        // not affect where it lands.
        Attr ctime = doc.createAttribute("ctime");
        ctime.setValue(Long.toString(run.getTotaltime()));
        runtimeElement.setAttributeNode(ctime);
        Element checkpoints = doc.createElement("checkpoints");
        runElement.appendChild(checkpoints);
        Attr timeunitAttribute = doc.createAttribute("timeunit");
        // Declares the unit for the ctime values inside checkpoints as milliseconds.
        timeunitAttribute.setValue("ms");
        checkpoints.setAttributeNode(timeunitAttribute);

        // time of checkpoint
        long old_time = 0;
        // old_time carries the previous cumulative time between loop passes, and time_diff is the
        // split for the current point.
        long time_diff = 0;
        // for each checkpoint, add element
        for (Controlpoint cp : run.getControlpoints()) {
            // Split against the previous point: with cumulative times 60000 and 150000, time_diff
            // is 60000 and then 90000, each written as "time" with a matching ctime.
            time_diff = cp.getTime() - old_time;
            old_time = cp.getTime();
            Element cpElement = doc.createElement("checkpoint");
            checkpoints.appendChild(cpElement);
            Element typeElement = doc.createElement("type");
            cpElement.appendChild(typeElement);
            // The type is converted to text by Controlpoint.getCpString.
            typeElement.appendChild(doc.createTextNode(Controlpoint.getCpString(cp.getType())));
            Element nrElement = doc.createElement("nr");
            cpElement.appendChild(nrElement);
            nrElement.appendChild(doc.createTextNode(Integer.toString(cp.getNr())));
            Element timeElement = doc.createElement("time");
            cpElement.appendChild(timeElement);
            timeElement.appendChild(doc.createTextNode(Run.timeLongToStringShort(time_diff)));
            Attr ctimeAttr = doc.createAttribute("ctime");
            ctimeAttr.setValue(Long.toString(time_diff));
            timeElement.setAttributeNode(ctimeAttr);
            Element totaltimeElement = doc.createElement("totaltime");
            cpElement.appendChild(totaltimeElement);
            // totaltime holds the cumulative time, in short text and as raw ctime, and mirrors the
            // split in "time".
            totaltimeElement.appendChild(doc.createTextNode(Run.timeLongToStringShort(cp.getTime())));
            Attr ctimeTotalAttr = doc.createAttribute("ctime");
            ctimeTotalAttr.setValue(Long.toString(cp.getTime()));
            totaltimeElement.setAttributeNode(ctimeTotalAttr);
            Element validationValueElement = doc.createElement("validation_value");
            cpElement.appendChild(validationValueElement);
            // A null validation value becomes an empty element rather than being left out, so
            // every checkpoint has the same children.
            validationValueElement.appendChild(
                    doc.createTextNode(cp.getValidationValue() == null ? ""
                            : cp.getValidationValue()));
        }
        return runElement;
    }

    /**
     * Name, date, checksum, control-point count, distance and altitude are all read from the run.
     * The race is used only for the optional server block.
     */
    private static Element createRaceDescriptionSubtree(Document doc, Race race, Run run) {
        Element raceDescriptionElement = doc.createElement("race_description");
        Element name = doc.createElement("race_name");
        raceDescriptionElement.appendChild(name);
        name.appendChild(doc.createTextNode(run.getRaceName()));
        Element date = doc.createElement("date");
        raceDescriptionElement.appendChild(date);
        date.appendChild(doc.createTextNode(run.getRaceDateAsString()));
        Element verification = doc.createElement("verification");
        raceDescriptionElement.appendChild(verification);
        // The verification method is always "checksum", and its value is the race checksum stored
        // on the run.
        verification.setAttribute("method", "checksum");
        Element checksum = doc.createElement("checksum");
        verification.appendChild(checksum);
        checksum.appendChild(doc.createTextNode(String.valueOf(run.getRaceChecksum())));
        Element numberOfCp = doc.createElement("number_of_checkpoints");
        raceDescriptionElement.appendChild(numberOfCp);
        numberOfCp.appendChild(doc.createTextNode(String.valueOf(run.getRaceNrOfCp())));
        Element distance = doc.createElement("distance");
        raceDescriptionElement.appendChild(distance);
        distance.appendChild(doc.createTextNode(String.valueOf(run.getRaceDistance())));
        Element altitude = doc.createElement("altitude");
        raceDescriptionElement.appendChild(altitude);
        altitude.appendChild(doc.createTextNode(String.valueOf(run.getRaceAltitude())));
        // The server block is written only when the race has a server connection. Inside it,
        // login_code is added only when the run is also synced.
        if (race.hasServerConnection()) {
            Element serverElement = doc.createElement("server");
            raceDescriptionElement.appendChild(serverElement);
            Element raceIdElement = doc.createElement("race_id");
            serverElement.appendChild(raceIdElement);
            raceIdElement.appendChild(doc.createTextNode(race.getServerRaceId()));
            if (run.isSyncedToServer()) {
                Element logincodeElement = doc.createElement("login_code");
                serverElement.appendChild(logincodeElement);
                logincodeElement.appendChild(doc.createTextNode(run.getLoginCode()));
            }
        }
        return raceDescriptionElement;
    }

    /**
     * Records the readout name and the readout time, formatted as text by the run.
     */
    private static Element createReadoutSubtree(Document doc, Run run) {
        // readout section
        Element readoutElement = doc.createElement("readout");
        Element nameElement = doc.createElement("readout_name");
        readoutElement.appendChild(nameElement);
        nameElement.appendChild(doc.createTextNode(run.getReadoutName()));
        Element timeElement = doc.createElement("readout_time");
        readoutElement.appendChild(timeElement);
        timeElement.appendChild(doc.createTextNode(run.getReadouttimeAsString()));
        return readoutElement;
    }

    /**
     * Writes five identifiers as text, in this order: hardware, firmware and software versions,
     * hardware id, logger id.
     */
    private static Element createSystemSubtree(Document doc, Run run) {
        // system section
        Element systemElement = doc.createElement("system");
        Element hwVersionElement = doc.createElement("hw_version");
        systemElement.appendChild(hwVersionElement);
        hwVersionElement.appendChild(doc.createTextNode(run.getHwVersion()));
        Element fwVersionElement = doc.createElement("fw_version");
        systemElement.appendChild(fwVersionElement);
        fwVersionElement.appendChild(doc.createTextNode(run.getFwVersion()));
        Element swVersionElement = doc.createElement("sw_version");
        systemElement.appendChild(swVersionElement);
        swVersionElement.appendChild(doc.createTextNode(run.getSwVersion()));
        Element hwIdElement = doc.createElement("hw_id");
        systemElement.appendChild(hwIdElement);
        hwIdElement.appendChild(doc.createTextNode(run.getHwID()));
        Element loggerIdElement = doc.createElement("logger_id");
        systemElement.appendChild(loggerIdElement);
        loggerIdElement.appendChild(doc.createTextNode(run.getLoggerID()));
        return systemElement;
    }
}
