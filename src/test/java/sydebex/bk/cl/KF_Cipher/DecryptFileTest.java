/*
 * Tests the decrypt window through its controller as the program would use it: each case builds a
 * container with CryptoEngine, hands it to DecryptFile, types the passphrase, fires Decrypt, then
 * checks the final status text and what landed on disk. A last test pins the band
 * PasswordStrengthUtil gives to sample passphrases.
 */
package sydebex.bk.cl.KF_Cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import sydebex.bk.cl.KF_Cipher.PasswordStrengthUtil.Strength;

class DecryptFileTest {

    @TempDir Path dir;

    /** Opens the decrypt window on the .kfc file as openDecryptWindow does, and presses Decrypt. */
    private String decrypt(File kfc, String passphrase) throws Exception {
        FXMLLoader loader = Fx.load("DecryptFile.fxml");
        Parent w = loader.getRoot();
        // Fx.load creates the controls on the FX thread, so every access to them goes through
        // Fx.run.
        Fx.run(() -> {
            ((DecryptFile) loader.getController()).setInputFile(kfc);
            ((TextField) Fx.node(w, "pf")).setText(passphrase);
            ((Button) Fx.node(w, "save")).fire();
        });
        // Fx.run returns once the button handler ends; statusAfter then polls until the label
        // stops showing the busy text.
        return Fx.statusAfter(w, "Decrypting…");
    }

    @Test
    void restoresFileAndFolderBesideTheKfc() throws Exception {
        Path in = Files.write(dir.resolve("in.bin"), new byte[] {7, 8, 9});
        // The plaintext came from in.bin, yet the restored file is report.pdf: the output name is
        // the container's name minus .kfc, written beside it.
        CryptoEngine.encrypt(in.toFile(), dir.resolve("report.pdf.kfc").toFile(), "pw".toCharArray(), null);
        assertEquals("report.pdf decrypted successfully ✓", decrypt(dir.resolve("report.pdf.kfc").toFile(), "pw"));
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(dir.resolve("report.pdf")));

        Files.write(Files.createDirectories(dir.resolve("src/sub")).resolve("x.txt"), "x".getBytes());
        // Likewise a folder encrypted from src as photos.kfc comes back as photos, keeping the
        // sub/x.txt layout.
        CryptoEngine.encryptFolder(dir.resolve("src").toFile(), dir.resolve("photos.kfc").toFile(), "pw".toCharArray(), null);
        assertEquals("Folder \"photos\" restored successfully ✓", decrypt(dir.resolve("photos.kfc").toFile(), "pw"));
        assertEquals("x", Files.readString(dir.resolve("photos/sub/x.txt")));
    }

    @Test
    void wrongPassphraseSaysSoAndWritesNothing() throws Exception {
        Path in = Files.write(dir.resolve("in.bin"), new byte[] {1});
        CryptoEngine.encrypt(in.toFile(), dir.resolve("a.kfc").toFile(), "right".toCharArray(), null);
        assertEquals("Wrong password or file has been tampered with.", decrypt(dir.resolve("a.kfc").toFile(), "wrong"));
        // Nothing named a may appear beside a.kfc after the failed attempt.
        assertFalse(Files.exists(dir.resolve("a")));
    }

    @Test
    void strengthBandsFollowTheScore() {
        assertEquals(Strength.VERY_WEAK, PasswordStrengthUtil.evaluate(""));
        // One added digit moves abc from VERY_WEAK to WEAK; Password1234= stays STRONG while the
        // shorter Password12 ! reaches VERY_STRONG, so length alone does not set the band.
        assertEquals(Strength.VERY_WEAK, PasswordStrengthUtil.evaluate("abc"));
        assertEquals(Strength.WEAK, PasswordStrengthUtil.evaluate("abc1"));
        assertEquals(Strength.MODERATE, PasswordStrengthUtil.evaluate("abcdefg1"));
        assertEquals(Strength.STRONG, PasswordStrengthUtil.evaluate("Password1"));
        assertEquals(Strength.STRONG, PasswordStrengthUtil.evaluate("Password1234="));
        assertEquals(Strength.VERY_STRONG, PasswordStrengthUtil.evaluate("Password12 !"));
        assertEquals(Strength.VERY_STRONG, PasswordStrengthUtil.evaluate("Password1234567!"));
    }
}
