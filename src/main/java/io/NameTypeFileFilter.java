package io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and the files with one of the given endings, compared without regard to case.
 */
public class NameTypeFileFilter extends FileFilter {
    private final List<String> fileTypes = new ArrayList<>();
    private final String description;

    public NameTypeFileFilter(String[] exts, String description) {
        for (String ext : exts) {
            // Endings are kept in lower case so that accept can ignore case.
            fileTypes.add(ext.toLowerCase());
        }
        this.description = description;
    }

    public NameTypeFileFilter(String ext, String description) {
        this(new String[] { ext }, description);
    }

    /**
     * The endings, in lower case with their dot.
     */
    public List<String> getFileTypes() {
        return fileTypes;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName().toLowerCase();
        for (String ext : fileTypes) {
            // This is a plain suffix test, so an ending given without its dot matches more names.
            if (name.endsWith(ext)) {
                return true;
            }
        }
        // Folders are always shown so the chooser can move between them.
        return file.isDirectory();
    }

    @Override
    public String getDescription() {
        // Endings ".ts" and ".m2ts" give "name (*.ts, *.m2ts)".
        return description + " (*" + String.join(", *", fileTypes) + ")";
    }
}
