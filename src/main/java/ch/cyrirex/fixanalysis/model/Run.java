/*
 * Holds one downloaded run: its control points plus runner, race and readout-device details,
 * stored as JavaFX properties so views can bind to them. The checksum and total time are derived
 * from the control points when the run is built, and recomputed whenever setControlpoints swaps
 * the list. compareTo orders runs by total time, and the static helpers turn milliseconds into
 * clock strings for display. copyDataFromRace replaces the race fields with a Race's own property
 * objects, so the two objects share those values from then on.
 */
package ch.cyrirex.fixanalysis.model;

import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.util.Duration;

/**
 *
 * Run model Class
 *
 * @variable id, running ID
 *
 */
public class Run implements Comparable<Run> {
    /**
     * Source for both derived values; editing this list in place does not refresh checksum or
     * totaltime until updateChecksum, updateTotaltime or setControlpoints is called.
     */
    private ObservableList<Controlpoint> controlpoints;

    /**
     * Alternating sum of regular control point numbers; see calculateChecksum.
     */
    private IntegerProperty checksum;
    /**
     * Time of the last END control point, or zero when there is none.
     */
    private ObjectProperty<Duration> totaltime;
    private StringProperty runnerName = new SimpleStringProperty();

    private StringProperty raceOrganiser = new SimpleStringProperty();
    private StringProperty raceName = new SimpleStringProperty();
    /**
     * Defaults to the current date until a race date is set or copied in.
     */
    private ObjectProperty<LocalDate> raceDate = new SimpleObjectProperty<>(LocalDate.now());
    private IntegerProperty raceChecksum = new SimpleIntegerProperty();
    private IntegerProperty raceNumberOfCp = new SimpleIntegerProperty();
    private IntegerProperty raceDistance = new SimpleIntegerProperty();
    private IntegerProperty raceAltitude = new SimpleIntegerProperty();
    private StringProperty verificationMethod = new SimpleStringProperty();

    /**
     * The constructors replace this property object, so this initial value never reaches a caller.
     */
    private ObjectProperty<LocalDateTime> readouttime = new SimpleObjectProperty<>(LocalDateTime.now());
    private StringProperty readoutName = new SimpleStringProperty();
    private StringProperty hwVersion = new SimpleStringProperty();
    private StringProperty fwVersion = new SimpleStringProperty();
    private StringProperty swVersion = new SimpleStringProperty();
    private StringProperty hwID = new SimpleStringProperty();
    private StringProperty loggerID = new SimpleStringProperty();

    /**
     * Fixed at construction and never changed afterwards.
     */
    private String id;
    /**
     * Starts true and can only move to false; see setConsistency.
     */
    private Boolean isConsistent = true;
    private StringProperty rank = new SimpleStringProperty();
    private BooleanProperty markedAsCorrect = new SimpleBooleanProperty();

    private StringProperty loginCode = new SimpleStringProperty(); // Contains the loginCode after sending it to the server


    /**
     * Basic constructor with generated id
     *
     * @param controlpoints list of controlpoints
     */
    public Run(ObservableList<Controlpoint> controlpoints) {
        // Uses a random 8-character id; the second constructor takes a known id instead.
        this.id = FileHandler.getRandomAlphanumericString(8);
        this.controlpoints = controlpoints;
        // The control point list must be assigned before this point, because both calculations
        // iterate over it.
        this.checksum = calculateChecksum();
        this.totaltime = calculateTotaltime();
        this.readouttime = new SimpleObjectProperty<>(LocalDateTime.now());
    }

    /**
     * Basic constructor
     *
     * @param id            ID of run
     * @param readOutTime   Time when the data was downloaded
     * @param controlpoints list of controlpoints
     */
    public Run(String id, LocalDateTime readOutTime, ObservableList<Controlpoint> controlpoints) {
        this.id = id;
        this.controlpoints = controlpoints;
        this.checksum = calculateChecksum();
        this.totaltime = calculateTotaltime();
        this.readouttime = new SimpleObjectProperty<>(readOutTime);
    }

    /**
     * Walks the list in order, adding the number of the 1st, 3rd, 5th regular control point and
     * subtracting the 2nd, 4th and so on. For numbers 31, 45 and 52 this gives 31 - 45 + 52 = 38.
     * An empty list gives 0.
     */
    private SimpleIntegerProperty calculateChecksum() {
        int tempChecksum = 0;
        boolean plus = true;
        for (Controlpoint cp : controlpoints) {
            // Skipped entries do not flip the sign, so only regular points count toward the
            // alternation.
            if (cp.getType() != Controlpoint.Type.CP.value) { // NOT a regular control point
                continue;
            }
            if (plus) { // Number is added
                tempChecksum += cp.getNr();
                plus = false;
                continue;
            }
            tempChecksum -= cp.getNr(); // Number is subtracted
            plus = true; // Next number is added again
        }

        return new SimpleIntegerProperty(tempChecksum);
    }

