package ch.cyrirex.fixanalysis.view.mainview;

import ch.cyrirex.fixanalysis.controller.ANT.AntConnectionSingleChannel;
import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.controller.localization.Localization;
import ch.cyrirex.fixanalysis.events.AntStickConnectedEvent;
import ch.cyrirex.fixanalysis.events.NewRunEvent;
import ch.cyrirex.fixanalysis.events.StatusStringEvent;
import ch.cyrirex.fixanalysis.helper.EventBusProvider;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;
import ch.cyrirex.fixanalysis.model.Settings;
import ch.cyrirex.fixanalysis.view.runDetailsView.RunDetailsViewController;
import ch.cyrirex.fixanalysis.view.tabs.AboutTabViewController;
import ch.cyrirex.fixanalysis.view.tabs.RacesTabViewController;
import ch.cyrirex.fixanalysis.view.tabs.ResultsTabViewController;
import ch.cyrirex.fixanalysis.view.tabs.SettingsTabViewController;

import java.io.IOException;
import java.net.URL;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.dizitart.jbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller class for MainView FXML file.
 * Handles the display and control of the application.
 *
 */
public class MainViewController {

	private Stage mainViewStage;

	private AnchorPane resultsTabPane;
	private ResultsTabViewController resultsTabViewController;
	private AnchorPane racesTabPane;
	private RacesTabViewController racesTabViewController;
	private AnchorPane settingsTabPane;
	private SettingsTabViewController settingsTabViewController;
	private AnchorPane aboutTabPane;
	private AboutTabViewController aboutTabViewController;

	private Race currentlySelectedRace;

	private Thread communicationThread;

	@FXML
	private Label fixairStatusLabel;

	@FXML
	private Label statusLabel;

	@FXML
	private BorderPane mainViewBorderPane;

	@FXML
	private Button changeToResultsButton;

	@FXML
	private Button changeToRacesButton;

	@FXML
	private Button changeToSettingsButton;

	@FXML
	private Button changeToAboutButton;

	private Localization l;

	/**
	 * Debug logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(MainViewController.class);

	/**
	 * The constructor is called before the initialize() method.
	 */
	public MainViewController() {
		// Registering in the constructor means the @Subscribe handlers below can receive events
		// from the communication thread as soon as this controller exists.
		EventBusProvider.getInstance().register(this);
		// Created here because every tab loader and the run details dialog take their resource
		// bundle from it.
		this.l = new Localization();				
		logger.info("Application started");
	}

	/**
	 * Gets the {@code mainViewStage} and initializes everything which needs that parameter.
	 * First the configuration is loaded,then the {@code AntConnectionSingleChannel} class is
	 * instantiated as a worker thread which initializes the USB dongle and listens for inputs.
	 * Finally the {@code Results} tab is shown.
	 *
	 * @param mainViewStage Stage where the main view is shown
	 */
	public void setMainViewStage(Stage mainViewStage) {
		this.mainViewStage = mainViewStage;

		Settings settings = FileHandler.loadSettings();

		// The thread is created only after the settings are loaded, because the ANT channel comes
		// from them.
		communicationThread	= new Thread(new AntConnectionSingleChannel(settings.getAntChannel()));
		// As a daemon thread, it does not keep the JVM alive once the main window is closed.
		communicationThread.setDaemon(true);
		communicationThread.start();

		// Show the Results tab on program start
		showResultsTab();

		// Marks the Results button as active to match the tab just shown.
		changeToResultsButton.setId("tabResultsActive");
	}

	/**
	 * On each click on Results tab-button this method is called which shows the Results tab
	 */
	@FXML
	private void handleChangeToResultsTab() {
		showResultsTab();

		// Change tab button background
		changeToResultsButton.setId("tabResultsActive");
		changeToRacesButton.setId("tabRaces");
		changeToSettingsButton.setId("tabSettings");
		changeToAboutButton.setId("tabAbout");
	}

	/**
	 * On each click on Races tab-button this method is called which shows the Races tab
	 */
	@FXML
	private void handleChangeToRacesTab() {
		showRacesTab();

		// Change tab button background
		changeToResultsButton.setId("tabResults");
		changeToRacesButton.setId("tabRacesActive");
		changeToSettingsButton.setId("tabSettings");
		changeToAboutButton.setId("tabAbout");
	}

