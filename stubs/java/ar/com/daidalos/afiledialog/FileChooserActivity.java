package ar.com.daidalos.afiledialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for aFileDialog's FileChooserActivity (not served by any registry), written from this
 * project's calls: lists a folder (first the external storage), "..", its folders, then its files
 * whose names match the extra "input_regex_filter". A folder opens; a file is the result, as the
 * File extra "output_file_object".
 */
public class FileChooserActivity extends Activity {

	private final List<File> entries = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private String filter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filter = getIntent().getStringExtra("input_regex_filter");
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File chosen = entries.get(position);
				if (chosen.isDirectory()) {
					show(chosen);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("output_file_object", chosen));
					finish();
				}
			}
		});
		setContentView(list);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File folder) {
		setTitle(folder.getAbsolutePath());
		entries.clear();
		adapter.clear();
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
			adapter.add("..");
		}
		File[] files = folder.listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				entries.add(f);
				adapter.add(f.getName() + "/");
			}
		}
		for (File f : files) {
			if (f.isFile() && (filter == null || f.getName().matches(filter))) {
				entries.add(f);
				adapter.add(f.getName());
			}
		}
	}
}
