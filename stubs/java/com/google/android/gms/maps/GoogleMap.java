/*
 * Markers and info windows here are live child views of one FrameLayout, unlike the real map,
 * which renders them into its own surface; so views inside an adapter's info window can take their
 * own clicks here, where on a device only the whole window's click reaches
 * OnInfoWindowClickListener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' GoogleMap (not served by any registry), written from this
 * project's calls. It keeps markers, the camera and the listeners, and draws on a plain view (no
 * tiles): each marker's icon at its place around the camera's centre (a flat projection of 256
 * pixels per 360 degrees at zoom 0), a click on it reaching OnMarkerClickListener (then, unless
 * that returns true, the info window is shown and the camera centred on it), a long press on a
 * draggable one starting a drag that reports to OnMarkerDragListener, and the shown info window,
 * whose click reaches OnInfoWindowClickListener.
 */
public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	final FrameLayout view;
	private final Map<Marker, ImageView> markers = new LinkedHashMap<Marker, ImageView>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMarkerDragListener onMarkerDragListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private Marker infoWindowMarker;
	private View infoWindow;
	private Marker dragged;

	GoogleMap(Context context) {
		view = new FrameLayout(context) {
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				placeMarkers();
			}
		};
		view.setBackgroundColor(Color.rgb(229, 227, 223));
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(this, options);
		ImageView icon = new ImageView(view.getContext());
		// A marker without an icon gets the platform's my-location drawable here, whereas the real
		// map draws its default red pin.
		icon.setImageResource(options.getIcon() != null ? options.getIcon().getResourceId()
				: android.R.drawable.ic_menu_mylocation);
		icon.setContentDescription(options.getTitle());
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
					moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
				}
			}
		});
		icon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!marker.isDraggable())
					return false;
				dragged = marker;
				if (onMarkerDragListener != null)
					onMarkerDragListener.onMarkerDragStart(marker);
				return true;
			}
		});
		icon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (dragged != marker)
					return false;
				marker.setPosition(toLatLng(v.getLeft() + event.getX(), v.getTop() + event.getY()));
				view.requestLayout();
				if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					if (onMarkerDragListener != null)
						onMarkerDragListener.onMarkerDrag(marker);
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP
						|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					dragged = null;
					v.setPressed(false);
					if (onMarkerDragListener != null)
						onMarkerDragListener.onMarkerDragEnd(marker);
				}
				return true;
			}
		});
		markers.put(marker, icon);
		view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		return marker;
	}

	/** Removes every marker and the info window. */
	public void clear() {
		hideInfoWindow(infoWindowMarker);
		for (ImageView icon : markers.values())
			view.removeView(icon);
		markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null)
			target = update.target;
		if (!Float.isNaN(update.zoom))
			zoom = update.zoom;
		view.requestLayout();
	}

	/** Moves at once; the callback, if any, is told it finished. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/**
	 * Hands the callback, on a later turn of the main loop as the map does, a bitmap of the map
	 * view as drawn then (laid out at the screen's width and half its height if it was never laid
	 * out).
	 */
	public void snapshot(final SnapshotReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSnapshotReady(draw());
			}
		});
	}

	private Bitmap draw() {
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			DisplayMetrics dm = view.getResources().getDisplayMetrics();
			view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels / 2, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, dm.widthPixels, dm.heightPixels / 2);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Used by Marker.showInfoWindow: shows the adapter's window (or its contents, or the title and
	 * snippet, in a white frame) above the marker, in place of any other.
	 */
	public void showInfoWindow(final Marker marker) {
		hideInfoWindow(infoWindowMarker);
		Context context = view.getContext();
		View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
		if (window == null) {
			View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
			if (contents == null) {
				TextView text = new TextView(context);
				text.setTextColor(Color.BLACK);
				text.setText(marker.getSnippet() == null ? marker.getTitle()
						: marker.getTitle() + "\n" + marker.getSnippet());
				contents = text;
			}
			// an adapter may hand back the same view each time (the real map only draws it)
			if (contents.getParent() != null)
				((ViewGroup) contents.getParent()).removeView(contents);
			FrameLayout frame = new FrameLayout(context);
			frame.setBackgroundColor(Color.WHITE);
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			frame.setPadding(pad, pad, pad, pad);
			frame.addView(contents);
			window = frame;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null)
					onInfoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		infoWindowMarker = marker;
		infoWindow = window;
		view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	/** Used by Marker.hideInfoWindow. */
	public void hideInfoWindow(Marker marker) {
		if (marker == null || marker != infoWindowMarker)
			return;
		view.removeView(infoWindow);
		infoWindow = null;
		infoWindowMarker = null;
	}

	private double degreesPerPixel() {
		return 360.0 / (256.0 * Math.pow(2, zoom));
	}

	/**
	 * Latitude changes linearly with pixels here; the real map uses the Mercator projection, so
	 * away from the equator markers and dragged positions land at other heights than on a device.
	 */
	private LatLng toLatLng(float x, float y) {
		return new LatLng(target.latitude - (y - view.getHeight() / 2f) * degreesPerPixel(),
				target.longitude + (x - view.getWidth() / 2f) * degreesPerPixel());
	}

	/** Puts each icon's bottom centre on its position and the info window above its marker. */
	private void placeMarkers() {
		for (Map.Entry<Marker, ImageView> e : markers.entrySet()) {
			ImageView icon = e.getValue();
			LatLng p = e.getKey().getPosition();
			int x = (int) (view.getWidth() / 2f + (p.longitude - target.longitude) / degreesPerPixel());
			int y = (int) (view.getHeight() / 2f - (p.latitude - target.latitude) / degreesPerPixel());
			int w = icon.getMeasuredWidth();
			int h = icon.getMeasuredHeight();
			icon.layout(x - w / 2, y - h, x + w / 2, y);
			if (e.getKey() == infoWindowMarker) {
				int ww = infoWindow.getMeasuredWidth();
				int wh = infoWindow.getMeasuredHeight();
				infoWindow.layout(x - ww / 2, y - h - wh, x - ww / 2 + ww, y - h);
			}
		}
	}
}
