/*
 * Drives the whole flow: items are dropped on the main window's table, all rows are ticked,
 * Encrypt opens one encrypt window per item, and each window gets a passphrase and is fired.
 * Results are checked through the status label and by decrypting the containers with CryptoEngine.
 * Windows left open by one test are hidden afterwards, so the next window count starts from zero.
 */
package sydebex.bk.cl.KF_Cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

class EncryptpasswordTest {

    /**
     * The status text encryptf shows while the worker runs; statusAfter waits for it to change.
     */
    static final String BUSY = "Encrypting…";

    @TempDir Path dir;
    File file, folder;

    @BeforeEach
    void makeInputs() throws Exception {
        file = Files.write(dir.resolve("a.txt"), "secret text".getBytes()).toFile();
        // docs holds one file at the top, one in sub and the empty directory sub/empty, so the
        // round trip also covers empty folders.
        Files.createDirectories(dir.resolve("docs/sub/empty"));
        folder = dir.resolve("docs").toFile();
        Files.write(dir.resolve("docs/readme.txt"), "hello".getBytes());
        Files.write(dir.resolve("docs/sub/x.dat"), new byte[] {1, 2, 3});
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Hiding a window removes it from Window.getWindows(), so the list is copied before
        // iterating.
        Fx.run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    /** Attaches the items in the main window, ticks them all and presses Encrypt. */
    private List<Parent> openEncryptWindows(File... items) throws Exception {
        Parent main = Fx.load("primary.fxml").getRoot();
        Fx.drop(Fx.node(main, "fdata"), items);
        return Fx.call(() -> {
            TableView<filesdata> table = Fx.node(main, "fdata");
            table.getItems().forEach(r -> r.getSelect().setSelected(true));
            ((Button) Fx.node(main, "encrypt")).fire();
            // The main root was never put on a stage, so the showing windows are just the encrypt
            // windows the button opened.
            return Window.getWindows().stream().map(w -> ((Stage) w).getScene().getRoot()).toList();
        });
    }

    private String encrypt(Parent window, String passphrase, String confirm) throws Exception {
        // Only pf and cpf are filled, the fields encryptf reads while the show box is unticked.
        Fx.run(() -> {
            ((TextField) Fx.node(window, "pf")).setText(passphrase);
            ((TextField) Fx.node(window, "cpf")).setText(confirm);
            ((Button) Fx.node(window, "save")).fire();
        });
        return Fx.statusAfter(window, BUSY);
    }

    private static List<String> tree(Path root) throws Exception {
        try (Stream<Path> paths = Files.walk(root)) {
            // Each path is listed relative to root, with a trailing slash for directories, and
            // sorted, so two trees compare equal only with the same files and folders, empty ones
            // included.
            return paths.map(p -> root.relativize(p) + (Files.isDirectory(p) ? "/" : "")).sorted().toList();
        }
    }

    @Test
    void encryptsFileAndFolderThatDecryptBack() throws Exception {
        List<Parent> windows = openEncryptWindows(file, folder);
        assertEquals(2, windows.size());
        for (Parent w : windows)
            assertTrue(encrypt(w, "Tr0ub4dor&3", "Tr0ub4dor&3").contains("successfully"));

        File back = dir.resolve("back.txt").toFile();
        // decrypt is expected to return false for a single-file container and true for a folder
        // container, as the next call shows.
        assertFalse(CryptoEngine.decrypt(new File(dir.toFile(), "a.txt.kfc"), back, "Tr0ub4dor&3".toCharArray(), null));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(back.toPath()));

        Path restored = dir.resolve("restored");
        assertTrue(CryptoEngine.decrypt(new File(dir.toFile(), "docs.kfc"), restored.toFile(), "Tr0ub4dor&3".toCharArray(), null));
        assertEquals(tree(folder.toPath()), tree(restored));
        assertEquals("hello", Files.readString(restored.resolve("readme.txt")));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(restored.resolve("sub/x.dat")));
    }

    @Test
    void emptyOrMismatchedPassphraseIsRefused() throws Exception {
        Parent w = openEncryptWindows(file).get(0);
        // encryptf returns before starting a worker, so statusAfter returns at once and no
        // container is written.
        assertEquals("Enter the encryption passphrase.", encrypt(w, "", ""));
        assertEquals("The passphrases do not match.", encrypt(w, "one", "two"));
        assertFalse(new File(dir.toFile(), "a.txt.kfc").exists());
    }

    @Test
    void secureDeleteRemovesTheOriginalOnlyAfterSuccess() throws Exception {
        Parent w = openEncryptWindows(folder).get(0);
        Fx.run(() -> ((CheckBox) Fx.node(w, "wipe")).setSelected(true));
        // A directory at the output path makes writing the container fail with an IOException,
        // which gives the "File error" prefix.
        Path blocker = Files.createDirectory(dir.resolve("docs.kfc"));

        assertTrue(encrypt(w, "pw", "pw").startsWith("File error"));
        // Secure delete runs only after encryption completes, so the source survives the failure.
        assertTrue(folder.isDirectory());

        Files.delete(blocker);
        // The same window is reused: the failure handler re-enabled Save, so a second press is
        // possible.
        assertTrue(encrypt(w, "pw", "pw").contains("securely deleted"));
        assertFalse(folder.exists());
        assertTrue(CryptoEngine.isEncryptedFile(blocker.toFile()));
    }
}
