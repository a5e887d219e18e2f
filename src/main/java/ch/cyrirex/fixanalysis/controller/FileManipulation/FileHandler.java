package ch.cyrirex.fixanalysis.controller.FileManipulation;

import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;
import ch.cyrirex.fixanalysis.model.Settings;

import java.awt.Desktop;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers over the data directory layout: <data>/Races/<raceId>/ holds one <runId>.fixrun
 * file per run, and <data>/config.ini holds the settings.
 */
public class FileHandler {
    private final static Logger logger = LoggerFactory.getLogger(FileHandler.class);

    /**
     * Load list of races
     *
     * @return ObservableList: List of Races
     */
    public static ObservableList<Race> LoadRacesList() {
        ObservableList<Race> races = FXCollections.observableArrayList();

        String rootDirectory = getDataDirectory();

        ArrayList<String> raceDirectories = getRaceDirectories(rootDirectory + "/Races");
        for (int i = 0; i < raceDirectories.size(); i++) {
            Race race = loadRace(rootDirectory + "/Races/", raceDirectories.get(i));
            // Races whose metadata cannot be loaded are left out of the list.
            if (race != null) {
                races.add(race);
            }
        }

        // return list sorted alphabetically
        Comparator<Race> raceComparator = Comparator.comparing(Race::getName);
        races.sort(raceComparator);

        return races;
    }

    /**
     * Saves edits to a race
     *
     * @param changedRace Race with all the changes applied
     * @return true if successful
     */
    public static boolean saveRace(Race changedRace) {
        return Fixrace.writeRaceXML(getDataDirectory() + "/Races/", changedRace);
    }

    /**
     * Loads the list of ranked Runs for a certain Race by reading its files
     *
     * @param raceId id of the race whose runs are loaded
     * @return ObservableList with all Race's run
     */
    public static ObservableList<Run> loadRuns(String raceId) {
        String directory = getDataDirectory() + "/Races/";

        ObservableList<Run> runs = FXCollections.observableArrayList();

        ArrayList<String> runList = getRunList(directory + raceId);
        Iterator<String> runListIterator = runList.iterator();
        while (runListIterator.hasNext()) {
            String runFileName = runListIterator.next();
            ReadFixrun fixrunReader = new ReadFixrun();
            Run loadedRun = fixrunReader.loadFixrun(directory + raceId + "/", runFileName);
            if (loadedRun != null) {
                runs.add(loadedRun);
            }
        }


        // SortedList is a sorted, read-only view over runs; changing its comparator later re-sorts
        // the same view.
        SortedList<Run> sortedData = new SortedList<>(runs);
        sortedData.setComparator((run1, run2) -> {
            if (run1.getTotaltime() < run2.getTotaltime()) {
                return -1;
            } else if (run1.getTotaltime() == run2.getTotaltime()) {
                return 0;
            } else {
                return 1;
            }
        });

        //Give runs their respective rank
        long old_time = 0;
        int old_rank = 0;
        int add = 0;
        for(Run r : sortedData){
            if (!r.isMarkedAsCorrect()){
                r.setRank("cp. err. ");
                continue;
            }
            add++;
            if(r.getTotaltime() == old_time){
                r.setRank(Integer.toString(old_rank));
            }else{
                old_rank += add;
                add = 0;
                r.setRank(Integer.toString(old_rank));
                old_time = r.getTotaltime();
            }
        }

        //sort checkfailed at the end
        sortedData.setComparator((run1, run2) -> {
            if (!run1.isMarkedAsCorrect() && run2.isMarkedAsCorrect()) {
                return 1;
            } else if (!run2.isMarkedAsCorrect() && run1.isMarkedAsCorrect()){
                return -1;
            }
            if (run1.getTotaltime() < run2.getTotaltime()) {
                return -1;
            } else if (run1.getTotaltime() == run2.getTotaltime()) {
                return 0;
            } else {
                return 1;
            }
        });

        return sortedData;
    }


