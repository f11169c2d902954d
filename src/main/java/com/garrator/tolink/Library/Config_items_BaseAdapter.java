/*
 * Supplies rows from a list of string maps to a list widget, each row showing ztypename, an on/off
 * label from zenable, and either a button or an image depending on DragType. getView reuses
 * recycled row views through a ViewTag holder stored as the view's tag. Button clicks pass the
 * row's uid and ztypename to the owning Config_items_top through next_action, and datasort
 * forwards two positions to its sortlist. The adapter reads the caller's list object directly
 * rather than a copy.
 */
package com.garrator.tolink.Library;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrator.tolink.Config_items_top;
import com.garrator.tolink.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Config_items_BaseAdapter extends BaseAdapter {
	private LayoutInflater myInflater;
	private ViewTag viewTag;
	private Config_items_top mainActivity;
	private ArrayList<HashMap<String, String>> list = null;
	
	public Config_items_BaseAdapter(Config_items_top mainactivity,ArrayList<HashMap<String, String>> arrList) {
		mainActivity= mainactivity;
		myInflater = LayoutInflater.from(mainactivity);
		list = arrList;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// uid must parse as a long, or NumberFormatException is thrown.
		return Long.parseLong(list.get(position).get("uid"));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.listview_bt_adapter_2014,null);
			// The holder is built once per new view and kept as its tag, so recycled views skip
			// the findViewById lookups.
			convertView.setTag(viewTag = new ViewTag(
													(TextView) convertView.findViewById(R.id.TextView1),
													(TextView) convertView.findViewById(R.id.TextView2),
													(Button) convertView.findViewById(R.id.button1),
													(ImageView) convertView.findViewById(R.id.imageView1)));

		} else {
			viewTag = (ViewTag) convertView.getTag();
		}

		viewTag.text1.setText(list.get(position).get("ztypename"));
		// Each row map needs zenable and DragType values, since equals is called on them; only "Y"
		// gives the enabled label.
		viewTag.text2.setText(list.get(position).get("zenable").equals("Y") ? "啟用" : "關閉");

		// "open" shows the image and hides the button; any other value does the reverse.
		if (list.get(position).get("DragType").equals("open")) {
			viewTag.btn1.setVisibility(View.GONE);
			viewTag.image1.setVisibility(View.VISIBLE);
		} else {
			viewTag.btn1.setVisibility(View.VISIBLE);
			viewTag.image1.setVisibility(View.GONE);
		}

		// A fresh listener is attached on every bind because a recycled view may now show a
		// different position.
		viewTag.btn1.setOnClickListener(new ItemButton_Click(mainActivity,position));

		return convertView;
	}

	

	class ItemButton_Click implements View.OnClickListener {
		private int position;
		private Config_items_top mainActivity;
	
		
		ItemButton_Click(Config_items_top mainactivity,int position){
			mainActivity= mainactivity;
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// The row is read from the list at click time, so the uid reflects the list's contents
			// when the button is pressed.
			Log.d("devlog",	"ItemButton = "	+ list.get(position).get("uid"));
			mainActivity.next_action(list.get(position).get("uid"),list.get(position).get("ztypename"));
		}

	}
	
	public void datasort(int a1,int a2)
	{
		System.out.println("a1="+String.valueOf(a1)+",a2="+String.valueOf(a2));
		// Both positions go unchanged to the activity, which does the actual reordering.
		mainActivity.sortlist(a1, a2);
	}

	public class ViewTag {
		TextView text1,text2;
		Button btn1;
		ImageView image1;
		

		public ViewTag(TextView t1,TextView t2,Button b1,ImageView i1)
		{
			text1 = t1;
			text2 = t2;
			btn1 = b1;
			image1 = i1;
		}
	}


}
