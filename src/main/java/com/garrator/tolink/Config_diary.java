package com.garrator.tolink;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Event diaries: the rows of the local diary table (downloaded at login and by Config_user's
 * update), each showing its title and "start ~ end" dates.
 */
public class Config_diary extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_diary);
		include_TopCtrl("事件日記");

		ListView lv = (ListView) findViewById(R.id.config_diary_lv);
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		Cursor c = dbHelper.select("diary", new String[]{"ztitle", "zstartdate", "zenddate"}, "", new String[]{}, null, null, "zstartdate DESC");
		while (c.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ztitle", c.getString(0));
			map.put("date", c.getString(1) + " ~ " + c.getString(2));
			list.add(map);
		}
		c.close();

		// listview_one_adapter_2014 is the two-text row Config_items_tree uses; its drag handle
		// stays hidden.
		lv.setAdapter(new SimpleAdapter(this, list, R.layout.listview_one_adapter_2014,
				new String[]{"ztitle", "date"},
				new int[]{R.id.TextView1, R.id.TextView2}));
	}
}
