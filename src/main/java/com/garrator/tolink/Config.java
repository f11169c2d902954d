/*
 * Builds the settings menu screen: a list of six fixed rows, each an icon and a title, bound to a
 * row layout through a SimpleAdapter. A tap on a row opens the matching settings screen, chosen
 * only by the row's position. A separate button opens a web help page in whichever app handles
 * viewing links. The order of the rows added to ad_bt must match the order of the switch cases.
 */
package com.garrator.tolink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Config extends MyActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		include_TopCtrl("設定");
		
		ListView lv=(ListView)findViewById(R.id.config_lv);
		Button bt=(Button)findViewById(R.id.config_description_bt);
		
		// Each map is one row. Its keys "icon" and "title" must match the from-array handed to the
		// adapter below, or that row's views stay empty.
		List<Map<String, Object>> ad_bt=new ArrayList<Map<String, Object>>();
        Map<String, Object> ad=new HashMap<String, Object>();
        ad=new HashMap<String, Object>();
        ad.put("icon", R.mipmap.icon23_edit);//item_icon
        ad.put("title", "帳號資訊");//item_title
        ad_bt.add(ad);
        
        ad=new HashMap<String, Object>();
        ad.put("icon", R.mipmap.icon06_edit);//item_icon
        ad.put("title", "功能設定");//item_title
        ad_bt.add(ad);
		
        ad=new HashMap<String, Object>();
        ad.put("icon", R.mipmap.icon24_edit);//item_icon
        ad.put("title", "科目清單");//item_title
        ad_bt.add(ad);
        
        ad=new HashMap<String, Object>();
        ad.put("icon", R.mipmap.icon10_edit);//item_icon
        ad.put("title", "事件日記");//item_title
        ad_bt.add(ad);
        
        ad=new HashMap<String, Object>();
        ad.put("icon", R.mipmap.icon25_edit);//item_icon
        ad.put("title", "幣別資訊");//item_title
        ad_bt.add(ad);

        ad=new HashMap<String, Object>();
        ad.put("icon", R.mipmap.icon01_edit);//item_icon
        ad.put("title", "常用地點");//item_title
        ad_bt.add(ad);

        // SimpleAdapter pairs the from-keys with the view ids by index, so "icon" fills
        // config_ad_img and "title" fills config_ad_title.
        SimpleAdapter adad=new SimpleAdapter (this,ad_bt,R.layout.config_adapter,
        		new String[]{"icon","title"},
        		new int[]{R.id.config_ad_img,R.id.config_ad_title,R.id.index_ad_in});
		lv.setAdapter(adad);
        
		//跳至各設定頁
		lv.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										Intent it=new Intent();
										// position is the row's index in ad_bt, so case 0 is the
										// first map added (the account row) and case 5 is the
										// last. Reordering the rows means reordering these cases,
										// and any position outside 0–5 does nothing.
										switch (position) {
										case 0:
							        		it.setClass(Config.this,Config_user.class);
							        		// FLAG_ACTIVITY_CLEAR_TOP makes Android finish any
							        		// activities above an existing instance of the target
							        		// in the task and bring that instance forward, instead
							        		// of stacking another copy.
							        		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        		startActivity(it);
							        		break;
										case 1:
											it.setClass(Config.this,Config_setting.class);
											it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        		startActivity(it);
											break;
										case 2:
											it.setClass(Config.this,Config_items_top.class);
							        		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        		startActivity(it);
											break;
										case 3:
											it.setClass(Config.this,Config_diary.class);
							        		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        		startActivity(it);
											break;
										case 4:
											it.setClass(Config.this,Config_currency.class);
							        		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        		startActivity(it);
											break;
										case 5:
											it.setClass(Config.this,Config_locs.class);
							        		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        		startActivity(it);
											break;
										}
									}
								});
		
		// An ACTION_VIEW intent with an https Uri lets the system pick an app, normally a browser,
		// to show the help page.
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it=new Intent();
				it.setAction(Intent.ACTION_VIEW);
				Uri uri=Uri.parse("https://www.ledger-app.example/mobile/books.php?uLv2=114#page120");
				it.setData(uri);
				startActivity(it);
			}
		});
	}
}
