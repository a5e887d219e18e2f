/*
 * Holds one recorded control point entry: a type code, a number, a time, an id and a validation
 * marker. Each value sits in a JavaFX property so that views can bind to it and see updates.
 * Static helpers convert between type codes and short names, and turn a validation marker into
 * localized text. The validation marker is empty until a validation pass sets it.
 */
package ch.cyrirex.fixanalysis.model;

import ch.cyrirex.fixanalysis.controller.localization.Localization;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

/**
 * This Model is the representation for each line in the file. The single {@code Controlpoint} object
 * consists of a type, a number, an ID and the time.
 */
public class Controlpoint
{
    public enum Type
    {
        /**
         * Only CP, STA and END have mappings in getCpInteger and getCpString; the other codes show
         * as "unknown" there.
         */
        CP(0x10), STA(0x11), END(0x12), ABR(0x13), SND(0x14), DISP(0x01), DAT(0x02), BAT(0x03), CLR(0x04), JOK(0x30);
        public final Integer value;

        private Type(Integer value)
        {
            this.value = value;
        }
    }

    private IntegerProperty type;
    private IntegerProperty nr;
    private ObjectProperty<Duration> time;
    private IntegerProperty id;
    private StringProperty validationValue;

    /**
     * The time is taken in milliseconds as a double and stored as a Duration; the validation value
     * starts as null.
     */
    public Controlpoint(Integer type, Integer nr, double time, Integer id)
    {
        this.type = new SimpleIntegerProperty(type);
        this.nr = new SimpleIntegerProperty(nr);
        this.time = new SimpleObjectProperty<Duration>(Duration.millis(time));
        this.id = new SimpleIntegerProperty(id);
        this.validationValue = new SimpleStringProperty();
    }

    public Integer getType()
    {
        return type.get();
    }

    public void setType(Integer type)
    {
        this.type.set(type);
    }

    public IntegerProperty typeProperty()
    {
        return type;
    }

    public int getNr()
    {
        return nr.get();
    }

    public void setNr(int nr)
    {
        this.nr.set(nr);
    }

    public IntegerProperty nrProperty()
    {
        return nr;
    }

    /**
     * toMillis gives a double and the cast drops any fraction, so 1234.7 ms reads back as 1234.
     */
    public long getTime()
    {
        return (long) time.get().toMillis();
    }

    public void setTime(long time)
    {
        this.time.set(Duration.millis(time));
    }

    public ObjectProperty<Duration> timeProperty()
    {
        return time;
    }

    public int getId()
    {
        return id.get();
    }

    public void setId(int id)
    {
        this.id.set(id);
    }

    public IntegerProperty idProperty()
    {
        return id;
    }

    /**
     * Matching is case-sensitive and covers only three names; anything else returns 0x00, which no
     * Type uses, and a null argument throws NullPointerException from the string switch.
     */
    public static int getCpInteger(String type)
    {
        switch (type)
        {
            case "STA" :
                return Type.STA.value;
            case "CP" :
                return Type.CP.value;
            case "END" :
                return Type.END.value;
            default :
                return 0x00;
        }
    }

    /**
     * Reverses getCpInteger for the three known codes, so "STA" goes to 0x11 and back to "STA";
     * 0x00 and codes such as 0x13 give "unknown".
     */
    public static String getCpString(int type)
    {
        switch (type)
        {
            case 0x10 :
                return "CP";
            case 0x11 :
                return "STA";
            case 0x12 :
                return "END";
            default :
                return "unknown";
        }
    }

    public String getValidationValue()
    {
        return validationValue.get();
    }

    public StringProperty validationValueProperty()
    {
        return validationValue;
    }

    public void setValidationValue(String validationValue)
    {
        this.validationValue.set(validationValue);
    }

    public enum Validation
    {
        /**
         * These strings are what the validationValue property stores; findByString maps a stored
         * string back to its constant.
         */
        ONGOING("0"), CORRECT("1"), MISS("2"), ABORTED("3"), UNKNOWN("-");
        public final String value;

        private Validation(String value)
        {
            this.value = value;
        }

        /**
         * Linear exact match over all constants; null or an unknown string matches none and throws
         * IllegalArgumentException.
         */
        public static Validation findByString(String value)
        {
            for (Validation v : values())
            {
                if (v.value.equals(value))
                {
                    return v;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * The lookup runs before the switch, so a control point whose marker is still null throws
     * here; ONGOING, ABORTED and UNKNOWN all fall to the "none" text.
     */
    public static String getValidationString(Localization l, String value)
    {
        Validation validationValue = Validation.findByString(value);

        switch (validationValue)
        {
            case CORRECT :
                return l.g("detail.col_validation_value.correct");
            case MISS :
                return l.g("detail.col_validation_value.incorrect");
            default :
                return l.g("detail.col_validation_value.none");
        }
    }
}