    /**
     * If several END points exist, the time of the last one in list order wins.
     */
    private SimpleObjectProperty<Duration> calculateTotaltime() {
        long totaltime = 0;

        for (Controlpoint cp : controlpoints) {
            if (cp.getType() == Controlpoint.Type.END.value) {
                totaltime = cp.getTime();
            }
        }

        // With no END point the result is zero, which makes such a run sort first in compareTo.
        return new SimpleObjectProperty<>(Duration.millis(totaltime));
    }
    
    public ObservableList<Controlpoint> getControlpoints() {
        return controlpoints;
    }

    /**
     * Existing property objects are updated with set rather than replaced, so listeners and
     * bindings on checksum and totaltime see the new values.
     */
    public void setControlpoints(ObservableList<Controlpoint> controlpoints) {
        this.controlpoints = controlpoints;
        this.checksum.set(calculateChecksum().get());
        this.totaltime.set(calculateTotaltime().get());
    }

    public Integer getChecksum() {
        return checksum.get();
    }

    public void updateChecksum() {
        this.checksum.set(calculateChecksum().get());
    }

    public IntegerProperty checksumProperty() {
        return checksum;
    }

    /**
     * Millisecond values are truncated to a whole long.
     */
    public long getTotaltime() {
        return (long) totaltime.get().toMillis();
    }

    public String getTotalTimeAsString() {
        return timeLongToString((long) totaltimeProperty().get().toMillis());
    }

    /**
     * Overrides the derived total time; the next setControlpoints call recomputes it from the END
     * point.
     */
    public void updateTotaltime(long time) {
        this.totaltime.set(Duration.millis(time));
    }

    public ObjectProperty<Duration> totaltimeProperty() {
        return totaltime;
    }

    public String getRunnerName() {
        return runnerName.get();
    }

    public void setRunnerName(String name) {
        this.runnerName.set(name);
    }

    public StringProperty runnerNameProperty() {
        return runnerName;
    }

    public String getRaceOrganiser() {
        return raceOrganiser.get();
    }

    public void setRaceOrganiser(String organiser) {
        this.raceOrganiser.set(organiser);
    }

    public StringProperty raceOrganiserProperty() {
        return raceOrganiser;
    }

    public String getRaceName() {
        return raceName.get();
    }

    public void setRaceName(String name) {
        this.raceName.set(name);
    }

    public StringProperty raceNameProperty() {
        return raceName;
    }

    public LocalDate getRaceDate() {
        return raceDate.get();
    }

    /**
     * Formats as ISO date, for example 2021-06-05; this fails if the date property was set to
     * null.
     */
    public String getRaceDateAsString() {
        return raceDate.get().format(DateTimeFormatter.ISO_DATE);
    }

    public void setRaceDate(LocalDate date) {
        this.raceDate.set(date);
    }

    public ObjectProperty<LocalDate> raceDateProperty() {
        return raceDate;
    }

    public int getRaceChecksum() {
        return raceChecksum.get();
    }

    public void setRaceChecksum(int checksum) {
        this.raceChecksum.set(checksum);
    }

    public IntegerProperty raceChecksumProperty() {
        return raceChecksum;
    }

    public int getRaceNrOfCp() {
        return raceNumberOfCp.get();
    }

    public void setRaceNrOfCp(int number) {
        this.raceNumberOfCp.set(number);
    }

    public IntegerProperty raceNrOfCpProperty() {
        return raceNumberOfCp;
    }

    public int getRaceDistance() {
        return raceDistance.get();
    }

    public void setRaceDistance(int distance) {
        this.raceDistance.set(distance);
    }

    public IntegerProperty raceDistanceProperty() {
        return raceDistance;
    }

    public int getRaceAltitude() {
        return raceAltitude.get();
    }

    public void setRaceAltitude(int altitude) {
        this.raceAltitude.set(altitude);
    }

    public IntegerProperty raceAltitudeProperty() {
        return raceAltitude;
    }

    public String getRaceVerificationMethod() {
        return verificationMethod.get();
    }

    public void setRaceVerificationMethod(String method) {
        this.verificationMethod.set(method);
    }

    public StringProperty raceVerificationMethodProperty() {
        return verificationMethod;
    }

    public LocalDateTime getReadouttime() {
        return readouttime.get();
    }

