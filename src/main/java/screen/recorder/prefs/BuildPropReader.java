package screen.recorder.prefs;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * A utility class, used to get properties from build.prop.
 *
 */
public class BuildPropReader {
    private static BuildPropReader instance;

    private final Properties properties;

    private BuildPropReader() {
        properties = new Properties();
        // If the file cannot be read, properties stays empty and every lookup returns its
        // default. The stream is closed once loaded.
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            properties.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates one shared instance per process, so build.prop is read at most once.
     */
    public static BuildPropReader getInstance() {
        if (instance == null) {
            synchronized (BuildPropReader.class) {
                if (instance == null) {
                    instance = new BuildPropReader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns defaultValue when the key is absent or build.prop failed to load.
     */
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
