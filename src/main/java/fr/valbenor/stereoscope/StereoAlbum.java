package fr.valbenor.stereoscope;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * An album: the pictures of one folder, read from and saved to its index.xml. A web album also
 * keeps the URL its pictures are downloaded from.
 */
public class StereoAlbum {

	ArrayList<StereoPicture> images = new ArrayList<StereoPicture>();
	String path = null;
	String url = null;
	/** 1-based number of the picture shown as the album's thumbnail. */
	int previewImage = 1;
	private boolean bWeb;
	private String name = null;
	private String description = null;

	public StereoAlbum(boolean isWeb) {
		bWeb = isWeb;
	}

	public StereoAlbum(boolean isWeb, String name, String path) {
		bWeb = isWeb;
		this.name = name;
		this.path = path;
	}

	public boolean isWeb() {
		return bWeb;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean hasDescription() {
		return description != null && description.length() > 0;
	}

	/** Empties the album before it is read again. */
	public void clear() {
		images.clear();
		name = null;
		description = null;
		previewImage = 1;
	}

	/** The picture whose file name is fileName, or null. */
	public StereoPicture getPicture(String fileName) {
		for (StereoPicture pic : images) {
			if (pic.getFileName().equals(fileName))
				return pic;
		}
		return null;
	}

	/**
	 * Writes path/index.xml in the form that readIndexFile reads back: the album's name,
	 * description and preview number, then one picture element per image. Returns whether it
	 * was written.
	 */
	public boolean saveIndexFile(stereoscopeapplication app, boolean b) {
		try {
			OutputStream out = new FileOutputStream(new File(path, "index.xml"));
			try {
				XmlSerializer xs = Xml.newSerializer();
				xs.setOutput(out, "UTF-8");
				xs.startDocument("UTF-8", true);
				xs.startTag(null, "album");
				writeElement(xs, "name", name);
				writeElement(xs, "description", description);
				writeElement(xs, "previewImage", Integer.toString(previewImage));
				for (StereoPicture pic : images) {
					xs.startTag(null, "picture");
					writeElement(xs, "file", pic.getFileName());
					if (pic.getDate() != null)
						writeElement(xs, "date", stereoscopeapplication.df.format(pic.getDate()));
					writeElement(xs, "location", pic.getLocation());
					writeElement(xs, "comment", pic.getComment());
					writeElement(xs, "gps", pic.getGps());
					if (pic.getCommentPos() != '\0')
						writeElement(xs, "commentPos", pic.getCommentPos() + "," + pic.getCommentZPos());
					xs.endTag(null, "picture");
				}
				xs.endTag(null, "album");
				xs.endDocument();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
		return true;
	}

	/** Writes one element holding value, or nothing when value is null or empty. */
	private static void writeElement(XmlSerializer xs, String tag, String value) throws Exception {
		if (value != null && value.length() > 0) {
			xs.startTag(null, tag);
			xs.text(value);
			xs.endTag(null, tag);
		}
	}
}
