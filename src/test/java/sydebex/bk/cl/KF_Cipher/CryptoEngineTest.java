/*
 * Checks CryptoEngine's refusal paths at the file level: a wrong passphrase, one flipped bit and a
 * file without the expected header must each throw and leave the output path absent.
 */
package sydebex.bk.cl.KF_Cipher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoEngineTest {

    @TempDir Path dir;

    @Test
    void wrongPassphraseOrTamperedByteFailsAndWritesNothing() throws Exception {
        File in = Files.write(dir.resolve("in.txt"), "attack at dawn".getBytes()).toFile();
        File kfc = dir.resolve("in.txt.kfc").toFile();
        File out = dir.resolve("out.txt").toFile();
        // The progress callback is null in every call here, which encrypt and decrypt accept.
        CryptoEngine.encrypt(in, kfc, "right".toCharArray(), null);
        assertTrue(CryptoEngine.isEncryptedFile(kfc));

        // A wrong passphrase surfaces as the same AEADBadTagException as tampering, so callers
        // cannot tell the two apart.
        assertThrows(AEADBadTagException.class, () -> CryptoEngine.decrypt(kfc, out, "wrong".toCharArray(), null));
        assertFalse(out.exists());

        byte[] bytes = Files.readAllBytes(kfc.toPath());
        // Flips the lowest bit of the byte at offset 40; even with the right passphrase, that one
        // change must fail authentication.
        bytes[40] ^= 1;
        Files.write(kfc.toPath(), bytes);
        assertThrows(AEADBadTagException.class, () -> CryptoEngine.decrypt(kfc, out, "right".toCharArray(), null));
        assertFalse(out.exists());
    }

    @Test
    void fileWithoutMagicIsNotRecognisedAndRefused() throws Exception {
        File plain = Files.write(dir.resolve("plain.kfc"), "just some text, no header".getBytes()).toFile();
        File out = dir.resolve("out").toFile();
        assertFalse(CryptoEngine.isEncryptedFile(plain));
        // A file without the header is refused with a plain IOException, not an authentication
        // error.
        assertThrows(IOException.class, () -> CryptoEngine.decrypt(plain, out, "pw".toCharArray(), null));
        assertFalse(out.exists());
    }
}
