/*
 * Tests the main window's table and controls after loading primary.fxml: dropping files adds rows,
 * ticking rows enables the actions, remove and select-all act on the rows, the sidebar toggles its
 * width, and filesdata formats sizes. Each test starts from a freshly loaded window and new
 * temporary files.
 */
package sydebex.bk.cl.KF_Cipher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;

class PrimaryControllerTest {

    @TempDir Path dir;
    Parent root;
    TableView<filesdata> table;
    File file, folder;

    @BeforeEach
    void openMainWindow() throws Exception {
        // Fixes the decimal separator, so sizes format as "1.5 KB" rather than with a locale's
        // comma.
        Locale.setDefault(Locale.US);
        // 1536 bytes gives 1536 / 1024 = 1.5 KB in the table.
        file = Files.write(dir.resolve("a.txt"), new byte[1536]).toFile();
        folder = Files.createDirectory(dir.resolve("docs")).toFile();
        root = Fx.load("primary.fxml").getRoot();
        table = Fx.node(root, "fdata");
    }

    private List<filesdata> rows() throws Exception {
        // Copied on the FX thread, so the test reads a stable snapshot.
        return Fx.call(() -> List.copyOf(table.getItems()));
    }

    private boolean disabled(String id) throws Exception {
        return Fx.call(() -> Fx.node(root, id).isDisable());
    }

    @Test
    void droppedFileAndFolderBecomeRows() throws Exception {
        Fx.drop(table, file, folder);
        List<filesdata> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("a.txt", rows.get(0).getFileName());
        assertEquals("1.5 KB", rows.get(0).getSizeDisplay());
        assertEquals(file.getAbsolutePath(), rows.get(0).getPath());
        // Folder rows get a folder emoji before the name and show "Folder" instead of a size.
        assertEquals("📁 docs", rows.get(1).getFileName());
        assertEquals("Folder", rows.get(1).getSizeDisplay());
        // With rows present but none ticked, select-all is usable while Encrypt stays disabled.
        assertFalse(disabled("sellectall"));
        assertTrue(disabled("encrypt"));
    }

    @Test
    void droppingTheSameFileAgainAddsNoRow() throws Exception {
        Fx.drop(table, file);
        // The second drop repeats a.txt, so only the folder is added and the count stays at two.
        Fx.drop(table, file, folder);
        assertEquals(2, rows().size());
    }

    @Test
    void tickingARowEnablesEncryptAndRemove() throws Exception {
        Fx.drop(table, file, folder);
        Fx.run(() -> table.getItems().get(0).getSelect().setSelected(true));
        assertFalse(disabled("encrypt"));
        // One ticked row enables both encrypt buttons and Remove.
        assertFalse(disabled("encrypth"));
        assertFalse(disabled("remove"));
    }

    @Test
    void selectAllTicksEveryRow() throws Exception {
        Fx.drop(table, file, folder);
        Fx.run(() -> ((CheckBox) Fx.node(root, "sellectall")).fire());
        assertTrue(rows().stream().allMatch(r -> r.getSelect().isSelected()));
    }

    @Test
    void removeDropsTickedRowsAndDisablesButtons() throws Exception {
        Fx.drop(table, file, folder);
        Fx.run(() -> table.getItems().get(0).getSelect().setSelected(true));
        Fx.run(() -> ((Button) Fx.node(root, "remove")).fire());
        // Only the unticked folder row remains, identified by its absolute path.
        assertEquals(List.of(folder.getAbsolutePath()), rows().stream().map(filesdata::getPath).toList());
        assertTrue(disabled("encrypt"));
        // With nothing ticked after the removal the actions disable again, while select-all stays
        // on because a row remains.
        assertTrue(disabled("remove"));
        assertFalse(disabled("sellectall"));
    }

    @Test
    void sidebarCollapsesAndExpands() throws Exception {
        AnchorPane slider = Fx.node(root, "slider");
        Button toggle = Fx.node(root, "menuToggleBtn");
        Button attach = Fx.node(root, "attach");

        Fx.run(toggle::fire);
        // The label text is cleared as soon as the toggle fires; the width is read only after
        // waiting 600 ms.
        assertEquals("", Fx.call(attach::getText));
        Thread.sleep(600);
        assertEquals(50, Fx.call(slider::getPrefWidth));

        Fx.run(toggle::fire);
        Thread.sleep(600);
        assertEquals(176, Fx.call(slider::getPrefWidth));
        assertEquals("Attach", Fx.call(attach::getText));
    }

    @Test
    void sizeDisplayUsesStepsOf1024() {
        // -1 marks a folder; 1023 stays in bytes; 1024 is the first KB; 5242880 = 5 × 1048576
        // gives 5.0 MB; 3 << 29 = 1610612736 = 1.5 × 1073741824 gives 1.5 GB.
        assertEquals("Folder", new filesdata("d", -1L, "/d").getSizeDisplay());
        assertEquals("1023 B", new filesdata("f", 1023L, "/f").getSizeDisplay());
        assertEquals("1.0 KB", new filesdata("f", 1024L, "/f").getSizeDisplay());
        assertEquals("5.0 MB", new filesdata("f", 5242880L, "/f").getSizeDisplay());
        assertEquals("1.5 GB", new filesdata("f", 3L << 29, "/f").getSizeDisplay());
    }
}
