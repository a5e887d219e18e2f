package ch.cyrirex.fixanalysis.controller.FileManipulation;

import ch.cyrirex.fixanalysis.model.Controlpoint;
import ch.cyrirex.fixanalysis.model.Run;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.jdom2.DataConversionException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses one .fixrun XML file into a Run. State builds up in fields, so use one instance per load:
 * a second call appends controlpoints to the same cpList.
 */
public class ReadFixrun {

    // Fixrun content
    private ObservableList<Controlpoint> cpList = FXCollections.observableArrayList();
    /**
     * The run checksum stored in the file. readCompleted compares it with the checksum the Run
     * reports.
     */
    private int checksum = 0;
    private double totaltime;
    private String runnerName;
    private String raceOrganiser;
    private String raceName;
    private String raceVerificationMethod;
    private LocalDate raceDate;
    private int raceChecksum;
    private int raceNumberOfCp;
    private int raceDistance;
    private int raceAltitude;
    private LocalDateTime readOutTime;
    private String readoutName;
    private String hwVersion;
    private String fwVersion;
    private String swVersion;
    private String hwID;
    private String loggerID;
    private String loginCode;

    /**
     * Starts true; only readCompleted can clear it.
     */
    private boolean isConsistent = true;
    private boolean isCorrect = false;

    // Handling variables
    private Run run;
    private String runId;

    private final static Logger logger = LoggerFactory.getLogger(ReadFixrun.class);

    /*
    Constructor
     */

    ReadFixrun(){

    }

    // Loads a specific run from the given directory path and fixrun file name
    Run loadFixrun(String path, String fileName){
        // The run id is the name before the first ".fixrun", e.g. "a7.fixrun" gives "a7". Names
        // without it return run, which is null on a fresh instance.
        int pos = fileName.indexOf(".fixrun");
        if (pos < 0){
            // not a valid fixrun file
            return run;
        }
        runId = fileName.substring(0, pos);

        SAXBuilder builder = new SAXBuilder();
        // no DOCTYPE, so no external entities get resolved
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // path must end in a separator because fileName is appended directly.
        File fixrun = new File(path + fileName);

        try{
            Document document = builder.build(fixrun);
            Element rootNode = document.getRootElement();
            if (!"fixrun".contentEquals(rootNode.getName())){
                return run;
            }
            List<Element> list = rootNode.getChildren();
            // Sections are handled in document order. A repeated section overwrites scalar fields
            // but appends more controlpoints.
            for (Element node : list) {
                switch (node.getName()) {
                    case "run": {
                        List<Element> runElements = node.getChildren();
                        readRun(runElements);
                        break;
                    }
                    case "race_description": {
                        List<Element> raceElements = node.getChildren();
                        readRaceDescription(raceElements);
                        break;
                    }
                    case "readout": {
                        List<Element> readoutElements = node.getChildren();
                        readReadout(readoutElements);
                        break;
                    }
                    case "system":
                        List<Element> systemElements = node.getChildren();
                        readSystem(systemElements);
                        break;
                    default:
                        logger.warn("Unknown element in 'fixrun': {}", node.getName());
                }
            }

            // The Run is built only after every section has been read, so the order of sections in
            // the file does not matter.
            readCompleted();

        } catch (JDOMParseException e){
            // Caught before its superclass JDOMException, so malformed files are logged without a
            // stack trace.
            logger.error("Found invalid fixrun file. Ignoring it.");
        } catch (IOException | JDOMException e) {
            logger.error("Error during fixrun loading", e);
        }

        // Null when the file could not be parsed on a fresh instance. Number and date parse errors
        // are runtime exceptions and are not caught here.
        return run;
    }

    // This are functions to read the different sub-trees of the fixrun file
    // Following the constructed fixrun format

    private void readRun(List<Element> elements){
        for (Element node : elements) {
            switch (node.getName()) {
                case "run_meta": {
                    // Integer.parseInt throws NumberFormatException when run_checksum is missing
                    // or not numeric.
                    checksum = Integer.parseInt(node.getChildText("run_checksum"));
                    String isCorrect = node.getChildText("is_correct");
                    // Only the exact text "yes" marks the run correct; anything else leaves the
                    // earlier value.
                    if (isCorrect != null && isCorrect.equals("yes")) {
                        this.isCorrect = true;
                    }
                    runnerName = node.getChildText("runner_name");
                    // read in the run_time string and convert to double
                    try {
                        // On a bad ctime value totaltime keeps its previous value, 0.0 at first.
                        totaltime = node.getChild("run_time").getAttribute("ctime").getDoubleValue();
                    } catch (DataConversionException e) {
                        logger.error("Error during conversion of run_time to double value", e);
                    }
                    break;
                }
                case "checkpoints": {
                    //create list of controlpoints
                    List<Element> controlpoints = node.getChildren();
                    // j, the element's position among the checkpoint children, is passed as the
                    // last Controlpoint constructor argument.
                    for (int j = 0; j < controlpoints.size(); j++) {
                        Element cpElement = controlpoints.get(j);

                        int type = Controlpoint.getCpInteger(cpElement.getChild("type").getValue());
                        int nr = Integer.parseInt(cpElement.getChild("nr").getValue());
                        double time_elapsed = 0.0;
                        try {
                            // On a conversion error the time stays 0.0 and the controlpoint is
                            // still added.
                            time_elapsed = cpElement.getChild("totaltime").getAttribute("ctime").getDoubleValue();
                        } catch (DataConversionException e) {
                            logger.error("Error during conversion of totaltime to double value", e);
                        }

                        Controlpoint cp = new Controlpoint(type, nr, time_elapsed, j);
                        //check if validation element exists
                        Element validationValueElement = cpElement.getChild("validation_value");
                        // A missing value and an unrecognised value both map to UNKNOWN, so one
                        // bad entry does not abort the load.
                        if (validationValueElement == null) {
                            cp.setValidationValue(Controlpoint.Validation.UNKNOWN.value);
                        } else {
                            try {
                                Controlpoint.Validation v = Controlpoint.Validation.findByString(validationValueElement.getValue());
                                cp.setValidationValue(v.value);
                            } catch (IllegalArgumentException e) {
                                cp.setValidationValue(Controlpoint.Validation.UNKNOWN.value);
                            }
                        }
                        cpList.add(cp);
                    }
                    break;
                }
                default:
                    logger.warn("unknown element in 'run': {}", node.getName());
            }
        }
    }

