/*
 * main hands its arguments to JavaFX's launch, which creates App and calls start on the FX thread
 * to build, title and show the window.
 */
package sydebex.bk.cl.KF_Cipher;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * JavaFX application: loads the main window (primary.fxml, PrimaryController) and shows it.
 */
public class App extends Application {

    @Override
    public void start(Stage stage) throws IOException {
        // Both resource names resolve relative to App's package, so primary.fxml and lock.png must
        // sit beside this class.
        stage.setScene(new Scene(FXMLLoader.load(App.class.getResource("primary.fxml"))));
        stage.setTitle("KF-Cipher");
        stage.getIcons().add(new Image(App.class.getResourceAsStream("lock.png")));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
