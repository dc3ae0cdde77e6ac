// Stand-in for the maps API of Google Play services (a renderer, not rebuilt). It keeps the camera
// and markers it is given and shows them as text in a plain box; a tap on the box is a map click.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<Marker>();
	CameraUpdate camera;
	OnMapClickListener mapClickListener;
	OnMarkerClickListener markerClickListener;
	boolean myLocation, traffic;
	TextView box;

	View createView(Context context) {
		box = new TextView(context);
		box.setBackgroundColor(0xFFE0F0E0);
		box.setTextColor(0xFF000000);
		box.setMinHeight(200);
		box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap reports the camera's target, or null before any camera; the real map
				// reports the tapped point.
				if (mapClickListener != null)
					mapClickListener.onMapClick(camera == null ? null : camera.target);
			}
		});
		show();
		return box;
	}

	void show() {
		if (box == null)
			return;
		StringBuilder text = new StringBuilder("Map: ").append(camera == null ? "no camera" : camera);
		for (Marker marker : markers)
			text.append("\nmarker ").append(marker.getPosition());
		box.setText(text);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		show();
	}

	/**
	 * Jumps at once here; the real map animates.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		show();
		return marker;
	}

	public void clear() {
		markers.clear();
		show();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/**
	 * Stored but never called, so marker taps do nothing, unlike the real map.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocation = enabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		traffic = enabled;
	}
}
