package fr.valbenor.stereoscope;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start: Robolectric is the app's host. Run as
 * mvn -q test -Dtest=Start -Dstereoscope.root=FOLDER [-Dstereoscope.gallery=URL]
 * It saves those settings as the Settings dialog would, launches the launcher activity, prints
 * the screen's title and each picture's title and comment, and saves target/stereoscope.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		stereoscopeapplication app = (stereoscopeapplication) RuntimeEnvironment.getApplication();
		app.rootfolder = System.getProperty("stereoscope.root", app.rootfolder);
		app.baseGalleryURL = System.getProperty("stereoscope.gallery", app.baseGalleryURL);
		app.saveConfig();

		Stereoscope main = Robolectric.buildActivity(Stereoscope.class).setup().visible().get();
		ShadowLooper.idleMainLooper();
		System.out.println("Title: " + main.getTitle());
		AdapterView<?> shown = (AdapterView<?>) main.findViewById(app.bUseGrid ? R.id.gridview : R.id.listview);
		for (int i = 0; i < shown.getAdapter().getCount(); i++) {
			View row = shown.getAdapter().getView(i, null, shown);
			System.out.println("- " + ((TextView) row.findViewById(R.id.titre)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.description)).getText());
		}

		View screen = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/stereoscope.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/stereoscope.png");
	}
}
