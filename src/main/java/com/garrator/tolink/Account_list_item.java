/*
 * Adapter for the account list of MyAccount. Each position is drawn either as an account row or as
 * a one-line date label, chosen by the parallel type array. Row data comes from the list of string
 * maps, and number_decimal formats the balances. datasort forwards sorting back to the owning
 * activity.
 */
package com.garrator.tolink;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class Account_list_item extends BaseAdapter{

	private Context context = null;
	private List<HashMap<String, String>> list;
	/**
	 * Must have an entry for every list position: 0 draws an account row, 1 a larger padded label,
	 * and any other value a label with a fixed background colour.
	 */
	private int[] type;
	private MyAccount mainActivity;
	
	public Account_list_item(MyAccount ma,
			List<HashMap<String, String>> list,
			int[] type) {
		this.mainActivity = ma;
		this.context = mainActivity;
		this.list = list;
		this.type = type;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {	
		LayoutInflater in = LayoutInflater.from(this.context);
		if (type[position] == 0) {
			convertView = in.inflate(R.layout.listview_item_account_2014,null);
			String account_name = this.list.get(position).get("data_name");
			String account_type = this.list.get(position).get("data_type");
			String account_currency = this.list.get(position).get("data_currency");
			String account_status = this.list.get(position).get("data_status");
			String account_money = this.list.get(position).get("data_money");
			TextView tv1 = (TextView) convertView.findViewById(R.id.ItemTitle1);
			tv1.setText(account_name);
			TextView tv2 = (TextView) convertView.findViewById(R.id.ItemTitle2);
			tv2.setText(account_type);
			TextView tv3 = (TextView) convertView.findViewById(R.id.ItemTitle3);
			// Any status other than OPEN shows the closed label.
			account_status=account_status.equals("OPEN")?"啟用":"關閉";
			tv3.setText(account_status);
			TextView tv4 = (TextView) convertView.findViewById(R.id.ItemText1);
			tv4.setText(number_decimal(account_money,"2"));
			// data_money must parse as a number; a negative balance is drawn in red.
			if(Double.valueOf(account_money)<0) tv4.setTextColor(Color.RED);
			TextView tv5 = (TextView) convertView.findViewById(R.id.ItemText2);
			tv5.setText(account_currency);
			ImageView iv = (ImageView) convertView.findViewById(R.id.imageView1);
			// Each account row must carry a DragType value.
			if(this.list.get(position).get("DragType").equals("open")) iv.setVisibility(View.VISIBLE);
			
		}else{
			convertView = in.inflate(R.layout.listview_one_label,null);
			String datatime = this.list.get(position).get("title_message");
			TextView tvt = (TextView) convertView.findViewById(R.id.textview1);
			tvt.setText("更新日期:"+datatime);
			if(type[position] == 1){
				tvt.setPadding(15, 10, 10, 0);
				tvt.setTextSize(20);
			}else{
				convertView.setBackgroundColor(Color.parseColor("#FF88C2"));
			}
		}
		return convertView;
	}
	
	/**
	 * Rounds half up to the given number of places, then formats with grouping and at most two
	 * decimals, dropping trailing zeros. For example, "1234.5" with "2" becomes "1,234.5", and
	 * "-0.005" becomes "-0.01". Text that is not a number, or a decimal argument that is not an
	 * integer, yields "0".
	 */
	public String number_decimal(String tmp, String decimal){
		DecimalFormat mFormat= new DecimalFormat();
		mFormat.applyPattern("###,##0.##");
		try{
			return mFormat.format(new BigDecimal(tmp).setScale(Integer.parseInt(decimal), BigDecimal.ROUND_HALF_UP));
		}catch(Exception ex){
			return "0";
		}
	}

	/**
	 * Passes both values unchanged to MyAccount.sortlist.
	 */
	public void datasort(int data, int type) {
		mainActivity.sortlist(data, type);
	}

}
