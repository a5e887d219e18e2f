package ch.cyrirex.fixanalysis.view.runDetailsView;

import ch.cyrirex.fixanalysis.ApplicationConstants;
import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.PDFGenerator;
import ch.cyrirex.fixanalysis.controller.FileManipulation.SendFileHttp;
import ch.cyrirex.fixanalysis.controller.localization.Localization;
import ch.cyrirex.fixanalysis.helper.RunVerificationHelper;
import ch.cyrirex.fixanalysis.model.Controlpoint;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;
import ch.cyrirex.fixanalysis.model.Settings;
import ch.cyrirex.fixanalysis.view.tabs.ResultsTabViewController;

import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the controller class which serves the Runs Details view.
 *
 */
public class RunDetailsViewController {

	private Stage detailsViewStage;

	@FXML
	private TextField inputName;
	@FXML
	private Label descriptionString;
	@FXML
	private Label checksumString;

	@FXML
	TableView<Controlpoint> detailsTable;
	@FXML
	private TableColumn<Controlpoint, Number> nrColumn;
	@FXML
	private TableColumn<Controlpoint, Number> cpColumn;
	@FXML
	private TableColumn<Controlpoint, Number> timeColumn;
	@FXML
	private TableColumn<Controlpoint, Duration> totaltimeColumn;
	@FXML
	private TableColumn<Controlpoint, String> validationValueColumn;

	@FXML
	private ToggleButton buttonFlagAsCorrect;
	@FXML
	private Button buttonSendToServer;
	@FXML
	private Button buttonPrint;
	@FXML
	private Button buttonDelete;
	@FXML
	private Button buttonSaveAndClose;
	@FXML
	private Button buttonClose;

	@FXML
	private ComboBox<Race> raceSelection;
	private ObservableList<Race> races;

	private Race race;
	private Run run;

	private ResultsTabViewController resultsTabViewController;

	// Indicates if the run is a new one
	private boolean dataIsNew = false;

	private Localization l;