    /**
     * Formats as ISO date-time with seconds and any fractional part included.
     */
    public String getReadouttimeAsString() {
        return readouttime.get().format(DateTimeFormatter.ISO_DATE_TIME);
    }

    public void setReadouttime(LocalDateTime readouttime) {
        this.readouttime.set(readouttime);
    }

    public ObjectProperty<LocalDateTime> readouttimeProperty() {
        return readouttime;
    }

    public String getReadoutName() {
        return readoutName.get();
    }

    public void setReadoutName(String name) {
        this.readoutName.set(name);
    }

    public StringProperty readoutNameProperty() {
        return readoutName;
    }

    public String getHwVersion() {
        return hwVersion.get();
    }

    public void setHwVersion(String version) {
        this.hwVersion.set(version);
    }

    public StringProperty hwVersionProperty() {
        return hwVersion;
    }

    public String getFwVersion() {
        return fwVersion.get();
    }

    public void setFwVersion(String version) {
        this.fwVersion.set(version);
    }

    public StringProperty fwVersionProperty() {
        return fwVersion;
    }

    public String getSwVersion() {
        return swVersion.get();
    }

    public void setSwVersion(String version) {
        this.swVersion.set(version);
    }

    public StringProperty swVersionProperty() {
        return swVersion;
    }

    public String getHwID() {
        return hwID.get();
    }

    public void setHwID(String hwID) {
        this.hwID.set(hwID);
    }

    public StringProperty hwIDProperty() {
        return hwID;
    }

    public String getLoggerID() {
        return loggerID.get();
    }

    public void setLoggerID(String loggerID) {
        this.loggerID.set(loggerID);
    }

    public StringProperty loggerIDProperty() {
        return loggerID;
    }

    public String getId() {
        return id;
    }

    public Boolean isConsistent() {
        return isConsistent;
    }

    /**
     * The flag is combined with AND, so one false report keeps the run inconsistent and a later
     * true cannot reset it.
     */
    public void setConsistency(Boolean consistency) {
        this.isConsistent = this.isConsistent && consistency;
    }

    public String getRank() {
        return rank.get();
    }

    public void setRank(String rank) {
        this.rank.set(rank);
    }

    public StringProperty rankProperty() {
        return rank;
    }

    public boolean isMarkedAsCorrect() {
        return markedAsCorrect.get();
    }

    public void setMarkedAsCorrect(boolean markedAsCorrect) {
        this.markedAsCorrect.set(markedAsCorrect);
    }

    public BooleanProperty getMarkedAsCorrectProperty() {
        return markedAsCorrect;
    }

    public String getLoginCode() {
        return loginCode.get();
    }

    public void setLoginCode(String code) {
        this.loginCode.set(code);
    }

    /**
     * True as soon as any non-null login code has been stored, whatever its content.
     */
    public boolean isSyncedToServer() {
        if (loginCode.get() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Orders runs by ascending total time; runs with equal times compare as 0 regardless of other
     * fields.
     */
    @Override
    public int compareTo(Run o) {
        if (getTotaltime() < o.getTotaltime()) {
            return -1;
        }
        if (getTotaltime() > o.getTotaltime()) {
            return 1;
        }
        return 0;
    }

    /**
     * Formats milliseconds as hh:mm:ss, with seconds truncated. For example, 3725000 ms gives
     * 01:02:05. Hours are not wrapped, so 90000000 ms gives 25:00:00.
     */
    public static String timeLongToString(long v) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(v),
                TimeUnit.MILLISECONDS.toMinutes(v) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(v) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * Shows hh:mm:ss from one hour upward and mm:ss below that. For example, 125000 ms gives 02:05
     * and 3725000 ms gives 01:02:05.
     */
    public static String timeLongToStringShort(long v) {
        if (TimeUnit.MILLISECONDS.toHours(v) > 0) { // Hours are shown only if time >= 1h
            return String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(v),
                    TimeUnit.MILLISECONDS.toMinutes(v) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(v) % TimeUnit.MINUTES.toSeconds(1));
        } else {
            return String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(v) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(v) % TimeUnit.MINUTES.toSeconds(1));
        }

    }

    /**
     * Assigns the Race's property objects rather than copying values. Later edits through either
     * object show in both. Listeners attached to this run's earlier race properties stop receiving
     * updates. Runner, readout and verification fields are left untouched.
     */
    public void copyDataFromRace(Race race) {
        this.raceOrganiser = race.organiserProperty();
        this.raceName = race.nameProperty();
        this.raceDate = race.dateProperty();
        this.raceChecksum = race.checksumProperty();
        this.raceNumberOfCp = race.numberOfCpProperty();
        this.raceDistance = race.distanceProperty();
        this.raceAltitude = race.altitudeProperty();
    }
}
