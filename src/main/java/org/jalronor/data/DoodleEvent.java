/*
 * One drawing event on a doodle canvas and its JSON wire form. The array's first object holds id
 * and type, plus color and sw for strokes or data for actions; for strokes it is followed by one
 * x/y object per point. The JSON constructor reads what toString writes, while image coordinates
 * and x/y ratios are held only in memory and never serialised.
 */
package org.jalronor.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoodleEvent {

	public static final String TYPE_STROKE = "stroke";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_ACTION = "action";

	private int imageTop;
	private int imageLeft;

	private float rx;
	private float ry;

	private String type;
	private String data;
	private int id;

	private int color;
	private float strokeWidth;

	private List<PathPoint> listPoint;

	/**
	 * Leaves the point list null, so addPathPoint, getStartPoint and stroke serialisation need one
	 * of the other constructors.
	 */
	public DoodleEvent(int id, String type, String data) {
		this.id = id;
		this.type = type;
		this.data = data;

	}

	public DoodleEvent(int id, String type, int color, float strokeWidth) {
		this.listPoint = new ArrayList<DoodleEvent.PathPoint>();
		this.id = id;
		this.type = type;
		this.color = color;
		this.strokeWidth = strokeWidth;
	}

	/**
	 * Throws JSONException on malformed input or missing keys, and NumberFormatException on
	 * non-numeric sw, x or y. An empty array leaves every field at its default, type included.
	 */
	public DoodleEvent(String jsonData) throws JSONException {
		listPoint = new ArrayList<DoodleEvent.PathPoint>();

		JSONArray data = new JSONArray(jsonData);
		float x, y;

		if (data.length() > 0) {

			// | id | type | color | sw | ---strokes---

			id = data.getJSONObject(0).getInt("id");
			type = data.getJSONObject(0).getString("type");

			if (type.equals(TYPE_STROKE)) {

				color = data.getJSONObject(0).getInt("color");
				strokeWidth = Float.parseFloat(data.getJSONObject(0).getString(
						"sw"));

				// Starts at 1 because index 0 is the header; for [header, {x:10,y:20},
				// {x:11,y:22}] this adds two points and getStartPoint gives (10,20).
				for (int i = 1; i < data.length(); i++) {
					x = Float.parseFloat(data.getJSONObject(i).getString("x"));
					y = Float.parseFloat(data.getJSONObject(i).getString("y"));

					listPoint.add(new PathPoint(x, y));
				}

			} else if (type.equals(TYPE_ACTION)) {
				this.data = data.getJSONObject(0).getString("data");
			}

		}
	}

	public void setImageCoords(int left, int top) {
		this.imageLeft = left;
		this.imageTop = top;
	}

	public void setRatioX(float value) {
		rx = value;
	}

	public void setRatioY(float value) {
		ry = value;
	}

	public int getImageTop() {
		return imageTop;
	}

	public int getImageLeft() {
		return imageLeft;
	}

	public float getRatioX() {
		return rx;
	}

	public float getRatioY() {
		return ry;
	}

	public void addPathPoint(float x, float y) {
		listPoint.add(new PathPoint(x, y));
	}

	/**
	 * Returns null when the event has no points.
	 */
	public PathPoint getStartPoint() {
		if(listPoint.size()>0)
			return listPoint.get(0);
		return null;
	}

	public String getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public int getId() {
		return id;
	}

	public int getColor() {
		return color;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller show up in toString.
	 */
	public List<PathPoint> getStrokes() {
		return listPoint;
	}

	/**
	 * Inner rather than static, so each point keeps a reference to its DoodleEvent and needs one
	 * to be created.
	 */
	public class PathPoint {

		private float x, y;

		public PathPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

	}

	/**
	 * A JSONException while filling the header is only printed, and the partial header is still
	 * emitted. Types other than stroke and action get just id and type.
	 */
	@Override
	public String toString() {
		JSONArray dataToSend = new JSONArray();
		JSONObject obj = new JSONObject();

		// | id | type | color | sw | ---strokes---

		try {
			obj.put("id", id);
			obj.put("type", type);

			if (type.equals(TYPE_STROKE)) {

				obj.put("color", color);
				obj.put("sw", strokeWidth);

			} else if (type.equals(TYPE_ACTION)) {
				obj.put("data", data);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		dataToSend.put(obj);

		if (type.equals(TYPE_STROKE)) {
			for (int i = 0; i < listPoint.size(); i++) {
				obj = new JSONObject();

				try {
					obj.put("x", listPoint.get(i).getX());
					obj.put("y", listPoint.get(i).getY());
					dataToSend.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return dataToSend.toString();
	}
}
