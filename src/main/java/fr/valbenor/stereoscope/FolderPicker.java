package fr.valbenor.stereoscope;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user walk the folders: the list shows ".." then the subfolders of the folder shown,
 * a tap enters one, and OK hands this dialog to the listener, which reads getPath().
 */
public class FolderPicker extends AlertDialog implements AdapterView.OnItemClickListener {
	private File folder;
	private ArrayList<String> entries = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	public FolderPicker(Context context, DialogInterface.OnClickListener listener, int theme, String path) {
		super(context, theme);
		folder = new File(path).getAbsoluteFile();
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, entries);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setView(list);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), listener);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (Message) null);
		fill();
	}

	public String getPath() {
		return folder.getPath();
	}

	private void fill() {
		setTitle(folder.getPath());
		entries.clear();
		if (folder.getParentFile() != null)
			entries.add("..");
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory())
					entries.add(f.getName());
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = entries.get(position);
		folder = name.equals("..") ? folder.getParentFile() : new File(folder, name);
		fill();
	}
}
