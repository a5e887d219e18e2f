/*
 * Keeps one Race as the subject of the form: selecting a row, creating a new race or deleting
 * replaces it through showRace, while saving copies the form back into that object and stores it.
 * After a save the list is reloaded from FileHandler and the row with the same id is selected
 * again. The main view's selected race then gets the saved state if it has that id. Input filters
 * keep the numeric fields parseable for toInt. setMainViewController must be called before a save,
 * as saving reads the main view's selected race.
 */
package ch.cyrirex.fixanalysis.view.tabs;

import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.controller.localization.Localization;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.view.mainview.MainViewController;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

/**
 * Controller of the Races tab: lists the races and creates, edits and deletes them.
 */
public class RacesTabViewController {

	@FXML
	private TableView<Race> racesTable;
	@FXML
	private TableColumn<Race, String> nameColumn;
	@FXML
	private TableColumn<Race, LocalDate> dateColumn;

	@FXML
	private TextField nameField;
	@FXML
	private DatePicker datePicker;
	@FXML
	private ChoiceBox<Race.VerificationMethod> verificationMethodChoice;
	@FXML
	private TextField checksumField;
	@FXML
	private TextField controlpointSequenceField;
	@FXML
	private TextField numberOfCpField;
	@FXML
	private TextField distanceField;
	@FXML
	private TextField altitudeField;
	@FXML
	private TextField serverRaceIdField;
	@FXML
	private TextField serverUrlField;

	// The race shown in the form
	private Race race;

	private MainViewController mainViewController;

	private Localization l;

	@FXML
	private void initialize() {
		this.l = new Localization();

		nameColumn.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
		dateColumn.setCellValueFactory(cellData -> cellData.getValue().dateProperty());
		// A cleared selection, e.g. from handleNewRace, reports null and leaves the form as it is.
		racesTable.getSelectionModel().selectedItemProperty().addListener((observable, oldRace, newRace) -> {
			if (newRace != null) {
				showRace(newRace);
			}
		});

		verificationMethodChoice.getItems().setAll(Race.VerificationMethod.values());
		verificationMethodChoice.setConverter(new StringConverter<Race.VerificationMethod>() {
			@Override
			public String toString(Race.VerificationMethod method) {
				// Labels come from the localization key races.method plus the enum name, e.g.
				// races.method.CHECKSUM.
				return method == null ? "" : l.g("races.method." + method);
			}

			@Override
			public Race.VerificationMethod fromString(String string) {
				return null;
			}
		});
		// With no method chosen, null differs from both constants, so the checksum and sequence
		// fields are both disabled.
		checksumField.disableProperty().bind(verificationMethodChoice.valueProperty().isNotEqualTo(Race.VerificationMethod.CHECKSUM));
		controlpointSequenceField.disableProperty().bind(verificationMethodChoice.valueProperty().isNotEqualTo(Race.VerificationMethod.CONTROLPOINT_SEQUENCE));

		// Number fields take whole numbers only, the sequence takes numbers separated by commas
		for (TextField field : List.of(checksumField, numberOfCpField, distanceField, altitudeField)) {
			// A change whose resulting text fails the pattern is dropped by returning null. At
			// most nine digits keeps the value below 1,000,000,000, so Integer.parseInt cannot
			// overflow; empty text and a lone "-" are allowed while typing and toInt reads them as
			// 0.
			field.setTextFormatter(new TextFormatter<>(change -> change.getControlNewText().matches("-?\\d{0,9}") ? change : null));
		}
		// The sequence stays text; only digits, commas and spaces get through.
		controlpointSequenceField.setTextFormatter(new TextFormatter<>(change -> change.getControlNewText().matches("[\\d, ]*") ? change : null));

		// Starts with a blank race so race is never null when reloadRacesList compares ids.
		showRace(new Race());
	}

	public void setMainViewController(MainViewController mainViewController) {
		this.mainViewController = mainViewController;
	}

	/**
	 * Reloads the list of races and selects the race shown in the form again
	 */
	public void reloadRacesList() {
		ObservableList<Race> races = FileHandler.LoadRacesList();
		racesTable.setItems(races);

		for (Race r : races) {
			// Ids are compared because the reloaded list holds new objects; a race not in the
			// list, such as an unsaved new one, leaves nothing selected.
			if (r.getId().equals(race.getId())) {
				racesTable.getSelectionModel().select(r);
			}
		}
	}

