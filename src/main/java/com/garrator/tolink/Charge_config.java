/*
 * Binds the entry settings screen to the "charge_config" preferences. The layout row opens a
 * two-choice dialog that stores and shows the pick at once. Each of the three checkboxes writes
 * "1" or "0" under its own key as it changes, and the last row opens Charge_config_field. Every
 * write commits right away, so Charge_expense sees new values the next time it reads them: the
 * layout in onResume and the remember options in initialize.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Entry settings in the "charge_config" preferences: layout "" (標準, Charge_expense) or "1"
 * (簡易, Charge_simple), and date, item, account "1" to remember the last one. Opens
 * Charge_config_field.
 */
public class Charge_config extends MyActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_config);
        include_TopCtrl("記帳設定");

        final SharedPreferences charge_config_data = getSharedPreferences("charge_config", 0);
        final TextView layout_tv = (TextView)findViewById(R.id.charge_config_layout_tv);
        // Any stored value other than "1", including the empty default, shows the standard label.
        layout_tv.setText(charge_config_data.getString("layout", "").equals("1")?"簡易":"標準");

        ((LinearLayout)findViewById(R.id.charge_config_layout_lo)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String[] List_text = {"標準","簡易"};
                new AlertDialog.Builder(Charge_config.this)
                        .setTitle("記帳畫面")
                        .setItems(List_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 1 stores "1". The standard choice stores an empty string
                                // rather than "0", which matches the empty default read above.
                                charge_config_data.edit().putString("layout", which==1?"1":"").commit();
                                layout_tv.setText(List_text[which]);
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });

        String[] keys = {"date","item","account"};
        int[] ids = {R.id.charge_config_date_cb, R.id.charge_config_item_cb, R.id.charge_config_account_cb};
        for(int i=0;i<keys.length;i++){
            // Copied to a final local so each checkbox listener keeps its own key.
            final String key = keys[i];
            CheckBox checkBox = (CheckBox)findViewById(ids[i]);
            // Unset keys read as "" and leave the box unchecked. The listener is attached only
            // after setChecked, so restoring the state writes nothing back.
            checkBox.setChecked(charge_config_data.getString(key, "").equals("1"));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    charge_config_data.edit().putString(key, isChecked?"1":"0").commit();
                }
            });
        }

        ((LinearLayout)findViewById(R.id.charge_config_field_lo)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Charge_config.this, Charge_config_field.class);
                startActivity(intent);
            }
        });
    }
}
