/*
 * Loads the version, build timestamp and vendor values once, at construction, from a classpath
 * properties file, and hands them out through getters that return null for any key the file lacks.
 */
package ch.cyrirex.fixanalysis;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationConstants {

	private Properties applicationConstants;
	private static final Logger logger = LoggerFactory.getLogger(ApplicationConstants.class);
	
	
	
	
	public ApplicationConstants(){
		applicationConstants = new Properties();
		try (InputStream resourceAsStream = this.getClass().getResourceAsStream("/applicationConstants.properties")) {
			applicationConstants.load(resourceAsStream);
		} catch (IOException e) {
			// An IOException is only logged, so the object is still built and each getter then
			// returns null for the values that were not loaded.
			logger.error("Error during loading properties", e);
		}	
	}

	
	
	
	
	
	public String getApplicationVersion(){
		return applicationConstants.getProperty("version");
	}
	
	
	
	
	
	public String getBuildTimestamp(){
		return applicationConstants.getProperty("timestamp");
	}
	
	
	
	
	
	public String getVendorName(){
		return applicationConstants.getProperty("vendor");
	}


}
