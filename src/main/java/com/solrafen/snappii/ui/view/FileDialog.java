/*
 * Browses the file system one folder at a time in an AlertDialog and reports the user's choice to
 * registered listeners. showDialog reloads the entry names of currentPath into fileList and then
 * builds a new dialog from them. Tapping a folder or ".." moves currentPath and repeats that
 * cycle, while tapping a file calls every file listener. setSelectDirectoryOption and
 * setFileEndsWith shape the listing, so they must be set before showDialog to take effect. In
 * select-directory mode only folders are listed, and a positive button reports the open folder to
 * the directory listeners.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A simple file browser dialog. Tapping a folder opens it, ".." goes up; tapping a file reports it
 * to the file listeners. With the select-directory option a button reports the open folder.
 */
public class FileDialog {
    /**
     * Pseudo-entry put at the top of the list when the open folder has a parent; getChosenFile
     * maps it back to the parent of currentPath.
     */
    private static final String PARENT_DIR = "..";

    private final Activity activity;
    /**
     * Names shown in the open dialog, filled by loadFileList and indexed by the click handler, so
     * it must stay in step with the dialog's items until the next showDialog.
     */
    private String[] fileList;
    /**
     * The folder being shown; never null, and it changes only when a folder entry is tapped.
     */
    private File currentPath;
    private final List<FileSelectedListener> fileListeners = new ArrayList<FileSelectedListener>();
    private final List<DirectorySelectedListener> directoryListeners = new ArrayList<DirectorySelectedListener>();
    private boolean selectDirectoryOption;
    private String fileEndsWith;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public interface DirectorySelectedListener {
        void directorySelected(File directory);
    }

    public FileDialog(Activity activity, File path) {
        this.activity = activity;
        // Walks up from the given path to the nearest existing directory. For example, a missing
        // /a/b/c.txt falls back to /a/b or higher, and if nothing is found it starts at the file
        // system root.
        File dir = path.getAbsoluteFile();
        while (dir != null && !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        currentPath = dir != null ? dir : new File("/");
    }

    private void createFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentPath.getPath());
        // The button is added only when directory selection is on, and it reports currentPath as
        // it is at the moment of the tap.
        if (selectDirectoryOption) {
            builder.setPositiveButton(Utils.getLocalString("selectDirectory", "Select directory"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    for (DirectorySelectedListener listener : directoryListeners) {
                        listener.directorySelected(currentPath);
                    }
                }
            });
        }
        builder.setItems(fileList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the position among the items; it equals the index into fileList because
                // the dialog was built from that same array.
                String fileChosen = fileList[which];
                File chosenFile = getChosenFile(fileChosen);
                // A folder replaces the dialog: the old one is closed and showDialog lists the new
                // folder in a fresh dialog.
                if (chosenFile.isDirectory()) {
                    currentPath = chosenFile;
                    dialog.cancel();
                    dialog.dismiss();
                    showDialog();
                } else {
                    // Files are reported in the order the listeners were added, and currentPath
                    // does not change here.
                    for (FileSelectedListener listener : fileListeners) {
                        listener.fileSelected(chosenFile);
                    }
                }
            }
        });
        builder.show();
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListeners.add(listener);
    }

    public void addDirectoryListener(DirectorySelectedListener listener) {
        directoryListeners.add(listener);
    }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
    }

    public void setFileEndsWith(String fileEndsWith) {
        // Stored lower-cased so loadFileList can compare it with the lower-cased file name, which
        // makes the suffix match case-insensitive; for example, ".JPG" matches both "photo.jpg"
        // and "Photo.Jpg". null turns the filter off.
        this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : null;
    }

    /**
     * Must load before creating, because createFileDialog builds its items and click handler from
     * fileList.
     */
    public void showDialog() {
        loadFileList(currentPath);
        createFileDialog();
    }

    private void loadFileList(File path) {
        List<String> r = new ArrayList<String>();
        // Added before the sorted names so ".." stays first; at the root there is no parent and so
        // no such entry.
        if (path.getParentFile() != null) {
            r.add(PARENT_DIR);
        }
        String[] names = path.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                File sel = new File(dir, filename);
                // Unreadable entries are hidden in both modes.
                if (!sel.canRead()) {
                    return false;
                }
                // Directory mode lists folders only and ignores the suffix.
                if (selectDirectoryOption) {
                    return sel.isDirectory();
                }
                // Folders always pass, so the user can still navigate into them when a suffix is
                // set.
                boolean endsWith = fileEndsWith == null || filename.toLowerCase().endsWith(fileEndsWith);
                return endsWith || sel.isDirectory();
            }
        });
        // File.list returns null when the path cannot be listed, which leaves just ".." (or an
        // empty list at the root).
        if (names != null) {
            // Case-insensitive, so "b.txt" and "B.txt" sort next to each other instead of all
            // capitals coming first.
            Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
            r.addAll(Arrays.asList(names));
        }
        fileList = r.toArray(new String[r.size()]);
    }

    private File getChosenFile(String fileChosen) {
        if (PARENT_DIR.equals(fileChosen)) {
            return currentPath.getParentFile();
        }
        return new File(currentPath, fileChosen);
    }
}
