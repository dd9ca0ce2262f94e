/*
 * Drives the main window: files and folders arrive by file dialog, folder dialog or drag-and-drop.
 * Each is stored once, keyed by absolute path, in an observable list that backs the table. Each
 * row's checkbox feeds back into whether the encrypt and remove buttons are enabled. Encrypt opens
 * a modal window per checked row, while decrypt picks a single file through its own dialog; both
 * hand the file to a controller loaded from FXML. The parent folder of the last pick is kept in
 * user preferences and seeds both choosers. A sidebar animates between two widths and hides button
 * text while narrow.
 */
package sydebex.bk.cl.KF_Cipher;

import java.io.File;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

public class PrimaryController {

    /** Preferences key for the last-used directory */
    private static final String PREF_LAST_DIR = "lastDirectory";
    /**
     * Stored per user under the node for this class's package, so the last directory survives
     * restarts.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(PrimaryController.class);

    /* ═══ sidebar buttons ═══════════════════════════════════════════ */
    @FXML private Button attach, encrypt, decrypt, remove;
    @FXML private Button attachh, encrypth, decrypth;
    @FXML private Button attachFolder;
    @FXML private Button exit, mnuabout, help, menuToggleBtn;
    @FXML private CheckBox sellectall;

    /* ═══ table ════════════════════════════════════════════════════ */
    @FXML private TableView<filesdata>  fdata;
    @FXML private TableColumn<filesdata, String> filename;
    @FXML private TableColumn<filesdata, String> filesize;
    @FXML private TableColumn<filesdata, String> filepath;
    @FXML private TableColumn<filesdata, String> select_col;

    @FXML private AnchorPane slider;
    /**
     * Starts true to match the initial wide layout; toggleSidebar flips it right after starting
     * each animation, so it names the width being headed for, not the current width.
     */
    private boolean sidebarExpanded = true;
    /**
     * The last sidebar animation started, kept so that the next toggle can stop it.
     */
    private Timeline sidebarTimeline;

    /**
     * Pixel widths that the sidebar's preferred width animates between.
     */
    private static final double SIDEBAR_EXPANDED  = 176;
    private static final double SIDEBAR_COLLAPSED = 50;

    /* ═══ data ══════════════════════════════════════════════════════ */
    private final ObservableList<filesdata> list   = FXCollections.observableArrayList();
    private final FileChooser               fileChooser = new FileChooser();
    private final DirectoryChooser          dirChooser  = new DirectoryChooser();

    /* ══════════════════════════ init ═══════════════════════════════ */
    @FXML
    public void initialize() {
        // FXML fields are injected before this runs, so the table, drag handlers and choosers can
        // all be set up here.
        initTable();
        setupDragAndDrop();
        restoreLastDirectory();

        // Checking or clearing select-all sets every row's checkbox, and each such change also
        // fires that row's own listener from addToTable, so button states are recomputed per row
        // and once more after the loop.
        sellectall.selectedProperty().addListener((obs, old, val) -> {
            list.forEach(r -> r.getSelect().setSelected(val));
            updateButtonStates();
        });
    }

    /** Wire the TableView to the observable list and column factories */
    private void initTable() {
        // The table shows the list directly, so adding to or removing from list updates the rows
        // with no further calls.
        fdata.setItems(list);
        // PropertyValueFactory finds a fileNameProperty() method or else the getFileName() getter
        // on filesdata by reflection; the other columns resolve sizeDisplay, path and select the
        // same way, so renaming those getters empties the columns.
        filename.setCellValueFactory(new PropertyValueFactory<>("fileName"));
        filesize.setCellValueFactory(new PropertyValueFactory<>("sizeDisplay"));
        filepath.setCellValueFactory(new PropertyValueFactory<>("path"));
        select_col.setCellValueFactory(new PropertyValueFactory<>("select"));
        fdata.setPlaceholder(new Label("Drop files or folders here, or use Attach / Attach Folder"));
    }