    private void readRaceDescription(List<Element> elements){
        for (Element node : elements) {
            switch (node.getName()) {
                case "organiser":
                    raceOrganiser = node.getValue();
                    break;
                case "race_name":
                    raceName = node.getValue();
                    break;
                case "date":
                    String date = node.getValue();
                    // ISO_DATE expects the year-month-day form; a mismatch throws
                    // DateTimeParseException, which is not caught.
                    raceDate = LocalDate.parse(date, DateTimeFormatter.ISO_DATE);
                    break;
                case "verification": {
                    raceVerificationMethod = node.getAttributeValue("method");
                    // Only the checksum child is read; the method attribute is kept as a raw
                    // string.
                    raceChecksum = Integer.parseInt(node.getChild("checksum").getValue());
                    break;
                }
                case "number_of_checkpoints":
                    raceNumberOfCp = Integer.parseInt(node.getValue());
                    break;
                case "distance":
                    raceDistance = Integer.parseInt(node.getValue());
                    break;
                case "altitude":
                    raceAltitude = Integer.parseInt(node.getValue());
                    break;
                case "server": {
                    List<Element> children = node.getChildren();
                    for (Element child : children) {
                        switch (child.getName()) {
                            case "login_code": {
                                String code = child.getValue();
                                // An empty login_code is stored as null.
                                if (Objects.equals(code, "")) {
                                    // set default code
                                    loginCode = null;
                                } else {
                                    loginCode = code;
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                default:
                    logger.warn("unknown element in 'race': {}", node.getName());
            }
        }
    }

    private void readReadout(List<Element> elements){
        for (Element node : elements) {
            switch (node.getName()) {
                case "readout_name":
                    readoutName = node.getValue();
                    break;
                case "readout_time":
                    String dateTime = node.getValue();
                    // ISO_DATE_TIME requires both date and time separated by "T", with an optional
                    // offset.
                    readOutTime = LocalDateTime.parse(dateTime, DateTimeFormatter.ISO_DATE_TIME);
                    break;
                default:
                    logger.warn("unknown element in 'readout': {}", node.getName());
            }
        }
    }

    private void readSystem(List<Element> elements){
        for (Element node : elements) {
            switch (node.getName()) {
                case "hw_version":
                    hwVersion = node.getValue();
                    break;
                case "fw_version":
                    fwVersion = node.getValue();
                    break;
                case "sw_version":
                    swVersion = node.getValue();
                    break;
                case "hw_id":
                    hwID = node.getValue();
                    break;
                case "logger_id":
                    loggerID = node.getValue();
                    break;
                default:
                    logger.warn("unknown element in 'system': {}", node.getName());
            }
        }
    }

    private void readCompleted(){

        run = new Run(runId, readOutTime, cpList);

        run.setRunnerName(runnerName);
        run.setRaceOrganiser(raceOrganiser);
        run.setRaceName(raceName);
        run.setRaceDate(raceDate);
        run.setRaceChecksum(raceChecksum);
        run.setRaceNrOfCp(raceNumberOfCp);
        run.setRaceDistance(raceDistance);
        run.setRaceAltitude(raceAltitude);
        run.setReadoutName(readoutName);
        run.setHwVersion(hwVersion);
        run.setFwVersion(fwVersion);
        run.setSwVersion(swVersion);
        run.setHwID(hwID);
        run.setLoggerID(loggerID);
        if(!Objects.equals(loginCode, "")){
            run.setLoginCode(loginCode);
        }
        run.setMarkedAsCorrect(isCorrect);

        // compare checksum
        if (run.getChecksum() != checksum) {
            isConsistent = false;
        }
        // compare totaltime
        if (run.getTotaltime() != totaltime) {
            isConsistent = false;
        }

        run.setConsistency(isConsistent);

    }

}
