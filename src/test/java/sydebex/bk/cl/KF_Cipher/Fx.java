package sydebex.bk.cl.KF_Cipher;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * Test helper: starts the JavaFX toolkit once and runs code on its thread.
 */
final class Fx {

    static {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    static <T> T call(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static void run(Runnable r) throws Exception {
        call(() -> { r.run(); return null; });
    }

    /** Loads a view as the program does; the controller stays reachable through the loader. */
    static FXMLLoader load(String fxml) throws Exception {
        FXMLLoader loader = new FXMLLoader(App.class.getResource(fxml));
        call(loader::load);
        return loader;
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Parent root, String id) {
        return (T) root.lookup("#" + id);
    }

    /** Drops the files onto the node as a drag from the desktop would. */
    static void drop(Node target, File... files) throws Exception {
        run(() -> {
            Dragboard db = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            db.setContent(Map.of(DataFormat.FILES, List.of(files)));
            target.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0,
                    TransferMode.COPY, null, null, null));
        });
    }

    /** Waits until the window's status label leaves the busy text, and returns it. */
    static String statusAfter(Parent root, String busy) throws Exception {
        Labeled status = node(root, "lblstatus");
        for (int i = 0; i < 600; i++) {
            String text = call(status::getText);
            if (!text.equals(busy)) return text;
            Thread.sleep(100);
        }
        throw new AssertionError("still " + busy);
    }
}
