/*
 * A dialog that shows four bitmap thumbnails. Tapping one reports its zero-based position to a
 * listener and then closes the dialog. The dialog must be created before setViews is called,
 * because setViews looks the image views up in the layout that onCreate sets. The listener must be
 * registered before any tap.
 */
package org.jalronor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import org.jalronor.tapurtupur.R;

public class WorkspaceChooser extends Dialog implements
		android.view.View.OnClickListener {
	Context context;
	ImageView img1, img2, img3, img4;
	public onWorkspaceSelected onworkspaceselected;

	public WorkspaceChooser(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workspaceswitcher_layout);
		this.setTitle(context.getResources()
				.getString(R.string.Select_a_pane));
		// The window spans the full screen width and half the height, so a 1080x1920 screen gives
		// 1080x960.
		int width = context.getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		int height = (int) (context.getApplicationContext().getResources()
				.getDisplayMetrics().heightPixels * 0.5);
		this.getWindow().setLayout(width, height);
	}

	public interface onWorkspaceSelected {
		public void workspaceselected(int workspace);
	}

	public void setOnWorkspaceSelectedListener(onWorkspaceSelected s) {
		onworkspaceselected = s;
	}

	/**
	 * Binds all four bitmaps and makes this dialog the click handler for each view.
	 */
	public void setViews(Bitmap b1, Bitmap b2, Bitmap b3, Bitmap b4) {
		img1 = (ImageView) findViewById(R.id.workspace1_pick);
		img2 = (ImageView) findViewById(R.id.workspace2_pick);
		img3 = (ImageView) findViewById(R.id.workspace3_pick);
		img4 = (ImageView) findViewById(R.id.workspace4_pick);
		img1.setImageBitmap(b1);
		img2.setImageBitmap(b2);
		img3.setImageBitmap(b3);
		img4.setImageBitmap(b4);
		img1.setOnClickListener(this);
		img2.setOnClickListener(this);
		img3.setOnClickListener(this);
		img4.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The four views map to 0 through 3, and any other id reports nothing.
		switch (v.getId()) {
		case R.id.workspace1_pick:
			onworkspaceselected.workspaceselected(0);
			break;
		case R.id.workspace2_pick:
			onworkspaceselected.workspaceselected(1);
			break;
		case R.id.workspace3_pick:
			onworkspaceselected.workspaceselected(2);
			break;
		case R.id.workspace4_pick:
			onworkspaceselected.workspaceselected(3);
			break;
		default:
			break;
		}
		// Runs for every tap, matched or not, before the dialog is dismissed.
		System.gc();
		dismiss();

	}
}
