/*
 * Collects a passphrase twice, scores it while it is typed, lets the user move the output folder,
 * then encrypts the chosen file or folder on a worker thread and reports progress and outcome in
 * the status label. State flows one way: setInputFile fixes inputFile and a default outputDir,
 * chooseOutputDir may replace outputDir, and encryptf takes a snapshot of both when pressed. Each
 * passphrase lives in a masked and a plain field, and every reader takes whichever field of a pair
 * is visible.
 */
package sydebex.bk.cl.KF_Cipher;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * Controller for the encrypt window. setInputFile must be called before encryptf, which writes
 * "name.kfc" into outputDir.
 */
public class Encryptpassword implements Initializable {

    @FXML private Label       selectedf;
    @FXML private Button      save;
    /**
     * pf and tf are the masked and plain views of the passphrase, cpf and ctf of its confirmation;
     * exactly one field of each pair is visible at a time.
     */
    @FXML private PasswordField pf;
    @FXML private TextField   tf;
    @FXML private PasswordField cpf;
    @FXML private TextField   ctf;
    @FXML private CheckBox    show;
    @FXML private ProgressBar strength;
    @FXML private Label       strengthlbl;
    /**
     * Goes from indeterminate (-1) at start, through fractions from the engine callback, to 1.0 on
     * success, or back to 0 on failure.
     */
    @FXML private ProgressBar pb;
    @FXML private CheckBox    wipe;
    @FXML private Button      closebtn;
    @FXML private Label     lblstatus;
    @FXML private Label     outputDirLabel;

    /**
     * Null until setInputFile runs; encryptf reads it directly, hence the required call order.
     */
    private File inputFile;
    private File outputDir;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        pf.setVisible(true);
        tf.setVisible(false);
        cpf.setVisible(true);
        ctf.setVisible(false);
        pb.setProgress(0.0);
        strength.setProgress(0.0);
        outputDirLabel.setText("Same folder as source");
    }

    /**
     * Output defaults to the input's folder.
     */
    public void setInputFile(File file) {
        this.inputFile = file;
        // A relative path with no parent part yields null here, and new File(null, name) in
        // encryptf then places the output in the working directory.
        this.outputDir = file.getParentFile();
        selectedf.setText((file.isDirectory() ? "Folder: " : "File: ") + file.getAbsolutePath());
        setStatus("Enter and confirm the encryption passphrase.", Color.web("#e8e8e8"));
    }

    @FXML
    private void chooseOutputDir(ActionEvent event) {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("Choose Output Folder");
        dc.setInitialDirectory(outputDir);
        File chosen = dc.showDialog(closebtn.getScene().getWindow());
        // A cancelled dialog returns null, which leaves the previous folder in place.
        if (chosen != null) {
            outputDir = chosen;
            outputDirLabel.setText(chosen.getAbsolutePath());
        }
    }

    @FXML
    private void encryptf(ActionEvent event) {
        // Reads whichever fields are showing. togglevisiblePassword copies text across on each
        // switch.
        String pwd     = pf.isVisible()  ? pf.getText()  : tf.getText();
        String confirm = cpf.isVisible() ? cpf.getText() : ctf.getText();

        // Emptiness is checked first, so two empty fields report the missing passphrase rather
        // than a match.
        if (pwd.isEmpty()) {
            setStatus("Enter the encryption passphrase.", Color.ORANGE);
            return;
        }
        if (!pwd.equals(confirm)) {
            setStatus("The passphrases do not match.", Color.ORANGE);
            return;
        }

        char[] password = pwd.toCharArray();
        // Control values are copied into locals here on the FX thread, so the worker never touches
        // the controls and a later click on the wipe box cannot change a running job.
        boolean isFolder = inputFile.isDirectory();
        boolean deleteAfter = wipe.isSelected();
        // The name always gains .kfc; with the default folder, input /home/u/docs becomes
        // /home/u/docs.kfc.
        File outputFile = new File(outputDir, inputFile.getName() + ".kfc");

        // Stops a second run from starting; only the failure handler re-enables the button, so
        // after a success it stays disabled.
        save.setDisable(true);
        pb.setProgress(-1.0);
        setStatus("Encrypting…", Color.LIGHTBLUE);

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Called on the worker thread, so the bar update is posted to the FX thread.
                CryptoEngine.ProgressCallback cb = frac ->
                        Platform.runLater(() -> pb.setProgress(frac));
                if (isFolder)
                    CryptoEngine.encryptFolder(inputFile, outputFile, password, cb);
                else
                    CryptoEngine.encrypt(inputFile, outputFile, password, cb);
                // Reached only when encryption succeeded.
                if (deleteAfter) CryptoEngine.secureDelete(inputFile);
                return null;
            }
        };

        // Task handlers run on the FX thread, so controls are updated directly here.
        task.setOnSucceeded(e -> {
            pb.setProgress(1.0);
            String msg = outputFile.getName() + " saved successfully ✓"
                    + (deleteAfter ? " Original securely deleted." : "");
            setStatus(msg, Color.web("#27ae60"));
        });

        task.setOnFailed(e -> {
            pb.setProgress(0.0);
            save.setDisable(false);
            Throwable cause = task.getException();
            // Only the prefix differs between file-system errors and any other exception; the
            // exception's message follows either way.
            if (cause instanceof IOException) {
                setStatus("File error: " + cause.getMessage(), Color.RED);
            } else {
                setStatus("Encryption failed: " + cause.getMessage(), Color.RED);
            }
            cause.printStackTrace();
        });

        // Daemon, so a running encryption does not keep the JVM alive.
        Thread t = new Thread(task, "kfc-encrypt");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    public void togglevisiblePassword(ActionEvent event) {
        // Text is copied into the field about to appear before the swap, so typed characters
        // survive either way and the visible field always holds the current passphrase.
        if (show.isSelected()) {
            tf.setText(pf.getText());
            ctf.setText(cpf.getText());
            tf.setVisible(true);
            ctf.setVisible(true);
            pf.setVisible(false);
            cpf.setVisible(false);
        } else {
            pf.setText(tf.getText());
            cpf.setText(ctf.getText());
            pf.setVisible(true);
            cpf.setVisible(true);
            tf.setVisible(false);
            ctf.setVisible(false);
        }
    }

    @FXML
    private void pbhandele(KeyEvent event) {
        // Only the first passphrase is scored; the confirm fields play no part in the meter.
        String pwd = pf.isVisible() ? pf.getText() : tf.getText();
        PasswordStrengthUtil.applyToUI(pwd, strength, strengthlbl);
    }

    @FXML
    private void closewindow(ActionEvent event) {
        ((Stage) closebtn.getScene().getWindow()).close();
    }

    /**
     * A BackgroundFill with null radii and insets fills the label's whole area with square
     * corners.
     */
    private void setStatus(String msg, Color color) {
        lblstatus.setText(msg);
        lblstatus.setBackground(
                new Background(
                        new BackgroundFill(color, null, null)));
    }
}
