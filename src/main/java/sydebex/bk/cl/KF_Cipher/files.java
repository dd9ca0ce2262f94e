/*
 * Holds one File and one File array through plain getters and setters, with no logic of its own.
 */
package sydebex.bk.cl.KF_Cipher;

import java.io.File;

public class files {

    File fileaps;
	public File[] getFilesaps() {
        return filesaps;
    }

    public void setFilesaps(File[] filesaps) {
        this.filesaps = filesaps;
    }

    public File getFileaps() {
        return fileaps;
    }

    public void setFileaps(File fileaps) {
        this.fileaps = fileaps;
    }

	File []filesaps;
}
