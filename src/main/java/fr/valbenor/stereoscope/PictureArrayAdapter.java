/*
 * Binds album pictures to list rows, and applies list removals and drag reorders to the
 * application's album image list. getView fills each row's title with the location or the file
 * name, its description with the comment, and its image with a thumbnail sized to the configured
 * width. onRemove and onDrop edit app.theAlbum.images in place.
 */
package fr.valbenor.stereoscope;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class PictureArrayAdapter extends ArrayAdapter<StereoPicture> implements DropListener, RemoveListener {
    private stereoscopeapplication app = null;
    private Activity activity=null;
	public PictureArrayAdapter(stereoscopeapplication app,  Activity a,int textViewResourceId, List<StereoPicture> objects) {
		super(a, textViewResourceId, objects);
		this.app = app;
		activity = a;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Bitmap bitmap;
		if (view == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.displayitem, null);
		}

		StereoPicture pic = getItem(position);
		if (pic != null) {
			TextView tvItem = (TextView) view.findViewById(R.id.titre);
			tvItem.setText( pic.hasLocation() ? pic.getLocation() : pic.getFileName());

			TextView tvItem1 = (TextView) view.findViewById(R.id.description);
			tvItem1.setText( pic.hasComment() ? pic.getComment(): "");

			ImageView imageView = (ImageView) view.findViewById(R.id.img);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			bitmap = app.makeTh(activity,app.theAlbum.images.get(position).getPathName());
			
			// keep the thumbnail's aspect ratio at the configured width
			final int h = (app._thSize*bitmap.getHeight()/bitmap.getWidth());
			// The height h above multiplies before dividing so integer math keeps precision: with
			// _thSize 100 and a 400x300 bitmap, h = 100*300/400 = 75. These params fix the view to
			// that box.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(app._thSize,h) ;
			imageView.setLayoutParams(layoutParams);
			
			imageView.setImageBitmap(bitmap);
		}
		return view;
	}

	public void onRemove(final int which) {
		// Indexes outside the list are ignored, so a stale or negative position removes nothing.
		if ((which >= 0) && (which < app.theAlbum.images.size())) {
			app.theAlbum.images.remove(which);
		}
	}

	/**
	 * The item is removed first, so to is an index into the shortened list: [A,B,C] with from 0
	 * and to 2 becomes [B,C], then [B,C,A].
	 */
	public void onDrop(final int from, final int to) {
		StereoPicture temp = app.theAlbum. images.get(from);
		app.theAlbum.images.remove(from);
		app.theAlbum.images.add(to, temp);
	}
}
