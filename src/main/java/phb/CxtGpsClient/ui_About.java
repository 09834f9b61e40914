/*
 * About screen: shows the ui_about layout under the aboutApp title and hands its list view to
 * YxdAboutList to fill.
 */
package phb.CxtGpsClient;

import android.os.Bundle;
import android.widget.ListView;

import com.ValraTix.R;

import GalviZa.YxdActivity;
import ui.common.YxdAboutList;

/**
 * 关于: version, welcome page, update check, agreement, feedback and share (YxdAboutList).
 */
public class ui_About extends YxdActivity {
	@Override
	public int getContentView() {
		return R.layout.ui_about;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.aboutApp);
		// A missing lstView id would hand null to YxdAboutList.
		new YxdAboutList(this, (ListView) findViewById(R.id.lstView)).show();
	}
}