	/**
	 * Debug logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(RunDetailsViewController.class);

	@FXML
	private void initialize() {
		// Created in initialize, which the loader calls before setRun, because the cell factories
		// below need it.
		this.l = new Localization();

		// Each dialog loads its own race list. setRun therefore picks the entry by id rather than
		// by instance.
		races = FileHandler.LoadRacesList();
		raceSelection.setItems(races);

		nrColumn.setCellValueFactory(cellData -> cellData.getValue().idProperty());
		nrColumn.setSortable(false);

		cpColumn.setCellValueFactory(cellData -> cellData.getValue().nrProperty());
		cpColumn.setSortable(false);

		// The split time is computed from the previous controlpoint, looked up by the row id
		timeColumn.setCellValueFactory(cellData -> cellData.getValue().idProperty());
		timeColumn.setCellFactory(column -> {
			return new TableCell<Controlpoint, Number>() {
				@Override
				protected void updateItem(Number item, boolean empty) {
					super.updateItem(item, empty);

					// Cells are reused, so an empty row must clear text left over from an earlier
					// item.
					if (item == null || empty) {
						setText(null);
					}
					else {
						if(item.intValue() == 0) {
							setText("0:00:00");
						}
						else {
						// The id is used as the list index, so ids must equal positions, starting
						// at 0. Example: cumulative 330000 ms at id 2 and 190000 ms at id 1 give a
						// split of 140000 ms.
						Controlpoint previousCp = run.getControlpoints().get(item.intValue()-1);
						Controlpoint currentCp = run.getControlpoints().get(item.intValue());
						
						// toMillis() returns a double; each value is truncated to whole
						// milliseconds before subtracting.
						long millis = (long)currentCp.timeProperty().get().toMillis() - (long)previousCp.timeProperty().get().toMillis();
						setText(Run.timeLongToString(millis));
						}
					}
				}
			};
		});
		timeColumn.setSortable(false);

		totaltimeColumn.setCellValueFactory(cellData -> cellData.getValue().timeProperty());
		totaltimeColumn.setCellFactory(column -> {
			return new TableCell<Controlpoint, Duration>() {
				@Override
				protected void updateItem(Duration item, boolean empty) {
					super.updateItem(item, empty);

					if (item == null || empty) {
						setText(null);
					}
					else {
						long millis = (long)item.toMillis();
						setText(Run.timeLongToString(millis));
					}
				}
			};
		});
		totaltimeColumn.setSortable(false);

		validationValueColumn.setCellValueFactory(cellData -> cellData.getValue().validationValueProperty());
		validationValueColumn.setCellFactory(column -> {
			return new TableCell<Controlpoint, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);

					if (item == null || empty) {
						setText(null);
					}
					else {
						// Stored validation codes are turned into localized text.
						setText(Controlpoint.getValidationString(l, item));
					}
				}
			};
		});
		validationValueColumn.setSortable(false);

		// Listener for the name field to cat the Enter Key and act the same as the OK button
		inputName.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				handleCloseAndSaveWindow();
			}
		});

		// Listener for the correct flag button
		buttonFlagAsCorrect.selectedProperty().addListener((observable, oldValue, newValue) -> {
			run.setMarkedAsCorrect(buttonFlagAsCorrect.isSelected());
			updateValidationValueUi(race, run);
		});
	}

	public void setResultsTabViewController(ResultsTabViewController resultsTabViewController) {
		this.resultsTabViewController = resultsTabViewController;
	}

	/**
	 * Sets the run to be displayed on this dialog. First it sets the name, then the total time
	 * and, if synced to the server, the login code into the description box. Next, the validation
	 * state of the run is shown. Then it loads the list of controlpoints of the run, selects
	 * the race and enables the server button only if the run can be sent.
	 *
	 * @param race The race the run belongs to
	 * @param run The run to show
	 */
	public void setRun(Race race, Run run) {
		this.race = race;
		// Must be set before setSelected below, because the toggle listener reads run.
		this.run = run;
		inputName.setText(run.getRunnerName());

		String description = "";
		// Total time is always shown. The login code is appended only when the run is synced.
		description += l.g("detail.totaltime") + run.getTotalTimeAsString();

		if(run.isSyncedToServer()) {
			description += ", ";
			description += l.g("detail.logincode") + run.getLoginCode();
		}
		descriptionString.setText(description);

		updateValidationValueUi(race, run);

		buttonFlagAsCorrect.setSelected(run.isMarkedAsCorrect());

		detailsTable.setItems(run.getControlpoints());

		inputName.setText(run.getRunnerName());

		// The race must be in the loaded list. The search matches by id because the passed
		// instance need not be one of those loaded.
		int i = 0;
		while (i < races.size() && !races.get(i).getId().equals(race.getId())) {
			i++;
		}
		raceSelection.setValue(races.get(i));

		// Sending is enabled only when the race has a server connection, its URL passes the check,
		// and the run is not yet synced.
		if(race.hasServerConnection()){

			if(SendFileHttp.checkIfUrlIsValid(race.getServerUrl())) {

				if(run.isSyncedToServer()) {
					buttonSendToServer.setDisable(true);
				} else {
					buttonSendToServer.setDisable(false);
				}
			} else {
				buttonSendToServer.setDisable(true);
			}
		} else {
			buttonSendToServer.setDisable(true);
		}
	}

	/**
	 * Update the CSS styling of the UI regarding the race validation value
	 * 
	 * @param race The race to draw the run data from
	 * @param run The run to draw the data from
	 */
	private void updateValidationValueUi(Race race, Run run) {
		// Set the style according the correct or wrong flag of the run
		checksumString.getStyleClass().clear();
		if(run.isMarkedAsCorrect()) {
			checksumString.getStyleClass().add("correctRun");
			checksumString.setText(l.g("detail.validation.valid"));
		} else {
			checksumString.getStyleClass().add("wrongRun");
			checksumString.setText(l.g("detail.validation.miss"));
		}

		// Add the checksum to the text only in case the race is verified by checksum
		if(race.getVerificationMethod().equals(Race.VerificationMethod.CHECKSUM)) {
			checksumString.setText(checksumString.getText() + " (" + l.g("detail.checksum") +  run.getChecksum() + ")");
		}
	}
	@FXML
	private void handleSendDataToServer() {
		// The stage is taken from a button's window because this controller is never given it.
		detailsViewStage = (Stage) buttonDelete.getScene().getWindow();

		if(FileHandler.transferRunWeb(race, run)){
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle(l.g("detail.sync.success_title"));
			alert.setHeaderText(l.g("detail.sync.success_message"));
			alert.initModality(Modality.WINDOW_MODAL);
			alert.initOwner(detailsViewStage);
			alert.show();

			// Reloaded from storage so the synced state and login code are current. setRun then
			// disables the send button.
			run = FileHandler.loadRun(race, run.getId());
			setRun(race, run);
		} else {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(l.g("detail.sync.fail_title"));
			alert.setHeaderText(l.g("detail.sync.fail_message"));
			alert.initModality(Modality.WINDOW_MODAL);
			alert.initOwner(detailsViewStage);
			alert.show();
		}
	}

