/*
 * Holds one directory entry's display name and absolute path, reachable through public fields or
 * through getters and setters.
 */
package screen.recorder.modules.settings;

public class FileItem {
    public String name;
    public String path;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