	/**
	 * On each click on Settings tab button, this method is called which shows the Settings tab
	 */
	@FXML
	private void handleChangeToSettingsTab() {
		showSettingsTab();

		// Change tab button background
		changeToResultsButton.setId("tabResults");
		changeToRacesButton.setId("tabRaces");
		changeToSettingsButton.setId("tabSettingsActive");
		changeToAboutButton.setId("tabAbout");
	}

	/**
	 * On each click on About tab button, this method is called which shows the About tab
	 */
	@FXML
	private void handleChangeToAboutTab() {
		showAboutTab();

		// Change tab button background
		changeToResultsButton.setId("tabResults");
		changeToRacesButton.setId("tabRaces");
		changeToSettingsButton.setId("tabSettings");
		changeToAboutButton.setId("tabAboutActive");
	}

	/**
	 * This function handles the results tab.
	 * On first use the view is loaded with a {@code ResultsTabViewController} instance.
	 * Finally the races list is reloaded via the {@code ResultsTabViewController}.
	 */
	private void showResultsTab() {
		// Load Results list
		if(resultsTabPane == null) {
			try {
				FXMLLoader loader = new FXMLLoader();
				loader.setLocation(MainViewController.class.getResource("/ch/cyrirex/fixanalysis/view/tabs/ResultsTabView.fxml"));
				loader.setResources(l.getBundle());

				// The controller is created and handed to the loader before load(). The FXML must
				// therefore not declare its own controller, or FXMLLoader rejects it.
				resultsTabViewController = new ResultsTabViewController();
				resultsTabViewController.setMainViewController(this);
				loader.setController(resultsTabViewController);
				resultsTabPane = loader.load();
			} catch (IOException e) {
				logger.error("Error showing Results tab", e);
			}
		}
		// If loading failed, the pane is still null and the centre is emptied. The next call then
		// tries the load again.
		mainViewBorderPane.setCenter(resultsTabPane);

		// Load races to have the selection combo box populated
		resultsTabViewController.reloadRacesList();
	}

	/**
	 * This function handles the races tab.
	 * On first use the view is loaded and its controller is taken from the loader.
	 * Finally the races list is reloaded via the {@code RacesTabViewController}.
	 */
	private void showRacesTab() {
		// Load Races list
		if(racesTabPane == null) {
			try {
				FXMLLoader loader = new FXMLLoader();
				loader.setLocation(MainViewController.class.getResource("/ch/cyrirex/fixanalysis/view/tabs/RacesTabView.fxml"));
				loader.setResources(l.getBundle());

				racesTabPane = loader.load();
				// This FXML declares its own controller, so it is only available after load(). The
				// main view reference is set after FXML initialization has already run.
				racesTabViewController = loader.getController();
				racesTabViewController.setMainViewController(this);
			} catch (IOException e) {
				logger.error("Error showing Races tab", e);
			}
		}
		mainViewBorderPane.setCenter(racesTabPane);
		// The list is reloaded every time the tab is shown, so changes made elsewhere appear here.
		racesTabViewController.reloadRacesList();
	}

	/**
	 * This function handles the settings tab.
	 * On first use the view is loaded, then the content is reloaded via the
	 * {@code SettingsTabViewController}.
	 */
	private void showSettingsTab() {
		if(settingsTabPane == null) {
			try {
				FXMLLoader loader = new FXMLLoader();
				loader.setLocation(MainViewController.class.getResource("/ch/cyrirex/fixanalysis/view/tabs/SettingsTabView.fxml"));
				loader.setResources(l.getBundle());

				settingsTabPane = loader.load();
				settingsTabViewController = loader.getController();
			} catch (IOException e) {
				logger.error("Error showing Settings tab", e);
			}
		}
		mainViewBorderPane.setCenter(settingsTabPane);
		// Like the other tabs, Settings is loaded once and reused, but its content is refreshed on
		// every visit.
		settingsTabViewController.reloadContent();
	}

	/**
	 * This function handles the about tab.
	 * On first use the view is loaded with an {@code AboutTabViewController} instance.
	 */
	private void showAboutTab() {
		if(aboutTabPane == null) {
			try {
				FXMLLoader loader = new FXMLLoader();
				loader.setLocation(MainViewController.class.getResource("/ch/cyrirex/fixanalysis/view/tabs/AboutTabView.fxml"));
				loader.setResources(l.getBundle());

				// The About tab is loaded once and never refreshed.
				aboutTabViewController = new AboutTabViewController();
				loader.setController(aboutTabViewController);
				aboutTabPane = loader.load();
			} catch (IOException e) {
				logger.error("Error showing About tab", e);
			}
		}
		mainViewBorderPane.setCenter(aboutTabPane);
	}