	/**
	 * Fills the form with the given race
	 *
	 * @param race The race to show
	 */
	private void showRace(Race race) {
		// The fields are not bound to the race, so edits reach it only through handleSaveRace.
		this.race = race;
		nameField.setText(race.getName());
		datePicker.setValue(race.getDate());
		verificationMethodChoice.setValue(race.getVerificationMethod());
		checksumField.setText(String.valueOf(race.getChecksum()));
		// A null sequence is shown as empty text.
		controlpointSequenceField.setText(Objects.toString(race.getControlpointSequence(), ""));
		numberOfCpField.setText(String.valueOf(race.getNumberOfCp()));
		distanceField.setText(String.valueOf(race.getDistance()));
		altitudeField.setText(String.valueOf(race.getAltitude()));
		serverRaceIdField.setText(race.getServerRaceId());
		serverUrlField.setText(race.getServerUrl());
	}

	@FXML
	private void handleNewRace() {
		racesTable.getSelectionModel().clearSelection();
		showRace(new Race());
	}

	/**
	 * Saves the race of the form. A race without a name is refused.
	 */
	@FXML
	private void handleSaveRace() {
		String name = nameField.getText();

		// A name of only spaces is refused as well.
		if (name == null || name.trim().isEmpty()) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(l.g("detail.save.incomplete"));
			alert.setHeaderText(null);
			alert.setContentText(l.g("races.save.enter_name"));
			alert.initOwner(nameField.getScene().getWindow());
			alert.showAndWait();
			return;
		}

		race.setName(name.trim());
		race.setDate(datePicker.getValue());
		race.setVerificationMethod(verificationMethodChoice.getValue());
		race.setChecksum(toInt(checksumField));
		race.setControlpointSequence(controlpointSequenceField.getText());
		race.setNumberOfCp(toInt(numberOfCpField));
		race.setDistance(toInt(distanceField));
		race.setAltitude(toInt(altitudeField));
		// Only a race with a server race id gets a server
		race.setServerRaceId(emptyToNull(serverRaceIdField.getText()));
		// Blank text becomes null and other text is trimmed, as for the race id.
		race.setServerUrl(emptyToNull(serverUrlField.getText()));

		FileHandler.saveRace(race);
		// If this selects a row, the selection listener shows the reloaded copy, so race may now
		// refer to that object.
		reloadRacesList();

		// A read-out is checked against the currently selected race: it gets the edits too
		Race currentlySelectedRace = mainViewController.getCurrentlySelectedRace();
		// Compared by id, since the main view may hold a different object for the same race.
		if (currentlySelectedRace != null && currentlySelectedRace.getId().equals(race.getId())) {
			mainViewController.setCurrentlySelectedRace(race);
		}
	}

	/**
	 * Deletes the race of the form after confirmation
	 */
	@FXML
	private void handleDeleteRace() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle(l.g("detail.delete_confirm"));
		alert.setHeaderText(l.g("races.delete_title"));
		alert.setContentText(l.g("races.delete_text"));
		alert.initOwner(nameField.getScene().getWindow());

		Optional<ButtonType> result = alert.showAndWait();
		// Closing the dialog or pressing cancel leaves the race untouched.
		if (result.isPresent() && result.get() == ButtonType.OK) {
			FileHandler.deleteRace(race);
			// The form is reset to a blank race, so nothing still refers to the deleted one.
			showRace(new Race());
			reloadRacesList();
		}
	}

	/**
	 * Examples: "" and "-" give 0, "-12" gives -12; the field's filter keeps other text from
	 * reaching parseInt.
	 */
	private static int toInt(TextField field) {
		String text = field.getText();
		return text == null || text.isEmpty() || text.equals("-") ? 0 : Integer.parseInt(text);
	}

	/**
	 * "  " gives null and " abc " gives "abc".
	 */
	private static String emptyToNull(String text) {
		return text == null || text.trim().isEmpty() ? null : text.trim();
	}
}
