/*
 * Abstract map activity that inflates a layout chosen by the subclass and binds the toolbar,
 * base-station, location, zoom and previous/next image controls. Each click is forwarded to an
 * empty hook that subclasses can override. Subclasses supply the map itself: centering, zoom,
 * popups, coordinate conversion and visibility tests. Location data comes from the hosting
 * MapApplication, which is cached in a static field during onCreate. That field must be set before
 * defaultCenter, getPoint, requestLocation or onDestroy use it. The visibility setters switch
 * controls between VISIBLE and GONE.
 */
package phb.map;

import android.app.Activity;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ValraTix.R;

public abstract class MapBase extends Activity {
	/**
	 * This field is static, so every MapBase instance shares it. It is assigned in onCreate from
	 * getApplication, so the application class must extend MapApplication or the cast throws.
	 */
	private static MapApplication app;
	private ImageView imgToolbar;
	private ImageView imgBasestation;
	private ImageView imglocation, imgZoomin, imgZoomout;
	private RelativeLayout lay_ChangeIndex;
	protected ImageView imgPrev;
	protected ImageView imgNext;
	public View popView = null;
	
	/**
	 * popupwindow
	 */
	protected abstract void initPopview();

	public abstract void setCenter(MPoint value, boolean animate);

	public abstract void setZoom(int zoom);

	public abstract void closePopup();

	protected abstract int getMapViewResId();

	protected abstract int getContentViewResId();

	protected abstract void onLocationChanged(Location loc);

	protected abstract int getZoom();
	
	// Coordinate converter
	public abstract Point getViewPoint(MPoint pt);
	
	public abstract Point getViewPoint(double lat, double lng);
	/**
	 * Whether the point is showing on the current view.
	 * 
	 * @param lat
	 * @param lng
	 */
	public abstract boolean pointIsVisible(double lat, double lng);

	/**
	 * Whether the point is showing on the current view.
	 * 
	 * @param pt
	 */
	public abstract boolean pointIsVisible(MPoint pt);
	
	public abstract Location getLocation();

	public interface OnOverItemPopup {
		public void onPopup(int index);
	};
	
	@Override
	protected void onDestroy() {
		// Destroying any map activity stops location updates on the shared application object.
		app.stopLocation();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MapApplication) getApplication();
		// The layout must contain every id looked up below, because each found view gets a click
		// listener right away.
		setContentView(getContentViewResId());
		
		imgToolbar = ((ImageView) findViewById(R.id.imgToolbar));
		imgBasestation = ((ImageView) findViewById(R.id.imgBasestation));
		imglocation = ((ImageView) findViewById(R.id.imglocation));
		imgZoomin = ((ImageView) findViewById(R.id.imgZoomin));
		imgZoomout = ((ImageView) findViewById(R.id.imgZoomout));
		lay_ChangeIndex = (RelativeLayout) findViewById(R.id.lay_ChangeIndex);
		imgPrev = (ImageView) findViewById(R.id.imgPrev);
		imgNext = (ImageView) findViewById(R.id.imgNext);

		// Each listener only delegates, so subclasses change behavior by overriding the onClick
		// hooks, not by replacing listeners.
		imgToolbar.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickToolBar(v);
			}
		});

		imgBasestation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBasestation(v);
			}
		});

		imgZoomin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickZoomin(v);
			}
		});

		imgZoomout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickZoomout(v);
			}
		});

		imglocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickLocation(v);
			}
		});

		imgPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPrev(v);
			}
		});

		imgNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickNext(v);
			}
		});

		// This runs last because it needs the views found above. The zoom and base-station buttons
		// keep the visibility given in the layout.
		initControlsVisible();
	}

	protected void initControlsVisible() {
		setChangeIndexVisible(false);
		setToolbarVisible(false);
		setLocationVisible(false);
	}

	protected void onClickToolBar(View v) {

	}

	protected void onClickBasestation(View v) {

	}

	protected void onClickLocation(View v) {

	}

	protected void onClickZoomin(View v) {

	}

	protected void onClickZoomout(View v) {

	}

	protected void onClickPrev(View v) {

	}

	protected void onClickNext(View v) {

	}

	/**
	 * The two zoom buttons are always shown or hidden together, and GONE also frees the space they
	 * take in the layout.
	 */
	public void setZoomVisible(boolean visible) {
		if (visible) {
			imgZoomin.setVisibility(View.VISIBLE);
			imgZoomout.setVisibility(View.VISIBLE);
		} else {
			imgZoomin.setVisibility(View.GONE);
			imgZoomout.setVisibility(View.GONE);
		}
	}

	public void setToolbarVisible(boolean visible) {
		if (visible) {
			imgToolbar.setVisibility(View.VISIBLE);
		} else {
			imgToolbar.setVisibility(View.GONE);
		}
	}

	public void setLocationVisible(boolean visible) {
		if (visible) {
			imglocation.setVisibility(View.VISIBLE);
		} else {
			imglocation.setVisibility(View.GONE);
		}
	}

	public void setBasestationVisible(boolean visible) {
		if (visible) {
			imgBasestation.setVisibility(View.VISIBLE);
		} else {
			imgBasestation.setVisibility(View.GONE);
		}
	}

	public void setChangeIndexVisible(boolean visible) {
		if (visible) {
			lay_ChangeIndex.setVisibility(View.VISIBLE);
		} else {
			lay_ChangeIndex.setVisibility(View.GONE);
		}
	}

	public void setCenter(MPoint value) {
		setCenter(value, false);
	}

	/**
	 * Prefers the application's current MPoint; if that is null, it builds one from the
	 * application's Location through MPoint.from.
	 */
	protected MPoint defaultCenter() {
		MPoint p = app.getPoint();
		if (p == null)
			p = MPoint.from(app.getLocation());
		return p;
	}

	public void requestLocation() {
		app.requestLocation();
	}

	/**
	 * Centers on the application's current point rather than on a point passed in by the caller.
	 */
	public void setCenter(boolean animate) {
		setCenter(app.getPoint(), animate);
	}

	public MPoint getPoint() {
		return app.getPoint();
	}
}
