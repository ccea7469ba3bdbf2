/*
 * Shows uploads in one form split into two sections: an In Progress header followed by running
 * uploads, newest first, and a Completed header followed by finished uploads, newest first. The
 * field size counts running uploads, which fixes the layout at index 0 for the In Progress header,
 * 1 to size for running items and size + 1 for the Completed header. addProgressItem places a new
 * upload at the top of the running section. delete(IProgress) moves a finished one under the
 * Completed header and drops the In Progress header when none remain, and Remove history clears
 * the completed section.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.connection.IProgress;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.UploadProgressListener;
import fi.weldania.mopsi.ui.items.MopsiStringItem;
import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Displays upload progress and completed uploads
 */
public class UploadStatusScreen extends MopsiForm implements CommandListener,
        ItemCommandListener, UploadProgressListener {

    private Command backCommand;
    private Command removeCommand;
    private static UploadStatusScreen instance = null;
    private MopsiStringItem stringItemProgress;
    private MopsiStringItem stringItemCompleted;
    /**
     * Number of uploads still in progress, distinct from the form's item count returned by size().
     */
    private int size = 0;

    private UploadStatusScreen() {
        super("Upload Status");
        backCommand = new Command("Back", Command.BACK, 1);
        removeCommand = new Command("Remove history", Command.OK, 1);
        addCommand(removeCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Returns a singleton object
     */
    public synchronized static UploadStatusScreen getInstance() {
        if (instance == null) {
            instance = new UploadStatusScreen();
        }
        return instance;
    }

    private MopsiStringItem getStringItemProgress() {
        if (stringItemProgress == null) {
            stringItemProgress = new MopsiStringItem("", "In Progress", this);
            stringItemProgress.setLayout(MopsiStringItem.LAYOUT_NEWLINE_AFTER | MopsiStringItem.LAYOUT_EXPAND);
        }
        return stringItemProgress;
    }

    private MopsiStringItem getStringItemCompleted() {
        if (stringItemCompleted == null) {
            stringItemCompleted = new MopsiStringItem("", "Completed", this);
            stringItemCompleted.setLayout(MopsiStringItem.LAYOUT_NEWLINE_AFTER | MopsiStringItem.LAYOUT_NEWLINE_BEFORE | MopsiStringItem.LAYOUT_EXPAND);
        }
        return stringItemCompleted;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (c == Alert.DISMISS_COMMAND) {
            Debugger.log("UploadStatusScreen DISMISS_COMMAND");
            ScreenFactory.getInstance().setCurrentScreen(this);
        } else if (c == removeCommand) {
            synchronized (this) {
                // Deletes from the end down to the first completed-section index: size + 1 while
                // uploads run, or 0 when none do, since the In Progress header is then gone; with
                // two running uploads, index 3 and up (the Completed header and its items) is
                // removed.
                int position = 0;
                if (size != 0) {
                    position = size + 1;
                }
                for (int i = this.size() - 1; i >= position; i--) {
                    this.delete(i);
                }
            }
        }
    }

    public void commandAction(Command c, Item item) {
    }

    public void screenActivated() {
        Debugger.log("UploadStatusScreen activated");
    }

    public void screenDeActivated() {
        Debugger.log("UploadStatusScreen deactivated");
    }

    public void addProgressItem(IProgress progressform) {

        Item item = (Item) progressform;

        if (item != null) {
            // The id is the form's item count before insertion, not the running-upload count.
            progressform.setID(this.size());
            progressform.setParent(this);
            // The header is added only when no upload is running, so it is inserted once for each
            // batch of uploads.
            if (size == 0) {
                insert(0, this.getStringItemProgress());
            }
            synchronized (this) {
                // Index 1 puts the new upload directly under the header, above older running
                // uploads.
                insert(1, item);
            }
            size++;
        }
    }

    private int getProgressItem(IProgress progressform) {
        int id = -1;
        // Scans only the running section, indexes 1 to size, matching by identity; -1 means the
        // item is not in that section and nothing is moved.
        for (int i = 1; i <= size; i++) {
            IProgress candidate = (IProgress) this.get(i);
            if (candidate != null) {
                if (progressform == candidate) {
                    id = i;
                    break;
                }
            }
        }
        return id;
    }

    public void delete(IProgress progressform) {
        Item item = (Item) progressform;

        if (item != null) {
            int oldposition = getProgressItem(progressform);
            if (oldposition >= 0) {
                synchronized (this) {
                    // Calls Form.delete(int), not this overload.
                    this.delete(oldposition);
                }
                size--;
                // The form then holds exactly the header plus size running items only when no
                // Completed header exists yet, so the header is added right after them.
                if (this.size() == size + 1) {
                    this.insert(size + 1, this.getStringItemCompleted());
                }
                // The finished item goes directly under the Completed header; for example with [In
                // Progress, B, A] and A finishing, A is removed, size becomes 1, the header goes
                // to index 2 and A to index 3.
                insert(size + 2, item);
                // When the last running upload finishes, the In Progress header at index 0 is
                // removed and, if this form is showing, the previous screen is restored.
                if (size == 0) {
                    this.delete(0);

                    if (ScreenFactory.getInstance().getCurrentScreen() == this) {
                        ScreenFactory.getInstance().switchToPreviousDisplayable();
                    }
                }
            }
        }
    }

    public Displayable getDisplayable() {
        return UploadStatusScreen.getInstance();
    }
}
