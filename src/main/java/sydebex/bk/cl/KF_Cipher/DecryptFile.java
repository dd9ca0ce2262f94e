/*
 * Controller for the decrypt window. The owner hands it the encrypted file, the user may pick
 * another output folder and types a passphrase, and savef runs CryptoEngine.decrypt on a
 * background daemon thread. The engine's progress is posted back to the FX thread and onto the
 * bar, and the task message carries whether a folder or a file was restored. Failures are mapped
 * to status text, with a failed GCM tag reported as a wrong password or tampering.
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

import javax.crypto.AEADBadTagException;

public class DecryptFile implements Initializable {

    @FXML private Label       selectedf;
    @FXML private Button      save;
    @FXML private PasswordField pf;
    @FXML private TextField   tf;
    @FXML private CheckBox    show;
    @FXML private ProgressBar pb;
    @FXML private Button      closebtn;
    @FXML private Label     lblstatus;
    @FXML private Label     outputDirLabel;

    private File inputFile;
    private File outputDir;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        pf.setVisible(true);
        tf.setVisible(false);
        pb.setProgress(0.0);
        selectedf.setText("");
        outputDirLabel.setText("Same folder as source");
    }

    /**
     * Must be called before savef or chooseOutputDir, because both read inputFile and outputDir.
     * The output defaults to the source's folder, and a failed magic check only warns without
     * blocking decryption.
     */
    public void setInputFile(File file) {
        this.inputFile = file;
        this.outputDir = file.getParentFile();
        if (!CryptoEngine.isEncryptedFile(file))
            setStatus("Warning: This file may not be a KF-Cipher encrypted file.", Color.ORANGE);
        else
            setStatus("Enter the decryption passphrase.", Color.web("#e8e8e8"));
    }

    @FXML
    private void chooseOutputDir(ActionEvent event) {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("Choose Output Folder");
        dc.setInitialDirectory(outputDir);
        File chosen = dc.showDialog(closebtn.getScene().getWindow());
        if (chosen != null) {
            outputDir = chosen;
            outputDirLabel.setText(chosen.getAbsolutePath());
        }
    }

    @FXML
    private void savef(ActionEvent event) {
        // Reads whichever of the two fields is visible, because togglevisiblePassword copies the
        // text only at the moment of switching.
        char[] password = pf.isVisible()
                ? pf.getText().toCharArray()
                : tf.getText().toCharArray();

        if (password.length == 0) {
            setStatus("Enter the decryption passphrase.", Color.ORANGE);
            return;
        }

        // determine output filename
        String inName  = inputFile.getName();
        // Strips a .kfc suffix or appends .decrypted, so secret.txt.kfc becomes secret.txt and
        // notes.bin becomes notes.bin.decrypted. For a folder, this name becomes the directory
        // that the entries are unpacked into.
        String outName = inName.endsWith(".kfc")
                ? inName.substring(0, inName.length() - 4)
                : inName + ".decrypted";
        File outputFile = new File(outputDir, outName);

        save.setDisable(true);
        // A value of -1 puts the bar into indeterminate mode until the first callback arrives.
        pb.setProgress(-1.0);
        setStatus("Decrypting…", Color.LIGHTBLUE);

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The engine calls back on the worker thread, so each update is posted to the FX
                // thread with runLater.
                CryptoEngine.ProgressCallback cb = frac ->
                        Platform.runLater(() -> pb.setProgress(frac));
                boolean wasFolder = CryptoEngine.decrypt(inputFile, outputFile, password, cb);
                // The task message carries the folder-or-file result to the success handler, which
                // reads it back with getMessage.
                updateMessage(wasFolder ? "folder" : "file");
                return null;
            }
        };

        task.setOnSucceeded(e -> {
            pb.setProgress(1.0);
            boolean wasFolder = "folder".equals(task.getMessage());
            String msg = wasFolder
                    ? "Folder \"" + outName + "\" restored successfully ✓"
                    : outName + " decrypted successfully ✓";
            setStatus(msg, Color.web("#27ae60"));
        });

        task.setOnFailed(e -> {
            pb.setProgress(0.0);
            save.setDisable(false);
            Throwable cause = task.getException();
            // doFinal throws AEADBadTagException when the tag does not match, and the second check
            // catches it when it arrives wrapped in another exception.
            if (cause instanceof AEADBadTagException
                    || (cause.getCause() instanceof AEADBadTagException)) {
                setStatus("Wrong password or file has been tampered with.", Color.RED);
            } else if (cause instanceof IOException) {
                setStatus("File error: " + cause.getMessage(), Color.RED);
            } else {
                setStatus("Decryption failed: " + cause.getMessage(), Color.RED);
            }
            cause.printStackTrace();
        });

        // A daemon thread does not keep the JVM alive if the windows close before decryption
        // finishes.
        Thread t = new Thread(task, "kfc-decrypt");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    public void togglevisiblePassword(ActionEvent event) {
        if (show.isSelected()) {
            // Copies the text into the field about to be shown, so toggling keeps the passphrase
            // the user typed.
            tf.setText(pf.getText());
            tf.setVisible(true);
            pf.setVisible(false);
        } else {
            pf.setText(tf.getText());
            pf.setVisible(true);
            tf.setVisible(false);
        }
    }

    @FXML
    private void pbhandele(KeyEvent event) {
        String pwd = pf.isVisible() ? pf.getText() : tf.getText();
        // Rates the passphrase on each key event and writes the rating to the progress bar and the
        // file label.
        PasswordStrengthUtil.applyToUI(pwd, pb, selectedf);
    }

    @FXML
    private void closewindow(ActionEvent event) {
        ((Stage) closebtn.getScene().getWindow()).close();
    }

    /**
     * Replaces the status label's background with a solid fill of the given colour.
     */
    private void setStatus(String msg, Color color) {
        lblstatus.setText(msg);
        lblstatus.setBackground(
                new Background(
                        new BackgroundFill(color, null, null)));
    }
}
