/*
 * Shows the about screen and routes taps on its rows. With no network, a tap only shows a toast.
 * The first row opens the store listing in an external viewer, and every other row starts WebLink
 * with a type and an api value passed as extras.
 */
package com.garrator.tolink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class About extends MyActivity {
	private TextView versionText;
	
	@Override
   public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.about); 
		include_TopCtrl("關於");
		versionText = (TextView)findViewById(R.id.about_versionText);
		versionText.setText("2.10.7(111)");
	}
	
	public void click_layout(View v){
		Intent intent = new Intent();
		Bundle para = new Bundle();
		// Connectivity is checked before any row is handled, so an offline tap never starts an
		// activity.
		if (!myfunction.checkInternetConnection(getApplicationContext())) {
			myfunction.showToast(getApplicationContext(), "目前網路無法連線, 請開啟網路");
		}else {
			switch(v.getId()){
			case R.id.about_lo1:
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.garrator.tolink");
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
				break;
			case R.id.about_lo2:para.putString("type", "auto_login");
				para.putString("api","response");
				break;
			case R.id.about_lo3:para.putString("type", "weblink");
				para.putString("api","https://www.pocketledger.example/mobile/service.php" );
				break;
			default:para.putString("type", "weblink");
				para.putString("api","https://www.pocketledger.example/mobile/privacy.php" );
			}
			// The store row already started its own intent above, so only the rows that filled
			// para reach WebLink here.
			if(v.getId() != R.id.about_lo1){
				intent.setClass(this, WebLink.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(para);
				startActivity(intent);
			}
		}
	}
}
