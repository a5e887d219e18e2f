/*
 * Holds the application settings as JavaFX properties: user name, language, a logging switch and
 * an ANT channel number. Views can bind to each property directly, or read and write it through
 * the plain getters and setters. Until something sets them, the strings are null, logging is off
 * and the channel is 0.
 */
package ch.cyrirex.fixanalysis.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Settings {
    private StringProperty user = new SimpleStringProperty();
    private StringProperty language = new SimpleStringProperty();
    private BooleanProperty loggingEnabled = new SimpleBooleanProperty();
    /**
     * Stored as a plain int with no range check in this class.
     */
    private IntegerProperty antChannel = new SimpleIntegerProperty();

    public String getUser() {
        return user.get();
    }

    public void setUser(String user) {
        this.user.set(user);
    }

    public StringProperty userProperty() {
        return user;
    }

    public String getLanguage() {
        return language.get();
    }

    public void setLanguage(String language) {
        this.language.set(language);
    }

    public StringProperty languageProperty() {
        return language;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled.get();
    }

    public BooleanProperty loggingEnabledProperty() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled.set(loggingEnabled);
    }

    public int getAntChannel() {
        return antChannel.get();
    }

    public IntegerProperty antChannelProperty() {
        return antChannel;
    }

    public void setAntChannel(int antChannel) {
        this.antChannel.set(antChannel);
    }
}
