package ch.cyrirex.fixanalysis.view.tabs;

import ch.cyrirex.fixanalysis.ApplicationConstants;
import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.controller.localization.Localization;
import ch.cyrirex.fixanalysis.helper.ThirdPartyLicensesHelper;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * Controller of the About tab: version, build and the third-party libraries with their licenses.
 */
public class AboutTabViewController {

	@FXML
	private Label versionLabel;
	@FXML
	private Label buildTimeLabel;
	@FXML
	private Label vendorLabel;
	@FXML
	private GridPane librariesGrid;

	@FXML
	private void initialize() {
		Localization l = new Localization();
		ApplicationConstants applicationConstants = new ApplicationConstants();

		versionLabel.setText(applicationConstants.getApplicationVersion());
		buildTimeLabel.setText(applicationConstants.getBuildTimestamp());
		vendorLabel.setText(applicationConstants.getVendorName());

		String[][] libraries = ThirdPartyLicensesHelper.getThirdPartyLibraries();
		for (int i = 0; i < libraries.length; i++) {
			String licensePath = libraries[i][2];
			Hyperlink license = new Hyperlink(l.g("about.license"));
			license.setOnAction(event -> openLicense(licensePath));
			librariesGrid.addRow(i, new Label(libraries[i][0]), new Label(libraries[i][1]), license);
		}
	}

	/**
	 * Extracts the license file into a temporary file and opens it with the desktop's viewer
	 *
	 * @param path Path of the license resource
	 */
	private void openLicense(String path) {
		File file = FileHandler.createTemporaryFile(getClass().getResourceAsStream("/" + path), "license", ".txt");
		if (file != null) {
			FileHandler.openWithDesktop(file);
		}
	}
}
