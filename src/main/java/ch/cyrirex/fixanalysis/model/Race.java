/*
 * Holds the editable description of a race as JavaFX properties, so each value can be bound to or
 * observed through its property accessor, while the plain getters and setters read and write those
 * same property objects. Each race has a fixed id, either a fresh 12-character alphanumeric string
 * or one supplied by the caller, and no setter changes it. The chosen verification method is
 * recorded next to both the checksum and the control point sequence, which are stored regardless
 * of the choice.
 */
package ch.cyrirex.fixanalysis.model;

import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * This model provides the data of a race.
 */
public class Race
{
    private String id;

    public enum VerificationMethod
    {
        CHECKSUM, CONTROLPOINT_SEQUENCE;
    }

    private StringProperty organiser = new SimpleStringProperty();
    private StringProperty name = new SimpleStringProperty();
    /**
     * Starts at the current day, so getDateAsString works on a new race; it would throw if the
     * date were later set to null.
     */
    private ObjectProperty<LocalDate> date = new SimpleObjectProperty<LocalDate>(LocalDate.now());
    /**
     * A plain field rather than a property, so changes to it cannot be observed or bound like the
     * other values.
     */
    private VerificationMethod verificationMethod = VerificationMethod.CHECKSUM;
    /**
     * Integer properties start at 0; RaceHandler treats 0 for the number of control points or the
     * distance as not set.
     */
    private IntegerProperty checksum = new SimpleIntegerProperty();
    private StringProperty controlpointSequence = new SimpleStringProperty();
    private IntegerProperty numberOfCp = new SimpleIntegerProperty();
    private IntegerProperty distance = new SimpleIntegerProperty();
    private IntegerProperty altitude = new SimpleIntegerProperty();
    private StringProperty serverRaceId = new SimpleStringProperty();
    private StringProperty serverUrl = new SimpleStringProperty();

    public Race()
    {
        // Used for newly created races; the other constructor restores an id that already exists.
        this.id = FileHandler.getRandomAlphanumericString(12);
    }

    public Race(String raceId)
    {
        this.id = raceId;
    }

    public String getId()
    {
        return id;
    }

    public String getOrganiser()
    {
        return organiser.get();
    }

    public void setOrganiser(String organiser)
    {
        this.organiser.set(organiser);
    }

    public StringProperty organiserProperty()
    {
        return organiser;
    }

    public String getName()
    {
        return name.get();
    }

    public void setName(String name)
    {
        this.name.set(name);
    }

    public StringProperty nameProperty()
    {
        return name;
    }

    public LocalDate getDate()
    {
        return date.get();
    }

    public String getDateAsString()
    {
        // ISO_DATE on a LocalDate gives year-month-day text in the form yyyy-MM-dd, with no time
        // part.
        return date.get().format(DateTimeFormatter.ISO_DATE);
    }

    public void setDate(LocalDate date)
    {
        this.date.set(date);
    }

    public ObjectProperty<LocalDate> dateProperty()
    {
        return date;
    }

    public void setVerificationMethod(VerificationMethod verificationMethod)
    {
        this.verificationMethod = verificationMethod;
    }

    public VerificationMethod getVerificationMethod()
    {
        return verificationMethod;
    }

    /**
     * Returns the unboxed int value, so it is never null; passing null to setChecksum fails on
     * unboxing with a NullPointerException.
     */
    public Integer getChecksum()
    {
        return checksum.get();
    }

    public void setChecksum(Integer checksum)
    {
        this.checksum.set(checksum);
    }

    public String getControlpointSequence()
    {
        return controlpointSequence.get();
    }

    public void setControlpointSequence(String controlpointSequence)
    {
        this.controlpointSequence.set(controlpointSequence);
    }

    public IntegerProperty checksumProperty()
    {
        return checksum;
    }

    public Integer getNumberOfCp()
    {
        return numberOfCp.get();
    }

    public void setNumberOfCp(Integer numberOfCp)
    {
        this.numberOfCp.set(numberOfCp);
    }

    public IntegerProperty numberOfCpProperty()
    {
        return numberOfCp;
    }

    public Integer getDistance()
    {
        return distance.get();
    }

    public void setDistance(Integer distance)
    {
        this.distance.set(distance);
    }

    public IntegerProperty distanceProperty()
    {
        return distance;
    }

    public Integer getAltitude()
    {
        return altitude.get();
    }

    public void setAltitude(Integer altitude)
    {
        this.altitude.set(altitude);
    }

    public IntegerProperty altitudeProperty()
    {
        return altitude;
    }

    public String getServerRaceId()
    {
        return serverRaceId.get();
    }

    public void setServerRaceId(String id)
    {
        this.serverRaceId.set(id);
    }

    public StringProperty serverRaceIdProperty()
    {
        return serverRaceId;
    }

    public void setServerUrl(String serverUrl)
    {
        this.serverUrl.set(serverUrl);
    }

    public String getServerUrl()
    {
        return serverUrl.get();
    }

    public StringProperty serverUrlProperty()
    {
        return serverUrl;
    }

    public boolean hasServerConnection()
    {
        // Only the server race id decides this, so an empty id still counts as connected and the
        // server URL is never checked.
        if (serverRaceId.get() != null)
            return true;
        else
            return false;
    }

    @Override
    public String toString()
    {
        // Lets the race show its name directly in lists and combo boxes; this is null until a name
        // is set.
        return getName();
    }
}
