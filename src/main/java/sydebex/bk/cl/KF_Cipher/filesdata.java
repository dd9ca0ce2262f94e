/*
 * Backs one table row: display name, byte size, a readable size label, absolute path and a
 * selection checkbox, the text values wrapped as JavaFX properties that the table columns read.
 */
package sydebex.bk.cl.KF_Cipher;

import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.CheckBox;

public class filesdata {
	
	SimpleStringProperty fileName;
	SimpleLongProperty   size;
	SimpleStringProperty sizeDisplay;
	SimpleStringProperty path;
	CheckBox select;
	
	/**
	 * size is unboxed here and in the comparisons below, so it must not be null.
	 */
	filesdata(String fileName, Long size, String path) {
		this.fileName = new SimpleStringProperty(fileName);
		this.size = new SimpleLongProperty(size);
		this.path = new SimpleStringProperty(path);
		this.select = new CheckBox();
		
		// Thresholds use 1024: 1023 gives "1023 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB";
		// the decimal separator follows the default locale.
		if (size < 0) {
			this.sizeDisplay = new SimpleStringProperty("Folder");
		} else if (size < 1024) {
			this.sizeDisplay = new SimpleStringProperty(size + " B");
		} else if (size < 1024 * 1024) {
			this.sizeDisplay = new SimpleStringProperty(String.format("%.1f KB", size / 1024.0));
		} else if (size < 1024 * 1024 * 1024) {
			this.sizeDisplay = new SimpleStringProperty(String.format("%.1f MB", size / (1024.0 * 1024)));
		} else {
			this.sizeDisplay = new SimpleStringProperty(String.format("%.1f GB", size / (1024.0 * 1024 * 1024)));
		}
	}
	
	public String getFileName() {
		return fileName.get();
	}
	public void setFileName(String fileName) {
		this.fileName.set(fileName);
	}
	public Long getSize() {
		return size.get();
	}
	/**
	 * Changes only size; sizeDisplay was fixed by the constructor and keeps its old text.
	 */
	public void setFsize(Long size) {
		this.size.set(size);
	}
	public String getSizeDisplay() {
		return sizeDisplay.get();
	}
	public String getPath() {
		return path.get();
	}
	public void setPath(String path) {
		this.path.set(path);
	}
	public CheckBox getSelect() {
		return select;
	}
	public void setSelect(CheckBox select) {
		this.select = select;
	}	
}