	/**
	 * Handles the printing button press. Creates a PDF of this {@code Run}
	 */
	@FXML
	private void handlePrintRun() {
		PDFGenerator pdfGenerator = new PDFGenerator();
		pdfGenerator.createRunPdf(race, run);
	}

	/**
	 * Handles the deleting button press. After confirmation deletes this {@code Run}
	 * and closes the window.
	 */
	@FXML
	private void handleDeleteRun() {
		detailsViewStage = (Stage) buttonDelete.getScene().getWindow();

		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle(l.g("detail.delete_confirm"));
		alert.setHeaderText(l.g("detail.delete_title"));
		alert.setContentText(l.g("detail.delete_text"));
		alert.initModality(Modality.WINDOW_MODAL);
		alert.initOwner(detailsViewStage);

		Optional<ButtonType> result = alert.showAndWait();
		if (result.get() == ButtonType.OK){
			FileHandler.deleteRun(race, run);
			// Refreshes the Results list so the deleted run disappears from it.
			resultsTabViewController.reloadRacesList();

			detailsViewStage.close();
		} else {
			logger.debug("Delete run: Cancel button pressed");
			// ... wasn't deleted
		}
	}

	/**
	 * Closes the run details window
	 */
	@FXML
	private void handleCloseWindow() {
		detailsViewStage = (Stage) buttonClose.getScene().getWindow();
		detailsViewStage.close();
	}

	/**
	 * Saves the entered name and the correct flag and then closes the run details window.
	 */
	@FXML
	private void handleCloseAndSaveWindow() {
		String name = inputName.getText();

		// Check if valid
		if(name == null || name.equals("")){
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(l.g("detail.save.incomplete"));
			alert.setHeaderText(null);
			alert.setContentText(l.g("detail.save.enter_name"));

			alert.showAndWait();
			return;
		}

		// Otherwise set updated information
		run.setRunnerName(name);
		run.setMarkedAsCorrect(buttonFlagAsCorrect.isSelected());
		
		Race selectedRace = raceSelection.getValue();

		// Save the run in case the run is fully read from the fixAir device
		if(dataIsNew) {
			run.copyDataFromRace(selectedRace);
			
			Settings config = FileHandler.loadSettings();
			run.setReadoutName(config.getUser());
			
			ApplicationConstants applicationConstants = new ApplicationConstants();
			// The hardware version is a fixed string here, not read from the device.
			run.setHwVersion("V03");
			run.setSwVersion(applicationConstants.getApplicationVersion());
			
			FileHandler.saveRun(selectedRace, run);
			
		} else {
			// Just update the data in case the race does not change
			if(selectedRace.getId().equals(race.getId())) {
				FileHandler.saveRun(race, run);
			} else {
				FileHandler.moveRun(race, selectedRace, run);
			}
		}

		detailsViewStage = (Stage) buttonClose.getScene().getWindow();
		// The list is reloaded before closing so the saved run shows up.
		resultsTabViewController.reloadRacesList();
		detailsViewStage.close();
	}

	/**
	 * This method indicates to the user that the run is just read and has not yet been saved.
	 * Therefore it disables some buttons. Apart from that the run is validated against the
	 * selected race and flagged accordingly.
	 */
	public void indicateNewData() {
		// Switches handleCloseAndSaveWindow to the new-run save path.
		dataIsNew = true;
		// These actions need a stored run, so they stay disabled until it is saved.
		buttonSendToServer.setDisable(true);
		buttonPrint.setDisable(true);
		buttonDelete.setDisable(true);

		Race selectedRace = raceSelection.getValue();

		// Validated against the combo box selection, which setRun set to the passed race.
		if(RunVerificationHelper.validateRun(selectedRace, run)) {
			run.setMarkedAsCorrect(true);
			buttonFlagAsCorrect.setSelected(true);
		} else {
			run.setMarkedAsCorrect(false);
			buttonFlagAsCorrect.setSelected(false);
		}

		// Needed because the toggle listener does not fire when the selection is unchanged.
		updateValidationValueUi(race, run);
	}
}
