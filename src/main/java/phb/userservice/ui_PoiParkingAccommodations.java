/*
 * Shows a map screen with three buttons, each searching near the current map point for a fixed
 * keyword. The layout comes from getContentViewResId, and each button calls the inherited
 * two-argument search with the point from BaiduMapBase.app and one entry of poikeys. The
 * one-argument search override has an empty body.
 */
package phb.userservice;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ValraTix.R;

import phb.map.BaiduMapBase;
import phb.map.MPoint;

/**
 * poi周边停车点和驿站; 
 */
public class ui_PoiParkingAccommodations extends ui_PoiSearch {

	@Override
	protected int getContentViewResId() {
		return R.layout.ui_map_poiparkingaccommodations;
	}
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
    	super.onCreate(savedInstanceState);  
    	button_a = (Button) findViewById(R.id.button_a);
    	button_b = (Button) findViewById(R.id.button_b);
    	button_c = (Button) findViewById(R.id.button_c);
    	// Buttons a, b and c pass poikeys entries 0, 1 and 2, and the point is read at click time
    	// rather than when the screen is created.
    	button_a.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				search(BaiduMapBase.app.getPoint(), poikeys[0]);
			}
		});
    	button_b.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				search(BaiduMapBase.app.getPoint(), poikeys[1]);
			}
		});
    	button_c.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				search(BaiduMapBase.app.getPoint(), poikeys[2]);
			}
		});    	
    }
    
    
    private Button button_a, button_b, button_c;        
	/**
	 * The index positions line up with the order of the buttons.
	 */
	private String[] poikeys = new String[] { "酒店", "饭馆", "物流园区", "停车场" };
	
	@Override	
	public void search(MPoint point) {
		
	}

}