     /**
      * Reloads and ranks every run of the race from disk, then searches by id; returns null if no
      * run matches.
      */
     public static Run loadRun(Race race, String id) {
         ObservableList<Run> runs = loadRuns(race.getId());
         for(Run run : runs)
         {
             if(run.getId().equals(id))
             {
                 return run;
             }

         }
         return null;
    }

    public static void saveRun(Race race, Run run) {
        String filePath = getDataDirectory() + "/Races/" + race.getId() + "/" + run.getId() +  ".fixrun";
        WriteFixrun.writeFixrun(filePath, race, run);
    }

    public static void moveRun(Race oldRace, Race newRace, Run run) {
        // The run is written to the new race before the old file is removed.
        saveRun(newRace, run);
        deleteRun(oldRace, run);
    }

    public static boolean transferRunWeb(Race race, Run run) {
        String path = getDataDirectory() + "/Races/" + race.getId() +  "/" + run.getId() +  ".fixrun";
        try {
            return SendFileHttp.sendFileHttp(race, run, path);
        }catch(IOException e)
        {
            logger.error("Error during run transfer", e);
            return false;
        }
    }

    public static boolean deleteRun(Race race, Run run) {
            String path = getDataDirectory() + "/Races/" + race.getId() +  "/" + run.getId() +  ".fixrun";
            File file = new File(path);
            // Returns false if the file did not exist or could not be deleted.
            return file.delete();
    }

    public static void deleteRace(Race race) {
        String path = getDataDirectory() + "/Races/" + race.getId();
        File file = new File(path);
        try {
            // Removes the race folder together with all its run files; a failure is only logged.
            FileUtils.deleteDirectory(file);
        }catch(IOException e)
        {
            logger.error("Error during deleting race", e);
        }
    }

    public static Settings loadSettings()
    {
        String path = getDataDirectory() + "/config.ini";
        return SettingsLoader.loadSettings(path);
    }

    public static void saveSettings(Settings settings)
    {
        String path = getDataDirectory() + "/config.ini";
        SettingsLoader.writeSettings(path, settings);
    }

