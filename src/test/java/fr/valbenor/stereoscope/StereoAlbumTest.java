/*
 * Tests how album indexes are read. An index written by saveIndexFile must read back with the same
 * album and picture fields, including text with & and <. An older index.txt with "file|comment"
 * lines keeps only pictures whose file exists and whose extension is listed. A web album's index
 * drops entries that point outside its folder and builds picture URLs from the album's url.
 */
package fr.valbenor.stereoscope;

import static fr.valbenor.stereoscope.TestAlbums.app;
import static fr.valbenor.stereoscope.TestAlbums.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StereoAlbumTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedIndexReadsBackTheSame() throws Exception {
		File dir = tmp.newFolder("trip");
		write(new File(dir, "a.jps"), "x");
		write(new File(dir, "b.jpg"), "x");
		StereoAlbum album = new StereoAlbum(false, "Trip", dir.getPath());
		album.setDescription("Two & more");
		album.previewImage = 2;
		StereoPicture a = new StereoPicture(dir + "/a.jps");
		a.setDate(stereoscopeapplication.df.parse("2026-07-14T10:30:00"));
		a.setLocation("Alps");
		// The & and < in this comment check that the text is escaped on save and restored on read.
		a.setComment("Snow & <sun>");
		a.setGps("45.8,6.8");
		a.setCommentPos('t');
		a.setCommentZPos(3);
		album.images.add(a);
		album.images.add(new StereoPicture(dir + "/b.jpg"));
		assertTrue(album.saveIndexFile(app(), true));

		StereoAlbum read = new StereoAlbum(false);
		assertTrue(app().readIndexFile(read, dir.getPath()));
		assertEquals("Trip", read.getName());
		assertEquals("Two & more", read.getDescription());
		assertEquals(2, read.previewImage);
		assertEquals(2, read.images.size());
		StereoPicture ra = read.images.get(0);
		assertEquals(dir + "/a.jps", ra.getPathName());
		assertEquals(a.getDate(), ra.getDate());
		assertEquals("Alps", ra.getLocation());
		assertEquals("Snow & <sun>", ra.getComment());
		assertEquals("45.8,6.8", ra.getGps());
		assertEquals('t', ra.getCommentPos());
		assertEquals(3, ra.getCommentZPos());
		StereoPicture rb = read.images.get(1);
		assertEquals("b.jpg", rb.getFileName());
		// Fields never set read back as null.
		assertNull(rb.getDate());
		assertNull(rb.getComment());
		// Looking a picture up by file name returns the same entry as the list.
		assertEquals(rb, read.getPicture("b.jpg"));
	}

	@Test
	public void indexTxtKeepsExistingPicturesOfTheListedExtensions() throws Exception {
		File dir = tmp.newFolder("old");
		write(new File(dir, "a.jps"), "x");
		write(new File(dir, "b.jpg"), "x");
		write(new File(dir, "c.png"), "x");
		// missing.jps has no file and png is not a listed extension, so only a.jps and b.jpg
		// remain; the b.jpg line has no "|", so its comment stays null.
		write(new File(dir, "index.txt"), "a.jps|First\nmissing.jps|Gone\nc.png|Other\nb.jpg\n");
		StereoAlbum album = new StereoAlbum(false);
		assertTrue(app().readIndexFile(album, dir.getPath()));
		assertEquals(2, album.images.size());
		assertEquals("First", album.images.get(0).getComment());
		assertEquals("b.jpg", album.getPicture("b.jpg").getFileName());
		assertNull(album.images.get(1).getComment());
	}

	@Test
	public void webIndexDropsAFileOutsideItsFolder() throws Exception {
		File dir = tmp.newFolder("_webalbum", "A");
		// The middle entry's "../evil.jps" resolves outside the album folder and is dropped,
		// leaving p1 and p2.
		write(new File(dir, "index.xml"), "<album><picture><file>p1.jps</file></picture>"
				+ "<picture><file>../evil.jps</file></picture><picture><file>p2.jps</file></picture></album>");
		StereoAlbum web = new StereoAlbum(true);
		web.url = "http://127.0.0.1:8000/A";
		assertTrue(app().readIndexFile(web, dir.getPath()));
		assertEquals(2, web.images.size());
		// Web pictures get a local path inside the album folder.
		assertEquals(dir + "/p1.jps", web.images.get(0).getPathName());
		// Each URL is the album url, then "/", then the file name.
		assertEquals("http://127.0.0.1:8000/A/p2.jps", web.images.get(1).getURL());
	}
}
