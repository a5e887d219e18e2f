/*
 * Starts the JavaFX application. Before building any window it sets the logback root logger level
 * from the saved settings. It then loads the main view layout with a localized resource bundle,
 * gives the stage to the view's controller and shows the window. The process exits once the JavaFX
 * runtime returns from launch.
 */
package ch.cyrirex.fixanalysis;

import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.controller.localization.Localization;
import ch.cyrirex.fixanalysis.model.Settings;
import ch.cyrirex.fixanalysis.view.mainview.MainViewController;
import ch.qos.logback.classic.Level;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApp extends Application
{	
	private MainViewController mainViewController;

	private static final Logger logger = LoggerFactory.getLogger(MainApp.class);
	
	
	
	
	
	public static void main(String[] args) {
		launch(args);
		// launch blocks until the application has exited, so System.exit runs only after that and
		// also ends any non-daemon threads still running, such as a background connection thread.
		System.exit(0);
	}
	
	
	
	
	@Override
	public void start(Stage mainViewStage) throws Exception
	{
		// Logging is configured first so that the chosen level already applies to everything
		// logged while the view loads.
		initLogging();
		
		try
		{
			final FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApp.class.getResource("/ch/cyrirex/fixanalysis/view/mainview/MainView.fxml"));
			loader.setResources(new Localization().getBundle());
			final AnchorPane mainViewRootLayout = loader.load();
			
			// get controller
			mainViewController = loader.getController();
			// The controller exists only after load, so the stage can be handed to it no earlier
			// than this point.
			mainViewController.setMainViewStage(mainViewStage);

			final Scene scene = new Scene(mainViewRootLayout);

				
			// configure stage
			mainViewStage.getIcons().add(new Image("/images/0305-run.png"));
			mainViewStage.initStyle(StageStyle.DECORATED);
			mainViewStage.setTitle("FixAnalysis");
			mainViewStage.centerOnScreen();
			mainViewStage.setScene(scene);

		}
		catch (IOException e)
		{
			logger.error("Unable to load mainapp fxml", e);
		}
		
		// This runs even when loading the layout failed, in which case no scene has been set on
		// the stage.
		mainViewStage.show();
	}
	
	
	
	
	
	/**
	 * enables or disables all logging, depending on the saved settings
	 */
	private static void initLogging()
	{	
		final Settings settings = FileHandler.loadSettings();
		
		if (settings.isLoggingEnabled())
		{
			setLoggingLevel(Level.ALL);
		}
		else
		{
			setLoggingLevel(Level.OFF);
		}
		
	}
	
	
	
	
	
	private static void setLoggingLevel(Level p_level)
	{	
		// Loggers without their own level inherit it from the root, so setting ALL or OFF here
		// switches all application logging on or off at once.
		final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT");
		root.setLevel(p_level);
	}
}
