/*
 * Lets the user walk the file system one directory per dialog and reports the chosen path through
 * a listener. listDirectories builds the rows, which are subdirectory names plus a ".." entry, and
 * showDirectoryDialog shows them. Tapping a row opens a new dialog for the joined or parent path,
 * and OK reports the path shown in the current dialog's title.
 */
package cn.calvenex.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.Arrays;

import cn.calvenex.R;

public class DirectoryPickerDialog {
    private DirectoryListener directoryListener = null;

    /**
     * Called only from the OK button, with the path of the dialog that was open.
     */
    public interface DirectoryListener {
        void onDirectoryChosen(String path);
    }

    public DirectoryPickerDialog(DirectoryListener directoryListener) {
        this.directoryListener = directoryListener;
    }

    private String[] listDirectories(String path) {
        File dirFile = new File(path);
        // A missing path lists the external storage root instead. The caller's path is still used
        // for the title and the root test; showDirectoryDialog opens the rows under the root.
        if (!dirFile.exists()) {
            dirFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                return file.isDirectory();
            }
        };

        // list returns null when the directory cannot be read; the filter keeps only directories.
        String[] files = dirFile.list(filenameFilter);
        if (path.compareTo("/") != 0) // not root directory
        {
            // Shifting the names one slot right leaves files[0] null for the "..". Example:
            // ["b","a"] becomes [null,"b","a"], then ["..","b","a"] before sorting.
            if (files != null && files.length > 0)  {
                String[] newFiles = new String[files.length + 1];
                System.arraycopy(files, 0, newFiles, 1, files.length);
                files = newFiles;
            } else {
                // An empty listing falls to the one-slot array below, which still gets the ".."
                // row.
                files = null;
            }
        }
        // At "/" a filled listing keeps no free slot, so the root gets ".." only when it lists
        // nothing.
        if (files == null || files.length == 0) {
            files = new String[1];
        }
        // only a free first slot takes the parent entry
        if (files[0] == null) {
            files[0] = "..";
        }
        // Sorting may move ".." away from the top; the click handler matches a row by its text,
        // not its index.
        Arrays.sort(files, Collator.getInstance());
        return files;
    }

    public void showDirectoryDialog(final Context context, final String path) {
        final String[] items = listDirectories(path);
        DialogInterface.OnClickListener itemsClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newPath = null;
                // ".." goes to getParent, e.g. "/sdcard/Music" to "/sdcard"; at "/" getParent
                // gives null and no new dialog opens.
                if (items[which].compareTo("..") == 0) { // go to parent directory
                    File curFile = new File(path);
                    newPath = curFile.getParent();
                } else {
                    // "/" already ends in a separator, so "/" + "sdcard" gives "/sdcard" and not
                    // "//sdcard".
                    // The rows of a missing path were listed from the storage root.
                    String dir = new File(path).exists() ? path : Environment.getExternalStorageDirectory().getAbsolutePath();
                    if (dir.compareTo("/") == 0) {
                        newPath = dir + items[which];
                    } else {
                        newPath = dir + "/" + items[which];
                    }
                }
                // A tapped list item dismisses this dialog, so each step shows a fresh dialog, and
                // a null path ends the walk with none open.
                if (newPath != null && newPath.length() > 0) {
                    showDirectoryDialog(context, newPath);
                }
            }
        };

        new AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle(context.getString(R.string.choose_directory) + " " + path)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (directoryListener != null) {
                            directoryListener.onDirectoryChosen(path);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setItems(items, itemsClickListener)
                .show();
    }
}
