package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.ui.ModalDialog;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * List for choosing a directory from the file system.
 */

public class FileBrowserScreen extends javax.microedition.lcdui.List implements MopsiScreen, CommandListener {

    private static final String UP_DIRECTORY = "..";
    private static final String MEGA_ROOT = "/";
    private static final String SEP_STR = "/";
    private static final char SEP = '/';
    String currDirName = MEGA_ROOT;
    private ModalDialog dialog = null;
    private String path;
    private Command okCommand = null;
    private Command backCommand = null;
    private Command exitCommand = null;
    /**
     * Created eagerly when the class loads. getInstance never builds another.
     */
    private static FileBrowserScreen instance = new FileBrowserScreen();

    private FileBrowserScreen() {
        super(MEGA_ROOT, javax.microedition.lcdui.List.IMPLICIT);
        dialog = new ModalDialog();
        this.addCommand(getOkCommand());
        this.addCommand(getBackCommand());
        this.setCommandListener(this);
    }

    public static synchronized FileBrowserScreen getInstance() {
        // Every getInstance call moves browsing back to the roots. The entries themselves are
        // rebuilt when screenActivated calls showCurrDir.
        instance.currDirName = MEGA_ROOT;
        return instance;
    }

    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Confirm", Command.OK, 2);
        }
        return okCommand;
    }

    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 3);
        }
        return exitCommand;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == javax.microedition.lcdui.List.SELECT_COMMAND) {
            // getSelectedIndex() returns -1 when the list has no entries, and then nothing is
            // done.
            if (getSelectedIndex() != -1) {
                final String currFile = getString(getSelectedIndex());
                new Thread() {

                    public void run() {
                        // Only entries ending in '/' and ".." lead anywhere; selecting a plain
                        // file does nothing.
                        if (currFile.endsWith(SEP_STR) || currFile.equals(UP_DIRECTORY)) {
                            traverseDirectory(currFile);
                        }
                    }
                }.start();
            }

        } else if (c == backCommand) {

            // At the roots there is no parent, so Back ends the modal dialog with NO.
            if (currDirName.equals(MEGA_ROOT)) {
                dialog.setBlockFlag(true);
                dialog.setReturnValue(ModalDialog.NO);
                dialog.wakeup();
            } else {

                new Thread() {

                    public void run() {
                        // The search starts at length - 2 to skip the trailing '/'. For
                        // "E:/Images/" (length 10) it finds index 2, giving "E:/". For "E:/" it
                        // finds nothing, so browsing returns to the roots.
                        int i = currDirName.lastIndexOf(SEP, currDirName.length() - 2);
                        if (i != -1) {
                            currDirName = currDirName.substring(0, i + 1);
                        } else {
                            currDirName = MEGA_ROOT;
                        }

                        showCurrDir();
                    }
                }.start();

            }

        } else if (c == okCommand) {
            path = currDirName;
            // Confirm is refused while the roots are listed and shows an alert instead. Otherwise
            // the dialog returns YES with path already set.
            if (path != MEGA_ROOT) {
                dialog.setBlockFlag(true);
                dialog.setReturnValue(ModalDialog.YES);
                dialog.wakeup();
            } else {
                ScreenFactory.getInstance().showAlert("Error", "Please choose other directory, cannot save photo in root directory.", javax.microedition.lcdui.Alert.FOREVER);
            }
        } else if (c == Alert.DISMISS_COMMAND) {
            Debugger.log("FileBrowserScreen DISMISS_COMMAND");
            ScreenFactory.getInstance().setCurrentScreen(this);
        }

    }

    public void screenActivated() {
        showCurrDir();
    }

    public void screenDeActivated() {
    }

    void showCurrDir() {
        // Old entries are removed first so that each call shows only the directory being listed.
        this.deleteAll();
        Enumeration e;
        FileConnection currDir = null;
        try {
            if (MEGA_ROOT.equals(currDirName)) {
                // The roots come from the file system registry rather than from a connection, so
                // at this level there is no ".." entry and nothing to close.
                e = FileSystemRegistry.listRoots();
            } else {
                currDir = (FileConnection) Connector.open("file://localhost/" + currDirName);

                e = currDir.list();
                this.setTitle(currDirName);
                // ".." is always the first entry inside a directory.
                this.append(UP_DIRECTORY, PictureCache.get("dir"));
            }

            while (e.hasMoreElements()) {
                String fileName = (String) e.nextElement();

                // A trailing '/' marks a subdirectory, which gets the "dir" icon; other entries
                // get the "file" icon.
                if (fileName.charAt(fileName.length() - 1) == SEP) {
                    this.append(fileName, PictureCache.get("dir"));
                } else {
                    this.append(fileName, PictureCache.get("file"));
                }
            }
        } catch (IOException ioe) {
            // I/O failures are only logged, so the list may be left empty or partly filled.
            Debugger.log(ioe + ": showCurDir");
        } finally {
            // Closed however the listing ends, a failed one too.
            if (currDir != null) {
                try {
                    currDir.close();
                } catch (IOException ioe) {
                    Debugger.log(ioe + ": showCurDir close");
                }
            }
        }
    }

    /**
     * Moves into the named directory, or one level up for "..", and
     * refreshes the list. At the file system root the names are mount points.
     */

    final void traverseDirectory(String nextDirName) {

        // At the roots the selected name becomes the whole path: selecting "E:/" gives "E:/", and
        // selecting "Images/" inside it then gives "E:/Images/".
        if (currDirName.equals(MEGA_ROOT)) {
            if (nextDirName.equals(UP_DIRECTORY)) {
                return;
            }
            currDirName = nextDirName;
        } else {
            if (nextDirName.equals(UP_DIRECTORY)) {
                int i = currDirName.lastIndexOf(SEP, currDirName.length() - 2);
                if (i != -1) {
                    currDirName = currDirName.substring(0, i + 1);
                } else {
                    currDirName = MEGA_ROOT;
                }
            } else {
                currDirName += nextDirName;
            }
        }

        showCurrDir();
    }

    public int show() {
        // Blocks until one of the wakeup calls in commandAction releases the dialog.
        return dialog.show(this);

    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
