/*
 * Shows three book settings as tappable rows, each with a text label. Tapping a row opens a list
 * dialog of choices; picking one stores its code in the "book_config" preferences and updates the
 * label at once. The keys, titles and choice tables share one index, so onCreate, the row
 * listeners and SelectDialog all refer to the same position.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Book settings: date order, default range and month start day, stored in "book_config" and read
 * by Book when it comes back.
 */
public class Book_config extends MyActivity {
    /**
     * For each key: row 0 the stored codes, row 1 the labels at the same index. defaults holds the
     * values Index writes when a key is empty, which are also what Book falls back to.
     */
    private static String[][] order = {new String[]{"1", "2"}, new String[]{"由遠到近", "由近到遠"}};
    private static String[][] range = {new String[]{"0", "1", "2"}, new String[]{"日", "月", "自訂"}};
    /**
     * Codes and labels are both "1" to "28": index 0 holds "1" and index 27 holds "28".
     */
    private static String[][] startday = new String[2][28];
    static {
        for (int i = 0; i < 28; i++) {
            startday[0][i] = String.valueOf(i + 1);
            startday[1][i] = String.valueOf(i + 1);
        }
    }
    private static String[] keys = {"date_order", "date_range", "date_startday"};
    private static String[] defaults = {"2", "0", "1"};
    private static String[] titles = {"日期排序", "預設查詢範圍", "月起始日"};
    /**
     * keys, defaults, titles, lists, row_ids and txt_ids must stay in the same order and length;
     * index 1 is always the date_range row.
     */
    private static String[][][] lists = {order, range, startday};
    /**
     * Maps each key to its label view; onCreate fills it before any dialog can open, so
     * SelectDialog's lookup finds the view.
     */
    private Map<String, TextView> map = new HashMap<>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_config);
        include_TopCtrl("查帳設定");
        SharedPreferences settings = getSharedPreferences("book_config", 0);
        int[] row_ids = {R.id.book_config_date_order, R.id.book_config_date_range, R.id.book_config_date_startday};
        int[] txt_ids = {R.id.book_config_date_order_txt, R.id.book_config_date_range_txt, R.id.book_config_date_startday_txt};
        for (int i = 0; i < keys.length; i++) {
            // A final copy of the index for the listener to capture.
            final int n = i;
            this.map.put(keys[i], (TextView) findViewById(txt_ids[i]));
            // An empty or unknown value shows the default's label.
            String text = label(lists[i], settings.getString(keys[i], ""));
            // For example, a stored "" for date_order gives null, so the default "2" is looked up
            // and "由近到遠" is shown.
            this.map.get(keys[i]).setText(text != null ? text : label(lists[i], defaults[i]));
            ((LinearLayout) findViewById(row_ids[i])).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Book_config.this.SelectDialog(lists[n][1], lists[n][0], titles[n], keys[n]);
                }
            });
        }
    }

    /**
     * Searches row 0 for the code and returns the label at the same index; a code that is absent,
     * or null, gives null.
     */
    private static String label(String[][] list, String code) {
        for (int i = 0; i < list[0].length; i++) {
            if (list[0][i].equals(code)) {
                return list[1][i];
            }
        }
        return null;
    }

    private void SelectDialog(final String[] List_text, final String[] List_code, String title, final String TAG_code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(List_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The labels and codes share indexes, so the tapped position saves the code and
                // shows the label.
                Book_config.this.save(TAG_code, List_code[which]);
                Book_config.this.map.get(TAG_code).setText(List_text[which]);
            }
        });
        // Cancel only closes the dialog and leaves the stored value unchanged.
        builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void save(String TAG_code, String code) {
        SharedPreferences.Editor editor = getSharedPreferences("book_config", 0).edit();
        editor.putString(TAG_code, code);
        // commit writes synchronously, so Book reads the new value when it comes back.
        editor.commit();
    }
}
