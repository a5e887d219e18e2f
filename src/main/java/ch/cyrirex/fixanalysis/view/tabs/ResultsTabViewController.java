package ch.cyrirex.fixanalysis.view.tabs;

import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.PDFGenerator;
import ch.cyrirex.fixanalysis.controller.localization.Localization;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.RaceHandler;
import ch.cyrirex.fixanalysis.model.Run;
import ch.cyrirex.fixanalysis.view.mainview.MainViewController;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

/**
 * Controller of the Results tab: shows the ranked runs of the chosen race.
 */
public class ResultsTabViewController {

	@FXML
	private ComboBox<Race> raceSelection;
	@FXML
	private Button buttonPrintResults;
	@FXML
	private Label raceMetaData;

	@FXML
	private TableView<Run> resultsTable;
	@FXML
	private TableColumn<Run, String> rankColumn;
	@FXML
	private TableColumn<Run, String> nameColumn;
	@FXML
	private TableColumn<Run, String> totaltimeColumn;

	private MainViewController mainViewController;

	private Localization l;

	@FXML
	private void initialize() {
		this.l = new Localization();

		rankColumn.setCellValueFactory(cellData -> cellData.getValue().rankProperty());
		nameColumn.setCellValueFactory(cellData -> cellData.getValue().runnerNameProperty());
		totaltimeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getTotalTimeAsString()));

		// A double-click on a run opens its details
		resultsTable.setRowFactory(table -> {
			TableRow<Run> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				if (event.getClickCount() == 2 && !row.isEmpty()) {
					mainViewController.showRunDetails(row.getItem(), false);
				}
			});
			return row;
		});

		raceSelection.valueProperty().addListener((observable, oldRace, newRace) -> showRace(newRace));
		buttonPrintResults.disableProperty().bind(raceSelection.valueProperty().isNull());
	}

	public void setMainViewController(MainViewController mainViewController) {
		this.mainViewController = mainViewController;
	}

	/**
	 * Reloads the races, keeps the chosen race or else chooses the first one, and reloads its runs.
	 */
	public void reloadRacesList() {
		Race chosenRace = raceSelection.getValue();
		ObservableList<Race> races = FileHandler.LoadRacesList();

		Race race = races.isEmpty() ? null : races.get(0);
		for (Race r : races) {
			if (chosenRace != null && r.getId().equals(chosenRace.getId())) {
				race = r;
			}
		}

		raceSelection.setItems(races);
		raceSelection.setValue(race);
	}

	/**
	 * Shows the given race with its ranked runs and hands it on as the currently selected race
	 *
	 * @param race The race to show, or null
	 */
	private void showRace(Race race) {
		mainViewController.setCurrentlySelectedRace(race);

		if (race == null) {
			raceMetaData.setText("");
			resultsTable.setItems(FXCollections.observableArrayList());
			return;
		}
		raceMetaData.setText(RaceHandler.getMetaDataString(l, race));
		resultsTable.setItems(FileHandler.loadRuns(race.getId()));
	}

	/**
	 * Handles the print button: creates a PDF with the results of the chosen race
	 */
	@FXML
	private void handlePrintResults() {
		new PDFGenerator().createResultsPdf(raceSelection.getValue());
	}
}
