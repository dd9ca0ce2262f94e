/*
 * Turns a file, or a folder first packed into a temporary zip, into one output that holds a clear
 * header followed by AES-GCM ciphertext, and reverses the process. Encryption streams the input
 * through a cipher whose key comes from PBKDF2 over the passphrase and a fresh random salt.
 * Decryption reads the header back, derives the same key and decrypts the whole body in memory. It
 * then either writes the bytes out or unpacks them as a zip. The public methods rescale the
 * fractions their helpers report, so the caller sees a single 0-to-1 range. A magic-byte check and
 * an overwrite-then-delete routine sit alongside.
 */
package sydebex.bk.cl.KF_Cipher;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoEngine {

    /**
     * Every output starts with these four bytes, and decrypt and isEncryptedFile reject, or report
     * false for, anything else.
     */
    public static final byte[] MAGIC          = {0x4B, 0x46, 0x43, 0x45}; // K F C E
    /**
     * The header is 34 bytes: magic (4), version (1), type (1), salt (16) and IV (12). The GCM
     * ciphertext follows, with its 16-byte tag at the end.
     */
    public static final byte   FORMAT_VERSION = 0x01;
    /**
     * The type byte tells decrypt whether to write the plaintext as one file or unzip it into a
     * directory, and decrypt handles any value other than TYPE_FOLDER as a file.
     */
    private static final byte TYPE_FILE   = 0x00;
    private static final byte TYPE_FOLDER = 0x01;
    private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA512";
    private static final String CIPHER_ALGO   = "AES/GCM/NoPadding";
    private static final int KEY_BITS      = 256;
    private static final int SALT_BYTES    = 16;
    private static final int IV_BYTES      = 12;
    private static final int GCM_TAG_BITS  = 128;
    /**
     * Each key derivation runs this many PBKDF2 rounds, so every encrypt and decrypt call spends
     * noticeable time before any data moves.
     */
    private static final int KDF_ITERATIONS = 600_000;
    private static final int BUFFER_SIZE    = 65536;

    /**
     * The engine invokes this on whatever thread runs the operation, so a UI caller has to move
     * the update onto its own thread.
     */
    @FunctionalInterface
    public interface ProgressCallback {
        void onProgress(double fraction);
    }

    // encrypt file
    public static void encrypt(
            File inputFile, File outputFile,
            char[] password, ProgressCallback progress)
            throws IOException, GeneralSecurityException {

        encryptStream(inputFile, outputFile, password, TYPE_FILE, progress);
    }

    // Encrypt Folder
    public static void encryptFolder(
            File folder, File outputFile,
            char[] password, ProgressCallback progress)
            throws IOException, GeneralSecurityException {

        // The folder is zipped to a temporary file because encryptStream reads from a File.
        // deleteOnExit still removes it at JVM exit if the delete in finally fails.
        File tempZip = File.createTempFile("kfc_", ".zip");
        tempZip.deleteOnExit();
        try {
            // Zipping covers 0 to 0.6 of the reported progress and encryption covers 0.6 to 1. A
            // half-done zip shows 0.3, and encryption at 0.95 shows 0.98.
            zipFolder(folder, tempZip,
                    progress == null ? null : f -> progress.onProgress(f * 0.6));

            encryptStream(tempZip, outputFile, password, TYPE_FOLDER,
                    progress == null ? null : f -> progress.onProgress(0.6 + f * 0.4));
        } finally {
            tempZip.delete();
        }
    }

    // decrypt
    public static boolean decrypt(
            File inputFile, File outputFile,
            char[] password, ProgressCallback progress)
            throws IOException, GeneralSecurityException {

        // Reads the header field by field in the order encryptStream writes it, and any mismatch
        // stops before key derivation. Returns true when the output was restored as a folder.
        try (FileInputStream fis = new FileInputStream(inputFile)) {

            byte[] magic = readExactly(fis, MAGIC.length);
            if (!Arrays.equals(magic, MAGIC))
                throw new IOException("Not a KF-Cipher encrypted file.");

            // read returns -1 at end of stream, and that value also fails the version check.
            int version = fis.read();
            if (version != FORMAT_VERSION)
                throw new IOException("Unsupported file format version: " + version);

            int typeByte = fis.read();
            // A missing type byte (-1) or an unknown value falls through to the single-file path.
            boolean isFolder = (typeByte == TYPE_FOLDER);

            byte[] salt = readExactly(fis, SALT_BYTES);
            byte[] iv   = readExactly(fis, IV_BYTES);

            // The same password and the stored salt reproduce the key that encryptStream used.
            SecretKey key = deriveKey(password, salt);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGO);
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(GCM_TAG_BITS, iv));

            // Both ciphertext and plaintext are held whole in memory. doFinal checks the GCM tag
            // before returning anything and throws AEADBadTagException on a wrong password or
            // altered bytes, so outputFile is not written in that case.
            byte[] ciphertext = fis.readAllBytes();
            byte[] plaintext  = cipher.doFinal(ciphertext);

            // The decrypt step reports nothing while it runs; progress jumps to 0.7 once it
            // succeeds, and unpacking then fills 0.7 to 1.
            if (progress != null) progress.onProgress(0.7);

            if (isFolder) {
                // For a folder, outputFile serves as the directory that the entries are unpacked
                // into.
                unzip(plaintext, outputFile,
                        progress == null ? null : f -> progress.onProgress(0.7 + f * 0.3));
            } else {
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    fos.write(plaintext);
                }
            }

            if (progress != null) progress.onProgress(1.0);
            return isFolder;
        }
    }

    /**
     * Checks only the first four bytes. A missing or unreadable file, or one shorter than four
     * bytes, gives false instead of an exception.
     */
    public static boolean isEncryptedFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] magic = readExactly(fis, MAGIC.length);
            return Arrays.equals(magic, MAGIC);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Directories are emptied recursively before their own delete, because File.delete fails on a
     * non-empty directory. If listFiles returns null on an I/O error, the delete below throws.
     */
    public static void secureDelete(File target) throws IOException {
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) secureDelete(child);
            }
            if (!target.delete())
                throw new IOException("Could not delete directory: " + target);
            return;
        }

        long length = target.length();
        // Mode rws makes each write reach the device synchronously. The file is overwritten in
        // place with random bytes up to its original length and then deleted, so a 100,000-byte
        // file takes chunks of 65,536 and 34,464.
        try (RandomAccessFile raf = new RandomAccessFile(target, "rws")) {
            SecureRandom sr = new SecureRandom();
            byte[] buf = new byte[BUFFER_SIZE];
            long written = 0;
            while (written < length) {
                sr.nextBytes(buf);
                int chunk = (int) Math.min(buf.length, length - written);
                raf.write(buf, 0, chunk);
                written += chunk;
            }
            raf.getFD().sync();
        }
        if (!target.delete())
            throw new IOException("Could not delete: " + target);
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private static void encryptStream(
            File inputFile, File outputFile,
            char[] password, byte typeFlag,
            ProgressCallback progress)
            throws IOException, GeneralSecurityException {

        // A new salt and IV on every call mean that repeating a call with the same password and
        // input yields a different key and different ciphertext.
        byte[] salt = randomBytes(SALT_BYTES);
        byte[] iv   = randomBytes(IV_BYTES);

        SecretKey key = deriveKey(password, salt);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGO);
        cipher.init(Cipher.ENCRYPT_MODE, key,
                new GCMParameterSpec(GCM_TAG_BITS, iv));

        long total = inputFile.length();

        // The header goes out in clear before the cipher stream is attached, and flush pushes it
        // ahead of any ciphertext.
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            fos.write(MAGIC);
            fos.write(FORMAT_VERSION);
            fos.write(typeFlag);
            fos.write(salt);
            fos.write(iv);
            fos.flush();

            try (FileInputStream fis = new FileInputStream(inputFile);
                 CipherOutputStream cos = new CipherOutputStream(fos, cipher)) {

                byte[] buf = new byte[BUFFER_SIZE];
                int read;
                long done = 0;
                while ((read = fis.read(buf)) != -1) {
                    cos.write(buf, 0, read);
                    done += read;
                    if (progress != null && total > 0)
                        progress.onProgress((double) done / total * 0.95);
                }
            }
        }
        if (progress != null) progress.onProgress(1.0);
    }

    /**
     * First pass sums file sizes for progress, second pass writes entries. Names are relative to
     * the folder itself, since decrypt extracts them into the folder it names: folder /a/docs with
     * x.txt gives "x.txt", with '/' as separator.
     */
    private static void zipFolder(
            File folder, File destZip, ProgressCallback progress)
            throws IOException {

        Path folderPath = folder.toPath();
        // Single-element arrays let the anonymous visitors update the counters, because captured
        // locals must be effectively final.
        long[] totalBytes = {0};
        Files.walkFileTree(folderPath, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes a) {
                totalBytes[0] += a.size();
                return FileVisitResult.CONTINUE;
            }
        });

        long[] done = {0};
        try (FileOutputStream fos = new FileOutputStream(destZip);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            // Lowest deflate effort, which runs fastest at the cost of a larger temporary zip.
            zos.setLevel(Deflater.BEST_SPEED);

            Files.walkFileTree(folderPath, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes a)
                        throws IOException {
                    // Platform separators such as backslash become '/', the separator that zip
                    // entry names use.
                    String entryName = folderPath
                            .relativize(file).toString()
                            .replace(File.separatorChar, '/');
                    zos.putNextEntry(new ZipEntry(entryName));
                    try (FileInputStream fis = new FileInputStream(file.toFile())) {
                        byte[] buf = new byte[BUFFER_SIZE];
                        int r;
                        while ((r = fis.read(buf)) != -1) {
                            zos.write(buf, 0, r);
                            done[0] += r;
                            if (progress != null && totalBytes[0] > 0)
                                progress.onProgress((double) done[0] / totalBytes[0]);
                        }
                    }
                    zos.closeEntry();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(
                        Path dir, BasicFileAttributes a) throws IOException {
                    // The root's relative path is empty, so the root is skipped. Every other
                    // directory gets an entry ending in '/', which keeps empty folders and makes
                    // ZipEntry.isDirectory true on extraction.
                    if (!dir.equals(folderPath)) {
                        String entryName = folderPath
                                .relativize(dir).toString()
                                .replace(File.separatorChar, '/') + "/";
                        zos.putNextEntry(new ZipEntry(entryName));
                        zos.closeEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        if (progress != null) progress.onProgress(1.0);
    }


     ///extract files
    private static void unzip(
            byte[] zipBytes, File destDir, ProgressCallback progress)
            throws IOException {

        // Creates destDir and any missing parents before extracting every entry beneath it.
        destDir.mkdirs();
        long total = zipBytes.length;
        long done  = 0;

        // Progress counts the zip bytes read so far, not the bytes unpacked, so it stays within 1.
        ByteArrayInputStream in = new ByteArrayInputStream(zipBytes);
        try (ZipInputStream zis = new ZipInputStream(in)) {

            ZipEntry entry;
            byte[] buf = new byte[BUFFER_SIZE];
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());

                // Each entry is resolved against destDir and canonicalised. A name such as ../x
                // that lands outside destDir aborts the extraction, and entries written earlier
                // stay on disk. The trailing separator stops a sibling such as /out2 from passing
                // as a prefix of /out.
                String destPath = destDir.getCanonicalPath() + File.separator;
                if (!out.getCanonicalPath().startsWith(destPath))
                    throw new IOException("Zip slip detected: " + entry.getName());

                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // A file entry can arrive before, or without, its directory entry, so its
                    // parent is created here.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        int r;
                        while ((r = zis.read(buf)) != -1) {
                            fos.write(buf, 0, r);
                            // available() on the byte-array stream is the number of bytes not yet
                            // read. ZipInputStream reads ahead, so this figure is approximate.
                            done = total - in.available();
                            if (progress != null && total > 0)
                                progress.onProgress((double) done / total);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * A single read may return fewer bytes than requested, so this loops until n bytes arrive and
     * throws at end of stream.
     */
    private static byte[] readExactly(InputStream is, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = is.read(buf, off, n - off);
            if (r == -1) throw new EOFException("Truncated KFC header");
            off += r;
        }
        return buf;
    }

    /**
     * Derives 256 bits with PBKDF2-HMAC-SHA512 and wraps the encoded bytes as an AES key that
     * Cipher.init accepts.
     */
    private static SecretKey deriveKey(char[] password, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory skf = SecretKeyFactory.getInstance(KDF_ALGORITHM);
        KeySpec spec = new PBEKeySpec(password, salt, KDF_ITERATIONS, KEY_BITS);
        return new SecretKeySpec(skf.generateSecret(spec).getEncoded(), "AES");
    }

    /**
     * Each call creates its own SecureRandom.
     */
    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }
}
