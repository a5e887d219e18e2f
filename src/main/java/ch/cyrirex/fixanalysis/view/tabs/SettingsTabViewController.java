/*
 * Shows the saved settings in a form and writes the form back as settings. reloadContent fills the
 * fields from FileHandler.loadSettings; handleSaveSettings builds a new Settings from the fields
 * and saves it. The language is stored as a key but shown by its display name: getLanguages maps
 * keys to names, and getKeyFromValue turns the chosen name back into a key.
 */
package ch.cyrirex.fixanalysis.view.tabs;

import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.controller.localization.Localization;
import ch.cyrirex.fixanalysis.model.Settings;

import java.util.TreeSet;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

/**
 * Controller of the Settings tab. Language, logging and ANT channel are read at start-up,
 * so they take effect at the next start.
 */
public class SettingsTabViewController {

	@FXML
	private TextField userField;
	@FXML
	private ChoiceBox<String> languageChoice;
	@FXML
	private CheckBox loggingCheckBox;
	@FXML
	private Spinner<Integer> antChannelSpinner;
	@FXML
	private Label savedLabel;

	private Localization l;

	@FXML
	private void initialize() {
		this.l = new Localization();
		// The TreeSet sorts the language names and drops duplicates.
		languageChoice.getItems().setAll(new TreeSet<>(Localization.getLanguages().values()));
	}

	/**
	 * Fills the form with the saved settings
	 */
	public void reloadContent() {
		Settings settings = FileHandler.loadSettings();

		userField.setText(settings.getUser());
		// A key missing from the map gives null, so no language is chosen.
		languageChoice.setValue(Localization.getLanguages().get(settings.getLanguage()));
		loggingCheckBox.setSelected(settings.isLoggingEnabled());
		antChannelSpinner.getValueFactory().setValue(settings.getAntChannel());
		savedLabel.setText("");
	}

	@FXML
	private void handleSaveSettings() {
		// A fresh object: only the four values set below come from the form.
		Settings settings = new Settings();
		settings.setUser(userField.getText());
		settings.setLanguage(Localization.getKeyFromValue(languageChoice.getValue()));
		settings.setLoggingEnabled(loggingCheckBox.isSelected());
		settings.setAntChannel(antChannelSpinner.getValue());

		FileHandler.saveSettings(settings);
		// The confirmation stays until the next reloadContent clears it.
		savedLabel.setText(l.g("settings.saved"));
	}
}
