/*
 * Turns a list of albums into list rows. Each row shows the name, an info line with the optional
 * description and the picture count, and a thumbnail of the album's preview picture scaled to the
 * application's thumbnail width. Rows are recycled, so getView resets the image before filling it.
 * onRemove edits the application's current album, not the list this adapter shows.
 */
package fr.valbenor.stereoscope;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class AlbumArrayAdapter extends ArrayAdapter<StereoAlbum> {
	
	private stereoscopeapplication app	= null;
	private Activity activity 			= null;
	private String strImg;
	
	public AlbumArrayAdapter(stereoscopeapplication app, Activity context, int textViewResourceId, List<StereoAlbum> objects) {
		super(context, textViewResourceId, objects);
		this.app = app;
		activity = context;
		// Read once here; each row appends it after the picture count.
		strImg = app.getString(R.string.pictures);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.displayitem, null);
		}
		StereoAlbum alb = getItem(position);
		if (alb != null) {
			TextView tvItem = (TextView)view.findViewById(R.id.titre);
			tvItem.setText(alb.getName());
			
			TextView tvItem1 = (TextView)view.findViewById(R.id.description);
			String info = alb.hasDescription() ? alb.getDescription() + " - " : "";
			info +=  alb.images.size() + " " + strImg;
			tvItem1.setText(info);
			
			ImageView imageView = (ImageView)view.findViewById(R.id.img);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A recycled row drops the thumbnail and size of the album it showed before.
			imageView.setImageDrawable(null);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			// previewImage is 1-based: 3 means images.get(2). A value of 0, a negative value or a
			// number above the picture count leaves the row without a thumbnail.
			if ((alb.previewImage > 0) && (alb.previewImage <= alb.images.size())) {
				StereoPicture pic = alb.images.get(alb.previewImage-1);
				if (pic != null) {
					String  thPath = pic.getPathName();
		      		// The path must contain a slash: for /sd/Alb/p1.jpg the thumbnail read is
		      		// /sd/Alb/th/p1.jpg_2D.
		      		int slash = thPath.lastIndexOf('/');
		      		// Thumbnail lives in the "th" subfolder with a "_2D" suffix
		      		thPath = thPath.substring(0, slash)+"/th" + thPath.substring(slash) + "_2D";
		      		Bitmap bitmap = BitmapFactory.decodeFile(thPath);
		      		if (bitmap == null)
		      			bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon2);
		      		if (bitmap != null) {
		      			// Keeps the aspect ratio at the thumbnail width, truncating: a 400x300
		      			// bitmap with _thSize 100 gives height 75.
		      			int height = (bitmap.getHeight() * app._thSize) / bitmap.getWidth(); 
		      			LinearLayout.LayoutParams dim = new LinearLayout.LayoutParams(app._thSize,height);
			    		imageView.setLayoutParams(dim);
		      			imageView.setImageBitmap(bitmap);
		      		}
				}
			}
		}
		return view;
	}

    public void onRemove(int which) {
        // Out-of-range positions are ignored rather than thrown.
        if (which >= 0 && which < app.theAlbum.images.size()) {
        	app.theAlbum.images.remove(which);
        }
    }

   public void onDrop(int from, int to) {
   }


}
