package ch.cyrirex.fixanalysis.controller.FileManipulation;

import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a run's fixrun file to the server of its race
 */
public class SendFileHttp {
    private static final Logger logger = LoggerFactory.getLogger(SendFileHttp.class);

    private static final UrlValidator urlValidator = new UrlValidator(new String[]{"http", "https"}, UrlValidator.ALLOW_LOCAL_URLS);

    /**
     * @param url the server URL of a race
     * @return true if it is an http or https URL
     */
    public static boolean checkIfUrlIsValid(String url) {
        return urlValidator.isValid(url);
    }

    /**
     * Posts the fixrun file to the race's server. The server answers the run's login code,
     * which is stored in the run and its file.
     *
     * @param race race with the server URL and the server race id
     * @param run run that is sent
     * @param path path of the run's fixrun file
     * @return true if the server accepted the run
     * @throws IOException if the server can't be reached
     */
    public static boolean sendFileHttp(Race race, Run run, String path) throws IOException {
        HttpPost post;
        try {
            post = new HttpPost(new URIBuilder(race.getServerUrl()).addParameter("race_id", race.getServerRaceId()).build());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        post.setEntity(new FileEntity(new File(path), ContentType.APPLICATION_XML));

        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            String body = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                logger.error("Server refused run {}: {} {}", run.getId(), response.getStatusLine(), body);
                return false;
            }
            run.setLoginCode(body.trim());
            logger.info("Run {} sent to server, login code {}", run.getId(), run.getLoginCode());
            return WriteFixrun.writeFixrun(path, race, run);
        }
    }
}
