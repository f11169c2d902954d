/*
 * Shows seven checkboxes and a date-format choice, and stores them in the private
 * "charge_config_field" preferences as "1"/"0" strings plus a "datetype" code. onCreate loads the
 * stored values and fills in defaults for missing ones. It sets the boxes and wires the
 * select-all, clear-all and save buttons. Tapping the format row opens a list dialog through
 * SelectDialog, and return_select puts the pick into date_type_code. That pick stays only in
 * memory until the save button writes all eight keys, commits them and finishes the activity.
 */
package com.garrator.tolink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class Charge_config_field extends MyActivity {

    /**
     * Kept as a field, not a local, because return_select rewrites its label after a dialog pick.
     */
    TextView charge_date_format_txt;
    /**
     * Pending date-format code, either "datetime" or "date". It is set from preferences in
     * onCreate, replaced by return_select and written only by the save handler, so leaving without
     * saving discards a new pick.
     */
    String date_type_code = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_config_field);
        include_TopCtrl("欄位設定");

        final CheckBox charge_invoice_cb = (CheckBox) findViewById(R.id.charge_invoice_cb);
        final CheckBox charge_insmoney_cb = (CheckBox) findViewById(R.id.charge_insmoney_cb);
        final CheckBox charge_remark_cb = (CheckBox) findViewById(R.id.charge_remark_cb);
        final CheckBox charge_diary_cb = (CheckBox) findViewById(R.id.charge_diary_cb);
        final CheckBox charge_count_cb = (CheckBox) findViewById(R.id.charge_count_cb);
        final CheckBox charge_point_cb = (CheckBox) findViewById(R.id.charge_point_cb);
        final CheckBox charge_picture_cb = (CheckBox) findViewById(R.id.charge_picture_cb);
        final Button choose_all_bt = (Button) findViewById(R.id.choose_all_bt);
        final Button disable_all_bt = (Button) findViewById(R.id.disable_all_bt);
        final Button charge_save_bt = (Button ) findViewById(R.id.charge_save_bt);

        charge_date_format_txt = (TextView )findViewById(R.id.charge_date_format_txt);

        // Save reopens this same file name in private mode, so load and save share one store.
        SharedPreferences mySharedPreferences = getSharedPreferences("charge_config_field", Activity.MODE_PRIVATE);

        // A key that was never written reads as "", which the lines below treat as unset.
        String datetype = mySharedPreferences.getString("datetype", "");
        String invoice = mySharedPreferences.getString("invoice","");
        String insmoney = mySharedPreferences.getString("insmoney","");
        String remark = mySharedPreferences.getString("remark","");
        String diary = mySharedPreferences.getString("diary","");
        String count = mySharedPreferences.getString("count","");
        String point = mySharedPreferences.getString("point","");
        String picture = mySharedPreferences.getString("picture","");

        // Empty values become defaults: on a fresh store the format is "datetime" and every box
        // ends up checked. A stored "0" is kept as it is.
        date_type_code = datetype.equals("") ? "datetime":datetype;
                invoice = invoice.equals("") ? "1":invoice;
                insmoney = insmoney.equals("") ? "1":insmoney;
                remark = remark.equals("") ? "1":remark;
                diary = diary.equals("") ? "1":diary;
                count = count.equals("") ? "1":count;
                point = point.equals("") ? "1":point;
                picture = picture.equals("") ? "1":picture;

        // Any code other than "datetime", including "date", shows the shorter "日期" label.
        charge_date_format_txt.setText(
                        date_type_code.equals("datetime") ? "日期時間" : "日期"
                );
        // The format row (the text's parent) opens the format picker.
        ((View) charge_date_format_txt.getParent()).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Label and code arrays are parallel, so item 1 "日期" maps to code "date". The
                // "datetype" tag is passed along, but return_select does not read it.
                SelectDialog(new String[]{"日期時間", "日期"}, new String[]{"datetime", "date"}, "日期格式", "datetype");
            }
        });

        // Only the exact string "1" checks a box; "0" or any other stored text leaves it
        // unchecked.
        charge_invoice_cb.setChecked( invoice.equals("1") ? true : false );
        charge_insmoney_cb.setChecked(insmoney.equals("1") ? true : false );
        charge_remark_cb.setChecked( remark.equals("1") ? true : false );
        charge_diary_cb.setChecked( diary.equals("1") ? true : false );
        charge_count_cb.setChecked( count.equals("1") ? true : false );
        charge_point_cb.setChecked( point.equals("1") ? true : false );
        charge_picture_cb.setChecked( picture.equals("1") ? true : false );

        // Select-all and clear-all change only the on-screen boxes; nothing is stored until save
        // is tapped.
        choose_all_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                charge_invoice_cb.setChecked(true);
                charge_insmoney_cb.setChecked(true);
                charge_remark_cb.setChecked(true);
                charge_diary_cb.setChecked(true);
                charge_count_cb.setChecked(true);
                charge_point_cb.setChecked(true);
                charge_picture_cb.setChecked(true);
            }
        });

        disable_all_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                charge_invoice_cb.setChecked(false);
                charge_insmoney_cb.setChecked(false);
                charge_remark_cb.setChecked(false);
                charge_diary_cb.setChecked(false);
                charge_count_cb.setChecked(false);
                charge_point_cb.setChecked(false);
                charge_picture_cb.setChecked(false);
            }
        });

        charge_save_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writes all eight keys in one editor, so the stored state always matches the
                // screen as a whole. commit() writes synchronously before the toast and finish.
                SharedPreferences mySharedPreferences = getSharedPreferences("charge_config_field", Activity.MODE_PRIVATE);
                SharedPreferences.Editor myEditor = mySharedPreferences.edit();
                myEditor.putString("invoice", charge_invoice_cb.isChecked() ? "1":"0" );
                myEditor.putString("insmoney", charge_insmoney_cb.isChecked() ? "1":"0" );
                myEditor.putString("remark", charge_remark_cb.isChecked() ? "1":"0" );
                myEditor.putString("diary", charge_diary_cb.isChecked() ? "1":"0" );
                myEditor.putString("count", charge_count_cb.isChecked() ? "1":"0" );
                myEditor.putString("point", charge_point_cb.isChecked() ? "1":"0" );
                myEditor.putString("picture", charge_picture_cb.isChecked() ? "1":"0" );
                // Holds either the loaded value, "datetime" by default, or the latest dialog pick.
                myEditor.putString("datetype", date_type_code);
                myEditor.commit();
                myfunction.showToast(getApplicationContext(),"儲存完成");
                Charge_config_field.this.finish();
            }
        });



    }

    /**
     * Stores a single flag under col as "1" when checked, else "0", and commits on each call. The
     * key must match the names read in onCreate for the value to be loaded back.
     */
    private void save(String col, CheckBox cb){
        SharedPreferences mySharedPreferences = getSharedPreferences("charge_config_field", Activity.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();
        if ( cb.isChecked() ){
            myEditor.putString(col, "1");
        }else{
            myEditor.putString(col, "0");
        }
        myEditor.commit();
    }

    /**
     * Builds a list dialog whose item index picks both the label and the code, so List_code must
     * be at least as long as List_text. The neutral "取消" button has an empty listener, so the
     * dialog just closes and leaves the current choice.
     */
    private void SelectDialog(final String[] List_text,final String[] List_code,String btn_title,final String tag){
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
        MyAlertDialog.setTitle(btn_title);
        DialogInterface.OnClickListener ListListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                return_select(tag,List_text[which],List_code[which]);
            }
        };
        DialogInterface.OnClickListener CancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        MyAlertDialog.setItems(List_text, ListListener);
        MyAlertDialog.setNeutralButton("取消", CancelListener);
        MyAlertDialog.show();
    }

    /**
     * A null code falls back to the label itself, so a caller without codes stores the shown text.
     * The pick updates the label and date_type_code only; it is persisted by the save button.
     */
    private void return_select(String tag,String List_text,String List_val){
        if (List_val==null){
            List_val=List_text;
        }
        charge_date_format_txt.setText(List_text);
        date_type_code=  List_val;
    }

}
