/*
 * Lets the user pick two account filters, a type code and a status code, and keeps both in the
 * account_config preferences. On create it reads the stored codes, shows the matching labels and
 * writes defaults for any key that is still empty. Tapping either row opens a list dialog, and the
 * choice is saved and shown at once. The static tables and the map from preference key to TextView
 * tie the dialog, the labels and the saved keys together.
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

public class Account_config extends MyActivity {
    /**
     * Row 0 holds the codes that are saved and row 1 the labels shown. The two rows must stay
     * aligned by index, because a dialog choice picks the same index from each.
     */
    private static String[][] ac_type = {new String[]{"0", "1", "2", "3", "4"}, new String[]{"不限", "現金", "信用卡", "金融帳戶", "虛擬帳戶"}};
    private static String[][] ac_status = {new String[]{"NONE", "OPEN", "CLOSE"}, new String[]{"不限", "啟用", "關閉"}};
    /**
     * Keyed by preference name, so SelectDialog can update the label for whichever key it was
     * given.
     */
    private Map<String, TextView> map = new HashMap<>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_config);
        include_TopCtrl("設定");
        SharedPreferences settings = getSharedPreferences("account_config", 0);
        String field_type = settings.getString("field_type", "");
        String file_status = settings.getString("file_status", "");
        this.map.put("field_type", (TextView) findViewById(R.id.account_field_type_text));
        this.map.put("file_status", (TextView) findViewById(R.id.account_file_status_txt));
        this.map.get("field_type").setText("不限");
        // The parsed code is used as the label index, which works because each type code equals
        // its own position. A stored "3" shows ac_type[1][3], and an unknown code keeps the
        // default label set just above.
        for (int i = 0; i < ac_type[0].length; i++) {
            if (field_type.equals(ac_type[0][i])) {
                this.map.get("field_type").setText(ac_type[1][Integer.parseInt(field_type)]);
                break;
            }
        }
        if (file_status.equals("OPEN")) {
            this.map.get("file_status").setText("啟用");
        } else if (file_status.equals("CLOSE")) {
            this.map.get("file_status").setText("關閉");
        } else {
            this.map.get("file_status").setText("不限");
        }
        // Defaults are written only after the labels are set, so the first visit shows the default
        // labels and later visits read "0" and "NONE".
        if (field_type.equals("")) {
            save("field_type", "0");
        }
        if (file_status.equals("")) {
            save("file_status", "NONE");
        }
        for (int linear_id : new int[]{R.id.account_field_type, R.id.account_file_status}) {
            LinearLayout linear_tmp = (LinearLayout) findViewById(linear_id);
            if (linear_tmp != null) {
                linear_tmp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.account_field_type:
                                Account_config.this.SelectDialog(Account_config.ac_type[1], Account_config.ac_type[0], "類型", "field_type");
                                return;
                            // Taps on the label itself fall through to the default and do nothing;
                            // only the two row layouts get this listener.
                            case R.id.account_field_type_text:
                            default:
                                return;
                            case R.id.account_file_status:
                                Account_config.this.SelectDialog(Account_config.ac_status[1], Account_config.ac_status[0], "狀態", "file_status");
                                return;
                        }
                    }
                });
            }
        }
    }

    private void SelectDialog(final String[] List_text, final String[] List_code, String title, final String TAG_code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        DialogInterface.OnClickListener AdapterDialogOnClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The tapped index selects both the saved code and the shown label, so picking
                // index 2 on the status list saves "CLOSE".
                Account_config.this.save(TAG_code, List_code[which]);
                Account_config.this.map.get(TAG_code).setText(List_text[which]);
            }
        };
        DialogInterface.OnClickListener CancelOnClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.setItems(List_text, AdapterDialogOnClick);
        builder.setNeutralButton("取消", CancelOnClick);
        builder.show();
    }

    private void save(String TAG_code, String code) {
        SharedPreferences.Editor editor = getSharedPreferences("account_config", 0).edit();
        editor.putString(TAG_code, code);
        // commit writes synchronously, so the choice is stored before this method returns.
        editor.commit();
    }
}