    public static File createTemporaryFile(InputStream inputStream, String filename, String suffix)
    {
        try{
            // filename is used as the temp file prefix, which File.createTempFile requires to be
            // at least three characters long. The file is removed on normal JVM exit. inputStream
            // is read to its end but not closed here. Returns null on an I/O error.
            File tempFile = File.createTempFile(filename, suffix);
            tempFile.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                IOUtils.copy(inputStream, out);
            }
            return tempFile;
        }catch(IOException e)
        {
            logger.error("Error during temporary file creation", e);
            return null;
        }
    }

    /**
     * Opens the file with the desktop's viewer. This is done on a thread of its own,
     * since the desktop's call can block the JavaFX application thread.
     *
     * @param file the file to open
     */
    public static void openWithDesktop(File file) {
        Thread opener = new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    Desktop.getDesktop().open(file);
                } else {
                    logger.warn("No viewer for {}", file);
                }
            } catch (IOException e) {
                logger.error("Error opening " + file, e);
            }
        });
        // A daemon thread so a viewer call that blocks does not keep the application from exiting.
        opener.setDaemon(true);
        opener.start();
    }

    public static String getRandomAlphanumericString(int size) {
        StringBuilder buffer = new StringBuilder();
        String characters = "abcdefghijklmnopqrstuvwxyz1234567890";

        int charactersLength = characters.length();

        for (int i = 0; i < size; i++) {
            // Math.random() is below 1, so the index always stays below the 36 characters.
            double index = Math.random() * charactersLength;
            buffer.append(characters.charAt((int) index));
        }
        return buffer.toString();
    }

    /**
     * getDataDirectory() detects operating system and returns the path to the data directory as a String
     *
     * @return String with path to the data directory
     */
    public static String getDataDirectory() {
        // Matches on upper-cased substrings of the OS name, e.g. "Windows 11" contains WIN and
        // "Linux" contains NUX. Any other OS falls back to the working directory.
        String OS = System.getProperty("os.name").toUpperCase();
        String base_directory;
        String fixanalysis_directory;
        if (OS.contains("WIN")) {
            base_directory = System.getenv("APPDATA") + "\\Cyrirex";
            fixanalysis_directory = base_directory + "\\FixAnalysis";
        } else if (OS.contains("MAC")) {
            base_directory = System.getProperty("user.home") + "/Library/Application Support/Cyrirex";
            fixanalysis_directory = base_directory + "/FixAnalysis";
        } else if (OS.contains("NUX")) {
            base_directory = System.getProperty("user.home") + "/.Cyrirex";
            fixanalysis_directory = base_directory + "/FixAnalysis";
        } else {
            base_directory = System.getProperty("user.dir") + "/Cyrirex";
            fixanalysis_directory = base_directory + "/FixAnalysis";
        }

        // Create directory structure if it doesn't exist
        checkOrCreateDirectoryStructure(base_directory);

        return fixanalysis_directory;
    }

    /**
     * getRaceDirectories reads the names of all subfolders in the directory. This then allows detecting all races.
     *
     * @param directory path to search for subfolders
     * @return ArrayList of String with names of the subfolders
     */
    private static ArrayList<String> getRaceDirectories(String directory) {
        File f = new File(directory);
        // list() returns null on an I/O error, in which case an empty list is returned.
        if (f.isDirectory() && f.list() != null) {

            FileFilter directoryFilter = File::isDirectory;

            String[] files = Arrays.asList((f.listFiles(directoryFilter)))
                    .stream()
                    .map(x -> x.getName())
                    .toArray(String[]::new);

            return new ArrayList<>(Arrays.asList(files));
        }
        return new ArrayList<>();
    }


    /**
     * checks if the directory structure exists and if not, it will be created
     *
     * @param base_directory String with path to the data directory
     * @return Boolean true if successfull
     */
    private static Boolean checkOrCreateDirectoryStructure(String base_directory) {
        // Created from the outer folder inwards, because mkdir only creates the last level of a
        // path.
        checkOrCreateDirectory(base_directory);
        checkOrCreateDirectory(base_directory + "/FixAnalysis");
        return checkOrCreateDirectory(base_directory + "/FixAnalysis/Races");
    }


    /**
     * checks if the given directory exists and, if not, will create it
     *
     * @param directory String with path to the directory
     * @return Boolean true if successfull
     */
    static Boolean checkOrCreateDirectory(String directory) {
        // Returns true if the directory exists or was just created. Returns false if the path is
        // an existing file or mkdir fails, for example because the parent is missing.
        File stats = new File(directory);

        if (stats.exists()) {
            if (stats.isDirectory()) {
                return true;
            } else {
                return false;
            }
        } else {
            if (stats.mkdir()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * loadRace() will read and import race information from the races directory
     *
     * @param directory path to the races directory
     * @param raceId id of the race to load
     * @return Race object, or null if its data could not be loaded
     */
    private static Race loadRace(String directory, String raceId) {
        Race race = new Race(raceId);
        if (Fixrace.loadRaceMetaData(directory + raceId, race)) {
            return race;
        } else {
            return null;
        }
    }

    /**
     * Lists all Fixrun files in the directory
     *
     * @param directory the directory in which .fixrun files are searched
     * @return ArrayList of Strings with the Filenames of all .fixrun files in the directory
     */
    private static ArrayList<String> getRunList(String directory) {
        File f = new File(directory);

        if (f.isDirectory() && f.list() != null) {
            // The suffix match ignores case, so "A.FIXRUN" is included; only file names are
            // returned, not paths.
            return new ArrayList<>(Arrays.asList(f.list((dir, name) -> name.toLowerCase().endsWith(".fixrun"))));
        }
        return new ArrayList<>();
    }



}
