/*
 * Shows the item_top rows of the local SQLite database for one ptopid group as a list. It also
 * lets the user switch groups, open a row for editing, add a row through the web service, and
 * reload both item tables from the server. set_adapter is the only code that queries item_top,
 * rebuilds the static list and sets ptopid. The click handler, post_add, addItemTop and the nested
 * DragListAdapter all read those static fields, so they follow whichever group was loaded last.
 * Network calls run on plain threads, and newhander posts the list refresh back through the
 * Handler.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrator.tolink.Library.AES;
import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.WebService;
import com.garrator.tolink.Model.DragView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config_items_top_back extends MyActivity {
    private ListView menu_lv;
    /**
     * One map per row of the last query, keyed wid, uid, zenable, ztypename, zorder, ptopid and
     * DragType. It is static, so every instance and the static DragListAdapter share it, and its
     * positions match the shown adapter only until the next set_adapter call.
     */
    private static ArrayList<HashMap<String, String>> list;
    /**
     * Cursor over the wid column of the current group. addItemTop closes and reopens it,
     * addItemTop checks its row count against the limit, and post_add later reads its count and
     * last row, so addItemTop must run first.
     */
    private Cursor c;
    /**
     * The same view as menu_lv, looked up by the same id and cast to DragView. The sort button
     * flips its listview_dragstatus flag.
     */
    private DragView DragviewSwitch;
    /**
     * Current group key, written only by set_adapter. onResume parses it with Integer.parseInt, so
     * it must hold a numeric string.
     */
    private static String ptopid;

    private MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this, "GarraTor_db", null);
    private WebService webservice = new WebService();
    private ProgressDialog myDialog;
    /**
     * Built while the activity object is constructed, so it is bound to that thread's looper.
     * newhander relies on this to run list refreshes there rather than on the worker threads.
     */
    Handler handler = new Handler();
    Button Consumption_bt, income_bt, transfer_bt;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_items_top);
        include_TopCtrl("科目清單");
        Consumption_bt = (Button) findViewById(R.id.items_consumption_bt);
        income_bt = (Button) findViewById(R.id.items_income_bt);
        transfer_bt = (Button) findViewById(R.id.items_transfer_bt);
        Button add_bt = (Button) findViewById(R.id.items_add_bt);
        menu_lv = (ListView) findViewById(R.id.items_list_lv);
        Button update_bt = (Button) findViewById(R.id.items_update_bt);
        Button items_sort_bt = (Button) findViewById(R.id.items_sort_bt);
        DragviewSwitch = (DragView) findViewById(R.id.items_list_lv);

        // Loads group "1" with dragging closed, which also sets ptopid before onResume parses it.
        set_adapter("1", "close");
        menu_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The saved user name decides the path: one fixed guest name goes to Experience
                // instead of the edit screen.
                SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                String username = sp.getString("name", "");
                if (username.equals("guest@app.example")) {
                    Experience();
                } else {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    HashMap<String, String> item = new HashMap<String, String>();
                    // The position indexes the static list, which matches this ListView because
                    // the same set_adapter call that filled the list also set the adapter.
                    item = list.get(position);
                    bundle.putString("wid", item.get("wid"));
                    bundle.putString("uid", item.get("uid"));
                    bundle.putString("zenable", item.get("zenable"));
                    bundle.putString("ztypename", item.get("ztypename"));
                    bundle.putString("zorder", item.get("zorder"));
                    bundle.putString("ptopid", item.get("ptopid"));
                    intent.setClass(Config_items_top_back.this, Config_items_top_modify.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

            }
        });


        update_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog is shown before the worker starts, and both branches of the worker
                // dismiss it.
                myDialog = ProgressDialog.show(Config_items_top_back.this, "", "更新中請稍候...", true);
                new Thread(new Runnable() {
                    public void run() {
                        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                        String username = sp.getString("name", "");
                        String password = sp.getString("pass", "");
                        Map<String, String> params = new LinkedHashMap<String, String>();

                        params.put("username", username);
                        params.put("password", password);
                        params.put("api_key", getResources().getString(R.string.api_key));
                        params.put("lang", "zh_TW");

                        // The && short-circuits, so GetUserDate only runs when online. On failure
                        // the message depends on the flag: online but the sync returned false
                        // gives error_400, offline gives no_net.
                        boolean online = myfunction.checkInternetConnection(getApplicationContext());
                        if (online && GetUserDate(params)) {
                            myDialog.dismiss();
                            myfunction.showToast(getApplicationContext(), "更新完成");
                            // This code runs on the worker thread, so the reload is handed to
                            // newhander instead of calling set_adapter directly.
                            newhander();
                        } else {
                            myDialog.dismiss();
                            myfunction.showToast(getApplicationContext(), getString(online ? R.string.error_400 : R.string.no_net));
                        }


                    }
                }).start();
            }
        });

        items_sort_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips drag mode and reloads the current group, so each row's DragType becomes
                // "open" or "close" to match.
                DragviewSwitch.listview_dragstatus = !DragviewSwitch.listview_dragstatus;
                set_adapter(ptopid, DragviewSwitch.listview_dragstatus ? "open" : "close");

            }
        });

        Consumption_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                button_click(1);
            }
        });
        income_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                button_click(2);
            }
        });
        transfer_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The third button maps to group "23", not 3. button_click only has cases for 1, 2
                // and 23.
                button_click(23);
            }
        });


        add_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                addItemTop();
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-runs button_click for the current group, so returning from another screen rebuilds
        // the list from the database, restores the highlight and resets drag mode to "close".
        button_click(Integer.parseInt(ptopid));
    }

    /**
     * Opens Config_items_tree for one row. The current ptopid is passed under the key "type",
     * alongside the row's uid and a display name.
     */
    public void next_action(String uid, String top_name) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("type", ptopid);
        bundle.putString("top_name", top_name);
        intent.setClass(Config_items_top_back.this,
                Config_items_tree.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * All three buttons are first reset to bt_off. Then only the matching one is highlighted and
     * its group is loaded with dragging closed. Any other type leaves every button off and the
     * list unchanged.
     */
    public void button_click(int type) {
        Consumption_bt.setBackgroundColor(getResources().getColor(
                R.color.bt_off));
        income_bt
                .setBackgroundColor(getResources().getColor(R.color.bt_off));
        transfer_bt.setBackgroundColor(getResources()
                .getColor(R.color.bt_off));
        switch (type) {
            case 1:


                Consumption_bt.setBackgroundColor(getResources().getColor(
                        R.color.bt_on));
                set_adapter("1", "close");
                break;
            case 2:


                income_bt.setBackgroundColor(getResources().getColor(
                        R.color.bt_on));
                set_adapter("2", "close");
                break;
            case 23:


                transfer_bt.setBackgroundColor(getResources().getColor(
                        R.color.bt_on));
                set_adapter("23", "close");
                break;

        }
    }


    /**
     * Rebuilds the static list that both the click handler and DragListAdapter index into, and
     * shows it, so a position is only valid for the most recent call. The sort casts zorder to an
     * integer so that "10" comes after "9" instead of after "1". The type given here also becomes
     * the current ptopid.
     */
    public void set_adapter(String type, String DragType) {
        ptopid = type;
        // Only rows whose ptopid equals type are returned. ptopid is not a selected column, so it
        // is copied into each map from the argument instead.
        Cursor cursor = dbHelper.select("item_top", new String[]{"wid",
                        "uid", "zenable", "ztypename", "zorder"}, "ptopid=?",
                new String[]{type}, null, null,
                "CAST(zorder AS INTEGER)");

        list = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> item = new HashMap<String, String>();
        while (cursor.moveToNext()) {
            item = new HashMap<String, String>();
            item.put("wid", cursor.getString(0));
            item.put("uid", cursor.getString(1));
            item.put("zenable", cursor.getString(2));
            item.put("ztypename", cursor.getString(3));
            item.put("zorder", cursor.getString(4));
            item.put("ptopid", type);
            // Drag mode is stored in every row map because the adapter's row data is the only
            // thing carrying it per item.
            item.put("DragType",DragType);
            list.add(item);
        }
        cursor.close();
        // Only ztypename is bound, into textview1. The other keys ride along for the click handler
        // and DragListAdapter.
        menu_lv.setAdapter(new SimpleAdapter(this, list, R.layout.listview_one_adapter,
                new String[]{"ztypename"}, new int[]{R.id.textview1}));
    }


    /**
     * Sends one new item_top row to updateUserItem with urAction NEW. On success it inserts the
     * row locally with the uid the server returns, then reloads the list. Called from the add
     * dialog after addItemTop has opened c.
     */
    public void post_add(String name, String order, String enable) {
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        String username = sp.getString("name", "");
        String password = sp.getString("pass", "");
        JSONObject json = new JSONObject();
        try {
            // The wid sent is one more than the wid in the last row of c, as the cursor returns
            // it. Example: three rows whose last wid is "7" gives "8"; an empty group gives "1".
            int num = c.getCount();
            if (num != 0) {
                c.moveToLast();
                num = Integer.parseInt(c.getString(0)) + 1;
            } else {
                num = 1;
            }

            json.put("wid", String.valueOf(num));
            // A uid of "-1" is sent for the new row; the server's reply supplies the real uid
            // stored locally.
            json.put("uid", "-1");
            json.put("ptopid", ptopid);
            json.put("ztypename", name);
            json.put("zorder", order);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The params are built on the calling thread before the worker starts, and the worker only
        // reads them.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("api_key", getResources().getString(R.string.api_key));
        params.put("lang", "zh_TW");
        params.put("urAction", "NEW");
        params.put("searchLevel", "2");
        params.put("records", json.toString());

        new Thread(new Runnable() {

            @Override
            public void run() {
                String result[] = webservice.sendPostDataToInternet("updateUserItem", params);
                // A first element of "error" marks a failed request, and only then is the second
                // element skipped. Otherwise it holds the body, parsed as a JSON object.
                if (!result[0].equals("error")) {
                    try {

                        JSONObject j = new JSONObject(result[1]);
                        // A reply counts as success only when success_text is present. Otherwise
                        // error_text is shown, and a reply without either throws and falls into
                        // the catch.
                        if (j.isNull("success_text") == false) {
                            String uid = j.getString("uid");
                            // The local insert uses the server uid and leaves wid out, so the wid
                            // computed above is only sent, not stored.
                            dbHelper.insert("item_top",
                                    new String[]{"uid", "ptopid",
                                            "zenable", "ztypename", "zorder"},
                                    new String[]{uid, ptopid, enable,
                                            name, order});
                            myfunction.showToast(getApplicationContext(), "更新成功");
                            newhander();
                        } else {
                            myfunction.showToast(getApplicationContext(), j.get("error_text").toString());
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
                    }
                } else {
                    myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
                }


            }
        }).start();
    }

    /**
     * Posts a reload of the current group with dragging closed to the handler, so worker threads
     * can refresh the list without touching views themselves.
     */
    public void newhander() {
        handler.post(new Runnable() {
            public void run() {
                set_adapter(ptopid, "close");
            }
        });
    }

    /**
     * Replaces the local item tables with the server copy in two requests. item_top is emptied as
     * soon as the first reply holds a uid, item_tree only once the second reply holds one. If the
     * second request then fails, the method returns false with item_top already refilled and
     * item_tree as it was. The caller's params map is changed too: searchLevel ends as "3".
     */
    public boolean GetUserDate(Map<String, String> params) {
        try {
            // The caller's map is written here, so its searchLevel is "2" for the first request
            // whatever it held before.
            params.put("searchLevel", "2");
            String result[] = webservice.sendPostDataToInternet("getUserItems", params);
            if (!result[0].equals("error")) {

                JSONArray json = new JSONArray(result[1]);
                // Only the first element is checked for a uid. An empty array makes
                // getJSONObject(0) throw, which lands in the catch and returns false.
                if (json.getJSONObject(0).isNull("uid") == false) {
                    //全品刪除
                    dbHelper.delete("item_top", "", new String[]{});

                    for (int i = 0; i < json.length(); i++) {
                        // Server rows are inserted without wid, so wid values come from the local
                        // table, not the reply.
                        dbHelper.insert("item_top",
                                new String[]{"uid", "ptopid", "zenable",
                                        "ztypename", "zorder"},
                                new String[]{
                                        json.getJSONObject(i).getString(
                                                "uid"),
                                        json.getJSONObject(i).getString(
                                                "ptopid"),
                                        json.getJSONObject(i).getString(
                                                "zenable"),
                                        json.getJSONObject(i).getString(
                                                "ztypename"),
                                        json.getJSONObject(i).getString(
                                                "zorder")});
                    }


                    // The same map is reused for the second request; only searchLevel changes, to
                    // "3".
                    params.put("searchLevel", "3");
                    String result_tree[] = webservice.sendPostDataToInternet("getUserItems", params);
                    if (!result_tree[0].equals("error")) {
                        JSONArray json_tree = new JSONArray(result_tree[1]);
                        if (json_tree.getJSONObject(0).isNull("uid") == false) {
                            // item_tree is emptied only after the second reply passes its uid
                            // check, so a failed second request keeps the old tree rows.
                            dbHelper.delete("item_tree", "", new String[]{});
                            for (int i = 0; i < json_tree.length(); i++) {
                                dbHelper.insert("item_tree", new String[]{
                                                "uid", "ptopid", "ztypename",
                                                "zorder", "zcomuse",
                                                "ztypenote"},
                                        new String[]{
                                                json_tree.getJSONObject(i)
                                                        .getString("uid"),
                                                json_tree.getJSONObject(i)
                                                        .getString("ptopid"),
                                                json_tree.getJSONObject(i)
                                                        .getString("ztypename"),
                                                json_tree.getJSONObject(i)
                                                        .getString("zorder"),
                                                json_tree.getJSONObject(i)
                                                        .getString("zcomuse"),
                                                json_tree.getJSONObject(i)
                                                        .getString("ztypenote")});
                            }
                            return true;
                        } else {

                            return false;
                        }
                    } else {

                        return false;
                    }
                } else {

                    return false;
                }
            } else {
                return false;
            }

        } catch (JSONException e) {
            // On a parse error the dialog is dismissed and a toast shown here, and false is still
            // returned to the caller.
            myDialog.dismiss();
            myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_post));
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Checks the guest name and the row limit, then shows an input dialog whose add button passes
     * name, order and enable to post_add.
     */
    public void addItemTop() {
        if (c != null) {
            c.close();
        }
        // Reopens c on the wids of the current group. Its count decides the limit check, and
        // post_add later derives the new wid from it.
        c = dbHelper.select("item_top", new String[]{"wid"},
                "ptopid=?", new String[]{ptopid}, null, null, null);

        final SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        String username = sp.getString("name", "");
        String level = "";
        if (username.equals("guest@app.example")) {
            Experience();
        } else {
            // The member level comes from decrypting code1 with a key built from the saved uid. It
            // stays "" when decryption returns null.
            AES aes = new AES(myfunction.GetFormatUid(sp.getString("uid", "")),
                    getApplicationContext());
            if (aes.DecryptAES(sp.getString("code1", ""), true) != null) {
                level = aes.DecryptAES(sp.getString("code1", ""), true);
            }

            // Adding is allowed below 10 rows in the group, or at any count when the level is "V".
            // Example: 10 rows with level "" shows the limit message.
            if (c.getCount() < 10 || level.equals("V")) {
                if (myfunction.checkInternetConnection(getApplicationContext())) {
                    LayoutInflater inflater = LayoutInflater.from(Config_items_top_back.this);
                    final View dialogView = inflater.inflate(R.layout.dialog_adapter_items_add, null);

                    AlertDialog.Builder alertdDialog_builder = new AlertDialog.Builder(Config_items_top_back.this);
                    alertdDialog_builder.setTitle("新增主科目").setView(dialogView);
                    alertdDialog_builder.setNegativeButton(
                            R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });

                    alertdDialog_builder.setPositiveButton(
                            "新增",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    EditText name_ed = (EditText) dialogView.findViewById(R.id.EditText1);
                                    String name = name_ed.getText().toString();
                                    EditText order_ed = (EditText) dialogView.findViewById(R.id.EditText2);
                                    String order;
                                    // An empty order field defaults to "1". Other text is passed
                                    // on unchecked as a string.
                                    if (order_ed.getText().toString().equals("")) {
                                        order = "1";
                                    } else {
                                        order = order_ed.getText().toString();
                                    }
                                    CheckBox enable_ed = (CheckBox) dialogView.findViewById(R.id.checkBox1);
                                    // The checkbox maps to "Y" or "N"; unchecked gives "N".
                                    String enable = "N";
                                    if (enable_ed.isChecked()) {
                                        enable = "Y";
                                    }
                                    // An empty name closes the dialog with a message and posts
                                    // nothing.
                                    if (name.equals("")) {
                                        dialog.dismiss();
                                        myfunction.showToast(getApplicationContext(), "主科目名稱不能為空值");
                                    }else{
                                        post_add(name, order, enable);
                                    }

                                }
                            }).show();
                } else {
                    myfunction.showToast(getApplicationContext(), getResources().getString(R.string.no_net));
                }
            } else {
                myfunction.showToast(getApplicationContext(), "您目前的會員等級限制輸入10筆，如果有需歡迎加入VIP會員");
            }
        }
    }

    public void dd(Context context) {

    }

    /**
     * Static, so it has no activity instance. It works only through the static list and ptopid
     * fields of the outer class.
     */
    public static class DragListAdapter {

        //*************************************************************************拖曳>start


        public void getList(final Context context, int Dragnotation, int lastDragnotation) {
            // A separate helper is built from the given context because a static class cannot use
            // the outer activity's dbHelper.
            MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(context, "GarraTor_db", null);
            // Any exception, including a position outside list or a zorder that is not an integer,
            // is printed and swallowed.
            try {
                // Integer.valueOf followed by String.valueOf normalizes the stored text. Example:
                // "07" becomes "7", while "a" throws NumberFormatException.
                String new_zorderNumber = String.valueOf(
                        Integer.valueOf(list.get(Dragnotation).get("zorder"))
                );

                String items_wid = list.get(Dragnotation).get("wid");
                System.out.println("ptopid="+ptopid+"wid string="+items_wid+",new_zorderNumber="+new_zorderNumber);
                new Config_items_top().set_adapter(ptopid, "open");

            } catch (Exception e) {
                System.out.println("error=" + e.toString());
                e.printStackTrace();

            }
        }

//*************************************************************************拖曳>end
    }

}