	/**
	 * Gets the {@code NewRunEvent} from the communication thread and shows the {@code Run details view}
	 *
	 * @param newRunEvent Event contains the {@code Run} to show
	 */
	@Subscribe
	public void getNewRunEvent(final NewRunEvent newRunEvent) {
		// Bus handlers run on the posting thread. Creating the dialog Stage must happen on the
		// JavaFX Application Thread, so the work is posted there.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				// true marks the run as just read from the device, so the dialog uses the
				// unsaved-run path.
				showRunDetails(newRunEvent.getRun(), true);
			}
		});
	}

	/**
	 * Gets the {@code StatusStringEvent} from the communication thread
	 * shows the events String
	 *
	 * @param statusStringEvent Event contains a String to show
	 */
	@Subscribe
	public void getNewStatusStringEvent(final StatusStringEvent statusStringEvent) {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				// Label updates must also run on the FX thread.
				statusLabel.setText(statusStringEvent.getStatusString());
			}
		});
	}

	/**
	 * At first the {@code Run} dialog is loaded, the data is given to the controller and
	 * the dialog is shown.
	 *
	 * @param run Run to show
	 * @param newData True if the run is a new, just read run, false if it is an existing one
	 */
	public void showRunDetails(Run run, boolean newData){
		try {
			// Contains the view
			AnchorPane runDetailsViewRootLayout;

			// Load the fxml file
			URL runDetailsViewFxmlLocation = this.getClass().getResource("/ch/cyrirex/fixanalysis/view/runDetailsView/RunDetailsView.fxml");
			FXMLLoader loader = new FXMLLoader(runDetailsViewFxmlLocation);
			loader.setResources(l.getBundle());
			runDetailsViewRootLayout = loader.load();

			// Give the data to the controller
			RunDetailsViewController runDetailsViewController = loader.getController();
			// The race comes from whatever was last stored through setCurrentlySelectedRace, not
			// from the run itself.
			runDetailsViewController.setRun(getCurrentlySelectedRace(), run);
			// The dialog reloads this tab's list after saving or deleting, so it needs the Results
			// controller.
			runDetailsViewController.setResultsTabViewController(resultsTabViewController);

			// If it is a new run from the device, indicate to the user
			if(newData){
				// Must come after setRun, because indicateNewData reads the run and the race
				// chosen by setRun.
				runDetailsViewController.indicateNewData();
			}

			// Create the dialog Stage.
			Scene scene = new Scene(runDetailsViewRootLayout);
			Stage runDetailsViewStage = new Stage();
			runDetailsViewStage.initStyle(StageStyle.UTILITY);
			runDetailsViewStage.setTitle("FixAnalysis");
			runDetailsViewStage.setResizable(false);
			runDetailsViewStage.centerOnScreen();
			// JavaFX allows owner and modality to be set only before the stage is first shown.
			// WINDOW_MODAL blocks input to the main window only.
			runDetailsViewStage.initOwner(mainViewStage);
			runDetailsViewStage.initModality(Modality.WINDOW_MODAL);
			runDetailsViewStage.setScene(scene);

			// show() returns at once, so each further NewRunEvent opens its own dialog.
			runDetailsViewStage.show();
		} catch (IOException e) {
			logger.error("Error showing Run details", e);
		}
	}

	/**
	 * Listener event for the status of the FixAir device. The connection status
	 * is shown at the Status bar (bottom of the main view).
	 *
	 * @param event Event containing the connection status
	 */
	@Subscribe
	public void onStickConnected(AntStickConnectedEvent event) {
		// The flag is read on the posting thread and captured for the runnable.
		final boolean status = event.isConnected();
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if(status) {
					fixairStatusLabel.setText(l.g("main.connected"));
				} else {
					fixairStatusLabel.setText(l.g("main.notconnected"));
				}
			}
		});
	}

	/**
	 * Sets the currently selected race to ensure the race details page is loade correctly
	 * 
	 * @param race The actual selected race
	 */
	public void setCurrentlySelectedRace(Race race) {
		// Stays null until the first call.
		this.currentlySelectedRace = race;
	}
	
	/**
	 * Gets the currently selected race to ensure the race details page is loade correctly
	 */
	public Race getCurrentlySelectedRace() {
		return this.currentlySelectedRace;
	}

}