    /** Allows users to drag files/folders onto the table */
    private void setupDragAndDrop() {
        fdata.setOnDragOver(event -> {
            // Accepting COPY only when the drag carries files is what lets the drop reach the drop
            // handler; other drags are refused.
            if (event.getDragboard().hasFiles())
                event.acceptTransferModes(TransferMode.COPY);
            event.consume();
        });

        fdata.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasFiles()) {
                // Dropped folders are added as single rows, not expanded into their contents.
                addToTable(db.getFiles());
                event.setDropCompleted(true);
            } else {
                event.setDropCompleted(false);
            }
            event.consume();
        });

        // A green border marks the table while a drag hovers; clearing the inline style on exit
        // restores the stylesheet look.
        fdata.setOnDragEntered(e -> fdata.setStyle("-fx-border-color: #4CAF50; -fx-border-width: 2;"));
        fdata.setOnDragExited(e -> fdata.setStyle(""));
    }

    /* ═══════════════════ directory memory ════════════════════════ */

    private void restoreLastDirectory() {
        // A missing key yields null and leaves both choosers at their default; a stored path that
        // no longer names a directory is ignored.
        String lastDir = prefs.get(PREF_LAST_DIR, null);
        if (lastDir != null) {
            File dir = new File(lastDir);
            if (dir.isDirectory()) {
                fileChooser.setInitialDirectory(dir);
                dirChooser.setInitialDirectory(dir);
            }
        }
    }

    /**
     * Remembers the parent of the picked item, so picking the folder /home/x/docs makes the next
     * dialogs open in /home/x, not inside docs.
     */
    private void saveLastDirectory(File fileOrDir) {
        File parent = fileOrDir.getParentFile();
        if (parent != null && parent.isDirectory()) {
            prefs.put(PREF_LAST_DIR, parent.getAbsolutePath());
            fileChooser.setInitialDirectory(parent);
            dirChooser.setInitialDirectory(parent);
        }
    }

    /* ═══════════════════ attach ═══════════════════════════════════ */

    @FXML
    private void handleattach(ActionEvent event) {
        List<File> chosen = fileChooser.showOpenMultipleDialog(null);
        if (chosen != null && !chosen.isEmpty()) {
            // Only the first chosen file's parent is remembered.
            saveLastDirectory(chosen.get(0));
            addToTable(chosen);
        }
    }

    @FXML
    private void handleAttachFolder(ActionEvent event) {
        File chosen = dirChooser.showDialog(null);
        if (chosen != null) {
            saveLastDirectory(chosen);
            // The folder becomes one row whose size column reads Folder.
            addToTable(List.of(chosen));
        }
    }

    private void addToTable(List<File> items) {
        for (File f : items) {
            // avoid duplicates
            boolean alreadyAdded = list.stream()
                    .anyMatch(fd -> fd.getPath().equals(f.getAbsolutePath()));
            if (!alreadyAdded) {
                // -1 marks a folder; filesdata turns any negative size into the Folder label.
                long size = f.isDirectory() ? -1L : f.length();
                filesdata fd = new filesdata(f.isDirectory() ? "📁 " + f.getName() : f.getName(),
                                             size, f.getAbsolutePath());
                // Each row's checkbox refreshes the buttons whenever it toggles, including toggles
                // made by select-all.
                fd.getSelect().selectedProperty().addListener((obs, o, n) -> updateButtonStates());
                list.add(fd);
            }
        }
        // Runs even when every item was a duplicate, so button states stay in step with the list.
        updateButtonStates();
    }

    /* ═══════════════════ remove ══════════════════════════════════ */

    @FXML
    private void handleremove(ActionEvent event) {
        // Clearing select-all after removal fires its listener only if it was on, which then sets
        // every remaining row to unchecked.
        list.removeIf(fd -> fd.getSelect().isSelected());
        sellectall.setSelected(false);
        updateButtonStates();
    }

    /* ═══════════════════ encrypt ══════════════════════════════════ */

    @FXML
    private void handelencrypt(ActionEvent event) throws Exception {
        // One modal window opens per checked row, each with its own file; show() does not block,
        // so all windows are created before any is used.
        for (filesdata bean : list) {
            if (bean.getSelect().isSelected()) {
                openEncryptWindow(new File(bean.getPath()));
            }
        }
    }

    /**
     * A fresh loader gives each window its own Encryptpassword controller; setInputFile must
     * follow load(), because the controller exists only after the FXML is loaded.
     */
    private void openEncryptWindow(File file) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("Encryptpassword.fxml"));
        AnchorPane root = loader.load();
        Encryptpassword ctrl = loader.getController();
        ctrl.setInputFile(file);
        Stage stage = new Stage();
        stage.setScene(new Scene(root, 520, 330));
        stage.setResizable(false);
        stage.setAlwaysOnTop(true);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(file.isDirectory() ? "Encrypt Folder — " + file.getName()
                                          : "Encrypt — " + file.getName());
        // The icon is read as a resource relative to App's package.
        stage.getIcons().add(new Image(App.class.getResourceAsStream("lock.png")));
        stage.show();
    }

    /* ═══════════════════ decrypt ══════════════════════════════════ */

    @FXML
    public void handeldecrypt(ActionEvent event) {
        // Filters are set just for this dialog and cleared afterward, because the same fileChooser
        // serves the attach dialog, which shows every file type.
        fileChooser.getExtensionFilters().setAll(
            new FileChooser.ExtensionFilter("KF-Cipher Encrypted Files (*.kfc)", "*.kfc"),
            new FileChooser.ExtensionFilter("All Files", "*.*"));
        File file = fileChooser.showOpenDialog(null);
        fileChooser.getExtensionFilters().clear();

        if (file != null) {
            saveLastDirectory(file);
            // Failures loading the decrypt window are printed to standard error, not shown to the
            // user.
            try { openDecryptWindow(file); }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    private void openDecryptWindow(File file) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("DecryptFile.fxml"));
        AnchorPane root = loader.load();
        DecryptFile ctrl = loader.getController();
        ctrl.setInputFile(file);
        Stage stage = new Stage();
        stage.setScene(new Scene(root, 520, 310));
        stage.setAlwaysOnTop(true);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Decrypt — " + file.getName());
        stage.getIcons().add(new Image(App.class.getResourceAsStream("lock.png")));
        stage.setResizable(false);
        stage.show();
    }

    /* ═══════════════════ row selection ════════════════════════════ */

    @FXML
    private void tabelrowselcted(ActionEvent event) {
        // Recomputes button states from the row checkboxes; the event itself is not read.
        updateButtonStates();
    }

    public void tableselectall() { }

    /* ═══════════════════ helpers ══════════════════════════════════ */

    private void updateButtonStates() {
        // Example: three rows with none checked leave encrypt, encrypth and remove disabled while
        // select-all stays enabled; an empty list also forces select-all off.
        boolean hasItems    = !list.isEmpty();
        boolean hasSelected = list.stream().anyMatch(fd -> fd.getSelect().isSelected());

        encrypt.setDisable(!hasSelected);
        encrypth.setDisable(!hasSelected);
        remove.setDisable(!hasSelected);
        sellectall.setDisable(!hasItems);
        if (!hasItems) sellectall.setSelected(false);
    }

    /* ═══════════════════ sidebar ═════════════════════════════════ */

    @FXML
    public void toggleSidebar() {
        // The target comes from the state before the flip: expanded goes to 50, collapsed to 176,
        // over 300 ms.
        double targetWidth = sidebarExpanded ? SIDEBAR_COLLAPSED : SIDEBAR_EXPANDED;
        Timeline timeline = new Timeline(
            new KeyFrame(Duration.millis(300),
                new KeyValue(slider.prefWidthProperty(), targetWidth))
        );
        if (sidebarExpanded) {
            // Collapsing: hide text labels immediately, show icon centered
            setSidebarLabelsVisible(false);
            setSidebarIconCentered(true);
        } else {
            // Expanding: show text labels after slide-out completes
            timeline.setOnFinished(e -> {
                setSidebarLabelsVisible(true);
                setSidebarIconCentered(false);
            });
        }
        // A toggle mid-animation stops the previous timeline, so an expand's finish handler
        // cannot bring labels back onto a bar that is collapsing again.
        if (sidebarTimeline != null) sidebarTimeline.stop();
        sidebarTimeline = timeline;
        timeline.play();
        // Flipping after play means showslider and hideslider compare against the width being
        // headed for.
        sidebarExpanded = !sidebarExpanded;
    }

    /** Show/hide text labels on sidebar buttons, not icons */
    private void setSidebarLabelsVisible(boolean visible) {
        // Buttons absent from the FXML stay null and are skipped.
        Button[] sidebarButtons = { attach, attachFolder, encrypt, decrypt, remove, help, exit };
        for (Button btn : sidebarButtons) {
            if (btn != null) {
                if (visible) {
                    // Restore label, icon, and alignment
                    btn.setText(getSidebarLabel(btn));
                    btn.setAlignment(Pos.CENTER_LEFT);
                    // Each setStyle replaces the whole inline style, so the background color is
                    // repeated in both branches.
                    btn.setStyle("-fx-background-color: #032d4d; -fx-padding: 0 0 0 14;");
                } else {
                    // Hide label, keep icon, center alignment
                    btn.setText("");
                    btn.setAlignment(Pos.CENTER);
                    btn.setStyle("-fx-background-color: #032d4d; -fx-padding: 0;");
                }
            }
        }
    }

    private void setSidebarIconCentered(boolean centered) {
        // This is handled by setSidebarLabelsVisible for style
    }

    /** Helper to provide the correct label for each sidebar button by its reference */
    private String getSidebarLabel(Button btn) {
        // Matches by reference against the injected buttons; any other button gets an empty label.
        if (btn == attach) return "Attach";
        if (btn == attachFolder) return "Attach Folder";
        if (btn == encrypt) return "Encrypt";
        if (btn == decrypt) return "Decrypt";
        if (btn == remove) return "Remove";
        if (btn == help) return "Help";
        if (btn == exit) return "Exit";
        return "";
    }

    @FXML
    public void showslider() {
        // Toggles only when collapsed, so repeated calls change nothing.
        if (!sidebarExpanded) toggleSidebar();
    }

    @FXML
    public void hideslider() {
        if (sidebarExpanded) toggleSidebar();
    }

    /* ═══════════════════ about ════════════════════════════════════ */

    @FXML
    public void helpabout(ActionEvent event) throws Exception {
        // Same modal window setup as for encrypt and decrypt, but with no controller hand-off.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("About.fxml"));
        AnchorPane root = loader.load();
        Stage stage = new Stage();
        stage.setScene(new Scene(root, 300, 370));
        stage.setResizable(false);
        stage.setAlwaysOnTop(true);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("About KF-Cipher");
        stage.getIcons().add(new Image(App.class.getResourceAsStream("lock.png")));
        stage.show();
    }

    /* ═══════════════════ close ════════════════════════════════════ */

    @FXML
    public void handleclose(ActionEvent event) {
        // Ends the JVM with status 0 at once, closing every open window.
        System.exit(0);
    }
}
