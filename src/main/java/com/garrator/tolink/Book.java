/*
 * Shows the user's bookkeeping records (expenses, incomes and transfers) for one day, for a month
 * that starts on a configured day, or for a custom range, and opens the matching editor when a row
 * is tapped. On start it checks login and an optional local password, loads account, category and
 * currency lookups from the local database, and then fills the list. With a network connection it
 * first fetches records from a web service on a background thread; in every case it then appends
 * rows from the local expense, income and transfer tables, sorts them by date and binds them to
 * the list view. The fields strdate, enddate and selectDateType hold the selected range and mode,
 * and every navigation path updates them before calling get_adapter. While rows are built,
 * per-currency totals collect in three maps that the statistics dialog converts into the default
 * currency.
 */
package com.garrator.tolink;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrator.tolink.Library.AES;
import com.garrator.tolink.Library.WebService;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * dbHelper, myfunction, globalVariable, include_TopCtrl, getcount, checkAndUpload and Experience
 * are used here but declared in MyActivity or its ancestors.
 */
public class Book extends MyActivity {
    private Intent intent;
    /**
     * account_data maps an account uid to its currency id. The other three maps hold, for each
     * currency id, the running total of expense, income or transfer amounts in the loaded rows,
     * stored as a decimal string. get_adapter replaces all three maps before each reload, so the
     * totals always match the rows in list.
     */
    private Map<String, String> account_data,income_array, expense_array ,transfer_array;
    private final WebService webservice = new WebService();
    private ListView list_lv;
    private Button date_last, date_next, count_bt, config_bt, new_bt, description_bt, reload_bt;
    /**
     * my_ids and my_name are parallel arrays. Index 0, 1 and 2 are the day, month and custom-range
     * buttons and match the values of selectDateType, so my_ids[selectDateType] is the active
     * button.
     */
    private final int[] my_ids = new int[]{R.id.book_date_bt, R.id.book_month_bt, R.id.book_custom_bt};
    private final String[] my_name = new String[]{"date_bt", "month_bt", "custom_bt"};
    /**
     * Holds the three range buttons under the names in my_name, so the current highlight can be
     * switched off by index.
     */
    private final Map<String, Button> map = new HashMap<>();
    /**
     * Lookup tables that getAcountItem fills once per onCreate: account uid to account name, top
     * category uid to name, and sub-category uid to name. Both row builders resolve the displayed
     * names through these tables.
     */
    private final Map<String, String> map_account = new HashMap<>();
    private final Map<String, String> map_itemtop = new HashMap<>();
    private final Map<String, String> map_itemtree = new HashMap<>();
    private final String type = "root";
    private TextView selectday_tv;
    /**
     * Either "today" or "range". It picks the SQL selection in set_adapter_root and the end date
     * of the cloud request, and onResume reloads with it.
     */
    private String Period = "today";
    /**
     * Carries the text bound to the type cell over to the money cell of the same row, so the
     * list's ViewBinder can colour the amount.
     */
    private String tag_type = "";
    /**
     * Set by the cloud loader: 0 when every name resolved, 1 when a category is unknown locally, 2
     * when an account is unknown locally.
     */
    private int unidentify_item = 0;
    /**
     * 0 is single day, 1 is configured month, 2 is custom range. It indexes my_ids and my_name.
     */
    private int selectDateType = 0;
    /**
     * One cursor field is shared by every query; each loop closes it before the next select reuses
     * it.
     */
    private Cursor c=null;
    /**
     * Row maps for the list view. The cloud thread appends to it and the UI thread appends local
     * rows after that. setlist hands the adapter a copy, so clearing this list does not change
     * what is already displayed.
     */
    private final List<Map<String, Object>> list = new ArrayList<>();
    /**
     * The selected range, with both ends inclusive. In day mode both ends are the same day, and
     * onCreate and date_change may even point them at the same Date object.
     */
    private Date strdate = new Date(), enddate = new Date();
    private final Date configStrDate = new Date();
    private String start_title = "";
    /**
     * Values from the "book_config" preferences: "1" sorts oldest first, and the start day is the
     * day of the month on which a month period begins.
     */
    private String book_config_date_order = "1";
    private String book_config_date_startday="1";
    private SharedPreferences sprefUser;
    /**
     * Tell onResume whether to recreate the whole activity (after the config screen) or only
     * reload rows (after an editor screen).
     */
    private boolean onResumeRefreshActivity=false,onResumeRefreshAdapter=false;

    /**
     * Orders row maps by their zdate string parsed as yyyy-MM-dd. parse(String) ignores text after
     * the day, such as a time, so two rows on the same day compare equal. List.sort is stable, so
     * those rows keep their insertion order (cloud rows first, then local rows).
     */
    public class ComparatorUser implements Comparator<Map<String, Object>> {
        @SuppressLint("SimpleDateFormat")
        @Override
        public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
            SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyy-MM-dd");
            Long ldate = null;
            ;
            Long rdate = null;

            try {
                ldate = myFmt2.parse(lhs.get("zdate").toString()).getTime();
                rdate = myFmt2.parse(rhs.get("zdate").toString()).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Only "1" gives ascending dates. Any other value, including the empty default that
            // getSprefBookConfig reads when nothing is saved, puts the newest day first.
            if (book_config_date_order.equals("1")) {
                return Long.compare(ldate, rdate);
            } else {
                return Long.compare(rdate, ldate);
            }
        }
    }

    ;
    /**
     * Shared yyyy-MM-dd formatter for query arguments, cloud request dates, picker results and
     * zdate parsing. Its lenient parse also accepts single-digit months and days.
     */
    private final SimpleDateFormat sdfmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
    /**
     * Working calendar used only by date_change to step single days and custom windows.
     */
    private final Calendar cal = Calendar.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book);
        expense_array = new HashMap<>();
        income_array = new HashMap<>();
        transfer_array = new HashMap<>();
        date_last = (Button) findViewById(R.id.book_date_last_bt);
        date_next = (Button) findViewById(R.id.book_date_next_bt);
        list_lv = (ListView) findViewById(R.id.book_lv);
        selectday_tv = (TextView) findViewById(R.id.book_selectday_tv);
        count_bt = (Button) findViewById(R.id.book_count_bt);
        new_bt = (Button) findViewById(R.id.book_new_bt);
        config_bt = (Button) findViewById(R.id.book_config_bt);
        reload_bt = (Button) findViewById(R.id.book_reload_bt);
        description_bt = (Button) findViewById(R.id.book_description_bt);
        sprefUser = getSharedPreferences("user", Context.MODE_PRIVATE);
        include_TopCtrl("查帳");
        // The book config must be read before reset_RangeDayToConfig and itemOnClickInitialize,
        // because both depend on selectDateType and on the configured start day.
        getSprefBookConfig();

        // checkLogged may start Login and finish this activity, but onCreate still runs to the
        // end.
        checkLogged();
        checkLocked();
       reset_RangeDayToConfig();

        itemOnClickInitialize();
        // Month mode labels the range with year and month only. Day and custom modes collapse the
        // range to the single day strdate, so a custom range starts as one day.
        if (selectDateType == 1) {
            SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM");
            selectday_tv.setText(myFmt3.format(strdate));
        } else {
            enddate = strdate;
            SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-ddE");
            selectday_tv.setText(myFmt3.format(strdate));
        }
        // Lookups must be loaded before the first query, because each row resolves account and
        // category names through them.
        getAcountItem();
        list.clear();
        get_adapter(Period);
        Log.i("Test", "Period1="+Period);

    }

    /**
     * Reads the list preferences. An empty date_range gives day mode; "1" or "2" gives month or
     * custom mode, and both of those set Period to "range".
     */
    private void getSprefBookConfig() {

        // get sharedPreferences
        SharedPreferences spref = getSharedPreferences("book_config", MODE_PRIVATE);
        book_config_date_order = spref.getString("date_order", "");
        String range_tmp = spref.getString("date_range", "");
        book_config_date_startday = spref.getString("date_startday", "1");
        selectDateType = (range_tmp.equals("")) ? 0 : Integer.parseInt(range_tmp);
        Period = (selectDateType == 0) ? "today" : "range";

    }

    /**
     * Sends the user to Login when no name is stored, or when code1 is empty while GetFormatUid of
     * the stored uid returns non-null. CLEAR_TOP plus finish removes this screen from the back
     * stack.
     */
    private void checkLogged() {

        if (sprefUser.getString("name", "").equals("") ||
                (sprefUser.getString("code1", "").equals("") && (myfunction.GetFormatUid(sprefUser.getString("uid", ""))) != null )) {
            myfunction.showToast(getApplicationContext(),"請先登入,才能繼續使用功能喔");
            intent = new Intent();
            intent.setClass(this, Login.class);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        }
    }
    private String password_local="";
    /**
     * Shows the password prompt only when the "setting" preferences have pass equal to "true" and
     * globalVariable.InputPassOver is still empty. LockDialog sets that value to "over" after a
     * correct entry, so later checks skip the prompt while it stays set.
     */
    private void checkLocked() {
        SharedPreferences sprefSetting = getSharedPreferences("setting", MODE_PRIVATE);
         password_local = sprefSetting.getString("password", "");
         String lock = sprefSetting.getString("pass", "");
        globalVariable = (GlobalVariable)getApplicationContext();
        String begining = globalVariable.InputPassOver;

        if (lock.equals("true") && begining.equals("")) {
            LockDialog();
        }
    }

    /**
     * Fills the lookup maps from four tables. With duplicate uids the last row read wins.
     * account_data is read in zorder so each account maps to its currency id, and each currency
     * row becomes a map of its cht name, decimal setting and rate, keyed by cuid.
     */
    private void getAcountItem() {

        c = dbHelper.select("account_data",
                new String[]{"uid", "zaccname"}, "",
                null, null, null, null);
        while (c.moveToNext()) {
            map_account.put(c.getString(0), c.getString(1));
        }
        c.close();

        c = dbHelper.select("item_top",
                new String[]{"uid", "ztypename"}, "",
                null, null, null, null);
        while (c.moveToNext()) {
            map_itemtop.put(c.getString(0), c.getString(1));
        }
        c.close();

        c = dbHelper.select("item_tree",
                new String[]{"uid", "ztypename"}, "",
                null, null, null, null);
        while (c.moveToNext()) {
            map_itemtree.put(c.getString(0), c.getString(1));
        }
        c.close();
        c = dbHelper.select("account_data",
                new String[]{"uid", "pgcurrency"}, "",
                null, null, null, "zorder");
        account_data = new HashMap<>();
        while (c.moveToNext()) {
            account_data.put(c.getString(0), c.getString(1));
        }
        c.close();

        c = dbHelper.select("currency",
                new String[]{"cuid", "cht", "decimal", "rate"}, "",
                new String[]{}, null, null, null);
        Map<String, String> map = new HashMap<>();
        Map<String, String> map2 = new HashMap<>();
        // Replaces the field-initialised map, so currency only holds what this call read.
        currency = new HashMap<>();
        while (c.moveToNext()) {
            map.put(c.getString(0), c.getString(1));
            map2.put(c.getString(0), c.getString(2));
            HashMap<String, String> hashmap = new HashMap<String, String>();
            hashmap.put("cht", c.getString(1));
            hashmap.put("decimal", c.getString(2));
            hashmap.put("rate", c.getString(3));
            currency.put(c.getString(0), hashmap);
        }
        c.close();
    }

    private HashMap<String, HashMap<String, String>> currency = new HashMap<>();

    /**
     * Highlights the button whose index equals selectDateType and wires every control on the
     * screen. It must run after getSprefBookConfig has set selectDateType.
     */
    private void itemOnClickInitialize() {
        int i = 0;
        while (i < my_ids.length) {
            Button button = (Button) findViewById(my_ids[i]);
            if (button != null) {

                map.put(my_name[i], button);
                if (i == selectDateType) {
                    map.get(my_name[i]).setBackgroundColor(getResources().getColor(R.color.bt_on));
                } else {
                    map.get(my_name[i]).setBackgroundColor(getResources().getColor(R.color.bt_off));
                }
                button.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        button_click(v.getId());
                    }
                });
            }
            i += 1;
        }
        date_last.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                date_change("last");
            }
        });
        date_next.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                date_change("next");
            }
        });
        selectday_tv.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Custom mode needs both ends, so it gets the two-picker dialog. Day and month
                // modes pick a single date.
                if (selectDateType == 2)
                    InputDialog();
                else {
                    InputDialogOne();
                }
            }
        });
        new_bt.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                new_bt_click();

            }
        });
        // Writes the "1" flag into the "tablecache" preferences, so that onResume recreates this
        // activity after the config screen returns and re-reads book_config. The current Period is
        // also stored as tableindex. The read-back that follows only feeds the log.
        config_bt.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResumeRefreshActivity=true;
                SharedPreferences spref = getSharedPreferences( "tablecache", MODE_PRIVATE);
                SharedPreferences.Editor editor = spref.edit();
                editor.putString("tableindex", String.valueOf(Period)) ;
                editor.putString("onResumeRefreshActivity", "1");
                editor.apply();
                Log.i("Test", " tableindex write="+String.valueOf(Period));

                SharedPreferences sprefcache_c = getSharedPreferences("tablecache", Context.MODE_PRIVATE);
                String tableindex= sprefcache_c.getString("tableindex","");
                onResumeRefreshActivity= sprefcache_c.getString("onResumeRefreshActivity","").equals("1");
                Log.i("Test", "XPeriod-+3tableindex="+tableindex);
                Log.i("Test", "XPeriod-+onResumeRefreshActivity="+sprefcache_c.getString("onResumeRefreshActivity",""));

                Intent intent = new Intent();
                intent.setClass(Book.this, Book_config.class);

                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });
        // Uploads pending local records when getcount reports any, then reloads with the current
        // Period.
        reload_bt.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Test", "reload bt");
                if(getcount()>0)
                    checkAndUpload();

               get_adapter(Period);
                Log.i("Test", "reload bt Period="+Period);
            }
        });
        // Opens the help page in whatever app handles ACTION_VIEW for the URI.
        description_bt.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent();
                Uri uri = Uri.parse("https://www.bookkeeping.example/mobile/books.php?uLv2=114#page116");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        count_bt.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCount();
            }
        });
        // A tap opens the editor for that row through setListView.
        list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id_) {
                setListView(position);
            }
        });
    }

    /**
     * Clears the old highlight only when a different button is pressed, then switches mode and
     * Period and highlights the new button. Month mode resets to the configured month containing
     * strdate, custom mode keeps the current strdate and enddate, and day mode resets to today.
     */
    private void button_click(int id) {
        if (my_ids[selectDateType] != id) {
            map.get(my_name[selectDateType]).setBackgroundColor(getResources().getColor(R.color.bt_off));
        }
        switch (id) {
            case R.id.book_date_bt:
                selectDateType = 0;
                break;
            case R.id.book_month_bt:
                selectDateType = 1;
                break;
            case R.id.book_custom_bt:
                selectDateType = 2;
                break;
        }
        Period= (selectDateType==0)?"today":"range";
        Log.i("Test", "Period3="+Period);
        map.get(my_name[selectDateType]).setBackgroundColor(getResources().getColor(R.color.bt_on));

        if ((selectDateType == 1)) {
            reset_RangeDayToConfig();
            SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM");
            selectday_tv.setText(myFmt3.format(strdate));
            get_adapter("range");
        } else if (selectDateType == 2) {
            SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-ddE");
            selectday_tv.setText(myFmt3.format(strdate) + "~\r\n" + myFmt3.format(enddate));
            get_adapter("range");
        } else {
            reset_RangeDayToConfig();
            get_adapter("today");
            SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-ddE");
            selectday_tv.setText(myFmt3.format(strdate));
        }
        Log.i("Test", "Period4="+Period);

    }

    /**
     * Only in day mode, when the label holds no "~", does the editor receive bundle_date: the
     * selected day plus the current clock time, in yyyy-MM-dd HH:mm. onResumeRefreshAdapter makes
     * the list reload when the user comes back.
     */
    private void new_bt_click() {
        intent=new Intent();

         if (!selectday_tv.getText().toString().contains("~")&&selectDateType ==0) {
             Date nowTime = new Date();
             SimpleDateFormat df = new SimpleDateFormat("HH:mm");
             Bundle boundle = new Bundle();
             boundle.putString("bundle_date",new SimpleDateFormat("yyyy-MM-dd").format(strdate)+" "+df.format(nowTime).toString());
             intent.putExtras(boundle);
             System.out.println("startDateFromBook   "+  selectday_tv.getText());
         }else
             System.out.println("startDateFromBook  no ");
        onResumeRefreshAdapter=true;
        intent.setClass(Book.this, Charge_expense.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Builds the statistics text. For each currency with expense or income it lists the raw
     * totals, then it adds every total into one amount in the default currency by multiplying by
     * rate_i / rate_default. For example, 100 in a currency with rate 30 and a default rate of 1
     * adds 100 * (30 / 1) = 3000.
     */
    private void getCount() {
        float amount_expense = 0, amount_income = 0, amount_transfer = 0;
        StringBuilder count_total = new StringBuilder();

        //get default currency Num
        HashMap<String, String> p = currency.get(sprefUser.getString("currency", "1"));

        for (String i : currency.keySet()) {
            if (expense_array.containsKey(i) || income_array.containsKey(i)) {

                HashMap<String, String> i_p = currency.get(i);
                // The first section starts without the blank lines that separate the later
                // sections.
                if (count_total.toString().equals("")) {
                    count_total = new StringBuilder(i_p.get("cht") + "\r\n");
                } else {
                    count_total.append("\r\n\r\n").append(i_p.get("cht")).append("\r\n");
                }

                if (expense_array.containsKey(i)) {
                    count_total.append("消費 $").append(myfunction.number_decimal(expense_array.get(i), i_p.get("decimal"))).append("\r\n");
                    amount_expense += Float.parseFloat(expense_array.get(i)) * (Float.parseFloat(i_p.get("rate")) / Float.parseFloat(p.get("rate")));
                }
                if (income_array.containsKey(i)) {
                    count_total.append("收入 $").append(myfunction.number_decimal(income_array.get(i), i_p.get("decimal"))).append("\r\n");
                    amount_income += Float.parseFloat(income_array.get(i)) * (Float.parseFloat(i_p.get("rate")) / Float.parseFloat(p.get("rate")));
                }
                // Transfer amounts are converted into amount_transfer. Their fees were already
                // folded into expense_array when the rows were built, so the fees appear as
                // expenses.
                if (transfer_array.containsKey(i)) {
                    amount_transfer += Float.parseFloat(transfer_array.get(i)) * (Float.parseFloat(i_p.get("rate")) / Float.parseFloat(p.get("rate")));
                }
            }
        }
        // No currency had an expense or an income, so the dialog shows only the no-data text.
        if (count_total.toString().equals("")) {
            count_total = new StringBuilder("無資料");
        } else {
            // The overall section is named and rounded using the default currency's cht and
            // decimal values.
            count_total.append("\r\n\r\n整體統計(").append(p.get("cht")).append(")\r\n");
            count_total.append("消費 $").append(myfunction.number_decimal(String.valueOf(amount_expense), p.get("decimal"))).append("\r\n");
            count_total.append("收入 $").append(myfunction.number_decimal(String.valueOf(amount_income), p.get("decimal"))).append("\r\n");
        }
        AlertDialog buider = new AlertDialog.Builder(Book.this)
                .setTitle("統計")
                .setMessage(count_total.toString())
                .setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Opens the editor for the tapped row. The guest account gets Experience() instead. Expense
     * rows with zifins "I" are ignored. Every other row is copied into the extras, and its type
     * picks the editor: 1 expense, 2 income, 23 transfer.
     */
    private void setListView(final int position) {
        if(sprefUser.getString("name","").equals("guest@app.example")) {
            Experience();
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data = (HashMap) (list.get(position));
        if (Objects.equals(data.get("type"), "1")&&data.get("zifins").equals("I")) {
            // no action for these records
        } else {
            Bundle boundle = new Bundle();
            // Cloud rows, marked by the icon05_1 datasource, get wid "-1" before the copy loop. A
            // wid entry carried by the row itself replaces this value in the loop.
            if (Objects.equals(data.get("datasource"), R.mipmap.icon05_1)) {boundle.putString("wid", "-1");}
            // Every entry except the image goes into the extras as a string. A null value, such as
            // zifinsimage on non-installment rows, throws in toString and is stored as an empty
            // string.
            for (Map.Entry entry : data.entrySet()) {
                if (entry.getKey().equals("img")) {
                    continue;
                } else {
                    try {
                        boundle.putString(entry.getKey().toString(), entry.getValue().toString());
                    } catch (Exception e) {
                        boundle.putString(entry.getKey().toString(), "");
                    }
                }
            }
            intent = new Intent();
            switch (Integer.parseInt(boundle.get("type").toString())) {
                case 1:
                    intent.setClass(Book.this, Charge_expense.class);
                    break;
                case 2:
                    intent.setClass(Book.this, Charge_income.class);
                    break;
                case 23:
                    intent.setClass(Book.this, Charge_transfer.class);
                    break;
            }
            // Makes onResume reload the rows after the editor closes.
            onResumeRefreshAdapter=true;
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(boundle);
            startActivity(intent);
        }
    }

    /**
     * Resets rows and totals, then loads. With a connection, cloud rows come first and local rows
     * are appended afterwards by set_adapter_root. Without one, only local rows are shown and a
     * toast says so.
     */
    public void get_adapter(String period) {
        Period=period;
        SimpleDateFormat s_F = new SimpleDateFormat("yyyy-MM-dd");
        list.clear();
        expense_array = new HashMap<>();
        transfer_array = new HashMap<>();
        income_array = new HashMap<>();
         if (myfunction.checkInternetConnection(getApplicationContext())) {
             set_adapter_cloud(period);
         } else {
             myfunction.showToast(getApplicationContext(),"搜尋與顯示均以未上傳帳目作呈現");
             set_adapter_root(period);
         }
    }

    /**
     * Appends rows from the local expense, income and transfer tables to list without clearing it,
     * so any cloud rows added just before are kept. It then sorts everything by date and rebinds
     * the list.
     */
    public void set_adapter_root(String period) {
        Period=period;
        String sql_start = "", sql_end = "";
        String[] data = {};
        SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-dd E");
        // 製作展開資料
        String[] from, from_income, from_transfer;
        String selection = "";
        // The first argument is the selected day and the other two build date(day, '1 days'), so
        // the match runs from the start of the selected day through the start of the next day.
        if (period.equals("today")) {
            data = new String[]{sdfmt.format(strdate), sdfmt.format(strdate), "1 days"};
            selection = "julianday(zdate)>=julianday(date(?)) and julianday(zdate)<=julianday(date(?,?))";
        } else if (period.equals("range")) {
            // Month mode recomputes the configured month around strdate. With start day 5, the
            // query covers the 5th of one month through the 4th of the next.
            if (selectDateType == 1) {
                reset_RangeDayToConfig();
                SimpleDateFormat monthFmt = new SimpleDateFormat("yyyy-MM");
                SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(strdate);
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DATE, -1);
                enddate = calendar.getTime();
                sql_start = myFmt2.format(strdate);
                sql_end = myFmt2.format(enddate);
            } else if(selectDateType == 2) {
                SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyy-MM-dd");
                sql_start = myFmt2.format(strdate);
                sql_end = myFmt2.format(enddate);
            }else{
                SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyy-MM-dd");
                enddate = strdate;
                sql_start = myFmt2.format(strdate);
                sql_end = myFmt2.format(enddate);

            }
            data = new String[]{sql_start, sql_end};
            // BETWEEN is inclusive and compares date(zdate), so a time part in zdate does not drop
            // records on the last day.
            selection = "date(zdate) BETWEEN ? and ? ";
        }
        // sql select expense
         String[] columns_root_expense = {"wid", "ptopid", "pitemid", "paccid", "zdate", "zmoney", "zifins", "zinvoice1", "zinvoice2", "zexpnote","pprjuid","pimgurl","zinsnums","ztotal","property"
                 ,"plocation","zlat","zlng","zinstype"};
        from = columns_root_expense;
        c = dbHelper.select("expense", from, selection, data, null, null, null);
        Date date_temp = new Date();
        while (c.moveToNext()) {
            HashMap map_e = new HashMap<String, String>();
            // An unknown uid gives a null name, and the item text then contains the word "null".
            map_e.put("show_account", map_account.get(c.getString(3)));
            map_e.put("show_item", map_itemtop.get(c.getString(1)) + "-" + map_itemtree.get(c.getString(2)));
            String temp_show_property = (c.getString(9) != null) ? c.getString(9).toString() : "";
            String str_zifin = c.getString(6);
            String str_zinstype=c.getString(14).toString();
            String str_unit="";
            map_e.put("show_property", temp_show_property);

            //分期付款
            if (str_zifin.equals("Y")) {
                map_e.put("zifinsimage", R.mipmap.icon07_1);
                str_unit="◆";
            } else if (str_zifin.equals("I"))  {
                map_e.put("zifinsimage", R.mipmap.icon07_1);
                str_unit="◇";
            } else {
                map_e.put("zifinsimage", null);
            }

            switch (str_zinstype) {
                case "N":
                    map_e.put("show_type", "(需要)消費"+str_unit);
                    break;
                case "W":
                    map_e.put("show_type", "(想要)消費"+str_unit);
                    break;
                case "I":
                    map_e.put("show_type", "(忽略)消費"+str_unit);
                    break;
                default:
                    map_e.put("show_type", "消費"+str_unit);
                    break;
            }
            // book_type drives the colour of the amount in setlist, and type picks the editor
            // class in setListView and onContextItemSelected.
            map_e.put("book_type", "消費");
            map_e.put("type", "1");

            date_temp = new Date();
            try {
                date_temp = sdfmt.parse(c.getString(4));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // If zdate does not parse, compare_date falls back to the time the row was built.
            map_e.put("compare_date", Long.toString(date_temp.getTime()));
            // A stored image path is loaded as a Bitmap, which the list's ViewBinder draws.
            // Otherwise the resource id of the default icon is used.
            if (c.getString(11) != null && !c.getString(11).equals("")) {
                map_e.put("img", myfunction.getLoacalBitmap(this.getApplicationContext(), c.getString(11)));

            } else {
                map_e.put("img", R.mipmap.icon02_1);
            }
            // Copies every column under its own name so the editor receives the full record.
            for (int i = 0; i < columns_root_expense.length; i++) {
                if (i == 4) {
                    map_e.put("zdate", c.getString(i));
                } else
                    map_e.put(columns_root_expense[i], c.getString(i));
                if ( columns_root_expense[i].equals("zinstype")){

                }
            }
            // icon06_1 marks a local row. Only cloud rows, marked icon05_1, get wid "-1" when
            // opened.
            map_e.put("datasource", R.mipmap.icon06_1);
            list.add(map_e);
            // Totals are keyed by the currency of the row's account and summed as floats, then
            // stored back as strings: "120" plus "30.5" becomes "150.5". An account missing from
            // account_data adds under a null key.
            String str_expense = expense_array.get(account_data.get(c.getString(3)));
            if (str_expense == null) {
                expense_array.put(account_data.get(c.getString(3)), c.getString(5));
            } else {
                expense_array.put(account_data.get(c.getString(3)), String.valueOf(Float.parseFloat(str_expense) + Float.parseFloat(c.getString(5))));
            }
        }
        c.close();

        // sql select income
        String[] columns_root_income = {"wid", "ptopid", "pitemid", "paccid", "zdate", "zmoney", "zexpnote","pprjuid","pimgurl","property","plocation","property","zlat","zlng"};
        from_income = columns_root_income;
        c = dbHelper.select("income", from_income, selection, data, null, null, null);
        while (c.moveToNext()) {
            HashMap map_e = new HashMap<String, String>();
            map_e.put("show_account", map_account.get(c.getString(3)));
            map_e.put("show_item", map_itemtop.get(c.getString(1)) + "-" + map_itemtree.get(c.getString(2)));
            map_e.put("show_type", "收入");
            map_e.put("type", "2");
            String temp_show_property=(c.getString(6)==null)?"":c.getString(6).toString();
            String str_income_type=(c.getString(11)==null)?"":c.getString(11).toString();
            map_e.put("show_property",temp_show_property);
            switch (str_income_type)
            {
                case"W":
                    map_e.put("show_type", "(勞力)收入");
                    break;
                case"M":
                    map_e.put("show_type", "(資產)收入");
                    break;
                case"I":
                    map_e.put("show_type", "(忽略)收入");
                    break;
                default:
                    map_e.put("show_type", "");
                    break;
            }
            map_e.put("book_type", "收入");
            date_temp = new Date();
            try {
                date_temp = sdfmt.parse(c.getString(4));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            map_e.put("compare_date", Long.toString(date_temp.getTime()));
            if (c.getString(8) != null && !c.getString(8).equals(""))
                map_e.put("img", myfunction.getLoacalBitmap(Book.this.getApplicationContext(), c.getString(8)));
            else
                map_e.put("img", R.mipmap.icon03_2);
            // 14 is the length of columns_root_income, so every column is copied.
            for (int i = 0; i < 14; i++) {
                map_e.put(columns_root_income[i], c.getString(i));
            }
            map_e.put("datasource", R.mipmap.icon06_1);
            list.add(map_e);
            String str_income = income_array.get(account_data.get(c.getString(3)));
            if (str_income == null) {
                income_array.put(account_data.get(c.getString(3)), c.getString(5));
            } else {
                income_array.put(account_data.get(c.getString(3)), String.valueOf(Float.parseFloat(str_income) + Float.parseFloat(c.getString(5))));
            }
        }
        c.close();

        // sql select transfer
        String[] columns_root_transfer = {"wid", "ptopid", "pitemid", "pfromaccid", "ptoaccid","zdate","zmoney","zfee","ztomoney","zexpnote","pprjuid","zlat","zlng"};
        from_transfer = columns_root_transfer;
        c = dbHelper.select("transfer", from_transfer, selection, data, null, null, null);
        while (c.moveToNext()) {
            HashMap map_e = new HashMap<String, String>();
            map_e.put("show_account", map_account.get(c.getString(3)));
            map_e.put("show_item", map_itemtop.get(c.getString(1)) + "-" + map_itemtree.get(c.getString(2)));
            map_e.put("show_type", "轉帳");
            map_e.put("type", "23");
            map_e.put("show_property", "");
            map_e.put("book_type", "轉帳");
            date_temp = new Date();
            try {
                // Transfer rows keep zdate at position 5, unlike the other two tables.
                date_temp = sdfmt.parse(c.getString(5));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            map_e.put("compare_date", Long.toString(date_temp.getTime()));
            map_e.put("img", R.mipmap.icon4_1);
            for (int i = 0; i < 13; i++) {
                map_e.put(columns_root_transfer[i], c.getString(i));
            }
            map_e.put("datasource", R.mipmap.icon06_1);
            list.add(map_e);
            // The transferred amount counts toward the source account's currency.
            String str_transfer = transfer_array.get(account_data.get(c.getString(3)));
            if (str_transfer == null) {
                transfer_array.put(account_data.get(c.getString(3)), c.getString(6));
            } else {
                transfer_array.put(account_data.get(c.getString(3)), String.valueOf(Float.parseFloat(str_transfer) + Float.parseFloat(c.getString(6))));
            }
            // the transfer fee counts as an expense of the source account
            String str_fee = expense_array.get(account_data.get(c.getString(3)));
            if (str_fee == null) {
                expense_array.put(account_data.get(c.getString(3)), c.getString(7));
            } else {
                expense_array.put(account_data.get(c.getString(3)), String.valueOf(Float.parseFloat(str_fee) + Float.parseFloat(c.getString(7))));
            }
        }
        c.close();
        // sort by date
        System.out.println("list count="+list.size());
        ComparatorUser comp = new ComparatorUser();
        // Sorts cloud and local rows together by zdate in the configured order. setlist then posts
        // the binding to the main thread.
        list.sort(comp);
        setlist();
    }

    /**
     * Shows a non-cancelable progress dialog and fetches cloud records on a new thread. Rows and
     * totals are added to the shared fields. When the thread ends, the local load is posted to the
     * main thread, and that load appends local rows, sorts and binds the list.
     */
    public void set_adapter_cloud(final String period) {


        final ProgressDialog myDialog = ProgressDialog.show(
                this, "", "請稍候...",
                true);
        unidentify_item=0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray record_array_cloud = null;
                try {

                    // Day mode asks for strdate to strdate. Every other request uses strdate to
                    // enddate.
                    if (period.equals("today")) {

                        record_array_cloud = cloud_get(sdfmt.format(strdate), sdfmt.format(strdate));
                    } else {


                        record_array_cloud = cloud_get(sdfmt.format(strdate), sdfmt.format(enddate));
                    }
                    HashMap map_e = new HashMap<String, String>();
                    // When cloud_get returns null, length() throws here and the catch below
                    // handles it, so no cloud rows are added but the local load still runs.
                    for (int i = 0; i < record_array_cloud.length(); i++) {
                        JSONObject jsonObject = record_array_cloud.getJSONObject(i);
                        Iterator<String> iterator = jsonObject.keys();
                        map_e = new HashMap<String, String>();
                        String str_account = "不明", str_item_top = "不明", str_item_tree = "不明";
                        String str_property="";
                        // Transfers are matched on their source account. Expenses and incomes use
                        // paccid.
                        String account_ = ((jsonObject.get("ztype").equals("TRANS")) ? "pfromaccid" : "paccid");
                        // A uid that is not in the local lookups shows the unknown-name text
                        // instead of a name.
                        str_account = (map_account.containsKey(jsonObject.get(account_)) ? map_account.get(jsonObject.get(account_)) : "不明");
                        str_item_top = (map_itemtop.containsKey(jsonObject.get("ptopid")) ?  map_itemtop.get(jsonObject.get("ptopid")) : "不明");
                        str_item_tree = (map_itemtree.containsKey(jsonObject.get("pitemid")) ? map_itemtree.get(jsonObject.get("pitemid")) : "不明");
                        map_e.put("show_account", str_account);
                        map_e.put("show_item", str_item_top + "-" + str_item_tree);
                        // Each record overwrites the flag. Within one record an unknown account
                        // (2) beats an unknown category (1), and across records the last record
                        // with an unknown name decides the value.
                        if (str_item_top.equals("不明") || str_item_tree.equals("不明"))
                            unidentify_item = 1;
                        if (str_account.equals("不明"))
                            unidentify_item = 2;

                         str_property=(jsonObject.isNull("property"))?"":jsonObject.get("property").toString();

                        if (jsonObject.get("ztype").equals("EXP")) {

                            String str_unit="";
                            //分期付款
                            if (jsonObject.get("zifins").equals("Y")) {
                                map_e.put("zifinsimage", R.mipmap.icon07_1);
                                str_unit="◆";
                            } else if (jsonObject.get("zifins").equals("I"))  {
                                map_e.put("zifinsimage", R.mipmap.icon07_1);
                                str_unit="◇";
                            } else {
                                map_e.put("zifinsimage", null);
                            }


                            switch (str_property) {
                                case "N":
                                    map_e.put("show_type", "(需要)消費"+str_unit);
                                    break;
                                case "W":
                                    map_e.put("show_type", "(想要)消費"+str_unit);
                                    break;
                                case "I":
                                    map_e.put("show_type", "(忽略)消費"+str_unit);
                                    break;
                                default:
                                    map_e.put("show_type", "");
                                    break;
                            }

                            map_e.put("type", "1");
                            map_e.put("book_type", "消費");
                            map_e.put("show_property", jsonObject.get("zexpnote").toString());
                        } else if (jsonObject.get("ztype").equals("INC")) {
                            switch (str_property)
                            {
                                case"W":
                                    map_e.put("show_type", "(勞力)收入");
                                    break;
                                case"M":
                                    map_e.put("show_type", "(資產)收入");
                                    break;
                                case"I":
                                    map_e.put("show_type", "(忽略)收入");

                                    break;
                                default:
                                    map_e.put("show_type", "");
                                    break;
                            }

                            map_e.put("book_type", "收入");
                            map_e.put("type", "2");
                            map_e.put("show_property", jsonObject.get("zexpnote").toString());

                        } else if (jsonObject.get("ztype").equals("TRANS")) {
                            map_e.put("show_type", "轉帳");
                            map_e.put("type", "23");
                            map_e.put("book_type", "轉帳");
                            map_e.put("show_property", jsonObject.get("zexpnote").toString());
                        }
                        // Incomes and expenses with an image URL load the picture through
                        // LoadUrlPic on this background thread and keep pimguid. Otherwise a
                        // default icon is used.
                        if (!jsonObject.get("ztype").equals("TRANS")) {
                            if (!jsonObject.get("pimgurl").toString().equals("")) {
                                map_e.put("img", myfunction.LoadUrlPic(Book.this.getApplicationContext(), jsonObject.get("pimgurl").toString()));
                                map_e.put("pimguid",jsonObject.get("pimguid").toString());
                            } else {
                                if (jsonObject.get("ztype").equals("EXP"))
                                    map_e.put("img", R.mipmap.icon02_1);
                                else if (jsonObject.get("ztype").equals("INC"))
                                    map_e.put("img", R.mipmap.icon03_2);
                                else
                                    map_e.put("img", R.mipmap.icon4_1);
                            }
                        } else {
                            map_e.put("img", R.mipmap.icon4_1);
                        }
                        // Copies every JSON field as a string. Fields whose names match entries
                        // set above replace them.
                        while (iterator.hasNext()) {
                            String str = iterator.next();
                            map_e.put(str, jsonObject.getString(str));
                        }

                        // Totals follow the same rule as local rows: keyed by the currency of the
                        // account, with a transfer's zfee also added to the source account's
                        // expense total.
                        String str_keyaccount = (jsonObject.get("ztype").equals("TRANS")) ? jsonObject.get("pfromaccid").toString() : jsonObject.get("paccid").toString();
                        String str_money = jsonObject.get("zmoney").toString();
                        if (jsonObject.get("ztype").equals("EXP")) {
                            String str_data = expense_array.get(account_data.get(str_keyaccount));
                            if (str_data == null) {
                                expense_array.put(account_data.get(str_keyaccount), str_money);
                            } else {
                                expense_array.put(account_data.get(str_keyaccount), String.valueOf(Float.parseFloat(str_data) + Float.parseFloat(str_money)));
                            }
                        } else if (jsonObject.get("ztype").equals("INC")) {
                            String str_data = income_array.get(account_data.get(str_keyaccount));
                            if (str_data == null) {
                                income_array.put(account_data.get(str_keyaccount), str_money);
                            } else {
                                income_array.put(account_data.get(str_keyaccount), String.valueOf(Float.parseFloat(str_data) + Float.parseFloat(str_money)));
                            }
                        } else {
                            String str_data = transfer_array.get(account_data.get(str_keyaccount));
                            if (str_data == null) {
                                transfer_array.put(account_data.get(str_keyaccount), str_money);
                            } else {
                                transfer_array.put(account_data.get(str_keyaccount), String.valueOf(Float.parseFloat(str_data) + Float.parseFloat(str_money)));
                            }
                        }
                        if (jsonObject.get("ztype").equals("TRANS")) {
                            String str_data = expense_array.get(account_data.get(str_keyaccount));
                            if (str_data == null) {
                                expense_array.put(account_data.get(str_keyaccount), jsonObject.get("zfee").toString());
                            } else {
                                expense_array.put(account_data.get(str_keyaccount), String.valueOf(Float.parseFloat(str_data) + Float.parseFloat(jsonObject.get("zfee").toString())));
                            }
                        }
                        // icon05_1 marks a cloud row. setListView and onContextItemSelected check
                        // it to send wid "-1".
                        map_e.put("datasource", R.mipmap.icon05_1);
                        list.add(map_e);
                    }
                    // The dialog is dismissed both on success and after any exception.
                    if (myDialog != null) {
                        myDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (myDialog != null) {
                        myDialog.dismiss();
                    }
                }
                // Local rows are appended on the main thread after the cloud rows, whether or not
                // the fetch succeeded.
                handler.post(new Runnable() {
                    public void run() {
                        set_adapter_root(period);
                    }
                });
                // The dialog itself is posted to the main thread by unidentify_account_dialog.
                if (unidentify_item != 0) {
                    unidentify_account_dialog();
                }
            }
        }).start();
    }

    /**
     * Posts a getUserBook request with the stored user name and password, the app's API key and a
     * records JSON that carries the date range and a 400-record limit. It returns the record array
     * on success and null in every other case, after showing a toast where one applies.
     */
    public JSONArray cloud_get(String start_date, String end_date) {
        SharedPreferences spref = getSharedPreferences("user", Context.MODE_PRIVATE);
        String username = spref.getString("name", "");
        String u_pass = spref.getString("pass", "");
        JSONObject json=new JSONObject();
        try {
            json.put("topItem","-1");
            json.put("dateType","T");
            json.put("startDate",start_date);
            json.put("endDate",end_date);
            json.put("maxRecs","400");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("username", username);
        params.put("password", u_pass);
        params.put("api_key", getResources().getString(R.string.api_key));

        params.put("lang", "zh_TW");
        params.put("records", json.toString());
        String[] response = null;

        try {
            response = webservice.sendPostDataToInternet("getUserBook", params);

            // response[0] is a status and response[1] is the body.
            System.out.println("response string="+response[1]);
            // 將response內容轉換成JSONArry的物件
            if (response[0].equals("error")) {
                myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
                return null;
            } else {
                JSONArray record_array_cloud = new JSONArray(response[1]);
                // An empty array returns null, the same as an error, so the caller shows only
                // local rows.
                if (record_array_cloud.length() == 0) {return null;}
                else if(!record_array_cloud.getJSONObject(0).isNull("uid")){
                    return  record_array_cloud;
                }
                else {
                    myfunction.showToast(getApplicationContext(), record_array_cloud.getJSONObject(0).getString("error_text"));
                    return null;
                }
            }
        }catch (JSONException e){
            // A body that is not an array is parsed as an error object. Error id "-7" shows its
            // own text; any other failure shows the too-many-results toast with the exception
            // text.
            try {
                JSONObject get_json =new JSONObject(response[1]);
                if (get_json.get("error_id").toString().equals("-7")) {
                    myfunction.showToast(getApplicationContext(), get_json.get("error_text").toString());
                    return null;
                }
            } catch (JSONException e3) {
                e3.printStackTrace();
            }
            myfunction.showToast(getApplicationContext(),"查詢結果超過可顯示的數量,請將時間區間縮短"+e.toString());
            e.printStackTrace();
            return null;

        }
    }

    /**
     * Custom-range dialog with two pickers preset from strdate and enddate. The deprecated Date
     * getters need +1900 for the year and give zero-based months, which is what Calendar.set and
     * DatePicker.init expect.
     */
    private void InputDialog() {

        LayoutInflater factory1 = LayoutInflater.from(Book.this);
        final View View_date = factory1.inflate(R.layout.dialog_adapter_datepicker_two, null);
        final DatePicker sDP = (View_date.findViewById(R.id.DatePicker1));
        final DatePicker eDP = (View_date.findViewById(R.id.DatePicker2));

        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal.set(strdate.getYear() + 1900, strdate.getMonth(), strdate.getDate());
        cal2.set(enddate.getYear() + 1900, enddate.getMonth(), enddate.getDate());
        SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-dd E");
        start_title = myFmt3.format(cal.getTime()) + "~\r\n" + myFmt3.format(cal2.getTime());

        final AlertDialog timeDialog = new AlertDialog.Builder(this)
                .setTitle(start_title)
                .setView(View_date)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @SuppressLint("SimpleDateFormat")
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Date date = new Date();
                        Date date2 = new Date();
                        try {
                            // The picker month is zero-based, so +1 turns it into the calendar
                            // month before parsing.
                            date = sdfmt.parse((sDP.getYear()) + "-" + (sDP.getMonth() + 1) + "-" + (sDP.getDayOfMonth()));
                            date2 = sdfmt.parse((eDP.getYear()) + "-" + (eDP.getMonth() + 1) + "-" + (eDP.getDayOfMonth()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // A start after the end, or a span over 180 days by differday, only shows
                        // a toast. The dialog still closes and the previous range stays.
                        if (date.getTime() > date2.getTime()) {
                            myfunction.showToast(Book.this.getApplicationContext(), "起始日期不能小於結束日期");
                        } else if(myfunction.differday(date,date2)>180){
                            myfunction.showToast(Book.this.getApplicationContext(), "查詢範圍不得超過180天");
                        }
                        else {
                            // date_change with "range" does not step the dates; it only relabels
                            // the range and reloads.
                            strdate = date;
                            enddate = date2;
                            date_change("range");
                        }
                    }
                })
                .show();
        // The pickers are initialised after show(). Their listeners keep the dialog title in step
        // with both pickers, using a single-line form for the title and a two-line form in
        // start_title.
        sDP.init(strdate.getYear() + 1900, strdate.getMonth(), strdate.getDate(),new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();

                cal.set(year, monthOfYear, dayOfMonth);
                cal2.set(eDP.getYear(), eDP.getMonth(), eDP.getDayOfMonth());
                SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-dd E");
                timeDialog.setTitle(myFmt3.format(cal.getTime()) + "~" + myFmt3.format(cal2.getTime()) );
                start_title = myFmt3.format(cal.getTime()) + "~\r\n" + myFmt3.format(cal2.getTime());
            }

        });
        eDP.init(enddate.getYear() + 1900, enddate.getMonth(), enddate.getDate(),new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();

                cal.set(sDP.getYear(), sDP.getMonth(), sDP.getDayOfMonth());
                cal2.set(year, monthOfYear, dayOfMonth);
                SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-dd E");
                timeDialog.setTitle(myFmt3.format(cal.getTime()) + "~" + myFmt3.format(cal2.getTime()));
                start_title = myFmt3.format(cal.getTime()) + "~\r\n" + myFmt3.format(cal2.getTime());
            }
        });
            }

    /**
     * Single-picker dialog for day and month modes. In month mode the chosen year and month are
     * combined with the configured start day.
     */
    private void InputDialogOne() {

        LayoutInflater factory1 = LayoutInflater.from(Book.this);
        final View View_date = factory1.inflate(R.layout.dialog_adapter_datepicker_one, null);
        final DatePicker sDP = (View_date.findViewById(R.id.DatePicker1));

        if (selectDateType == 1) {
            // hide the day column so only year and month can be picked
            Class<?extends DatePicker> sdp_class = sDP.getClass();
            try {
                // The private day field is mDaySpinner from API 15 on and mDayPicker before that.
                // If the lookup or the access fails, the exception is printed and the full picker
                // stays visible.
                Field mDayField = (Build.VERSION. SDK_INT >=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ?  sdp_class .getDeclaredField( "mDaySpinner"): sdp_class .getDeclaredField( "mDayPicker");
                mDayField . setAccessible( true);
                LinearLayout mDayPicker = ( LinearLayout) mDayField .get( sDP);
                mDayPicker . setVisibility(View. GONE);
            } catch ( SecurityException e) {
                e.printStackTrace();
            } catch ( NoSuchFieldException e) {
                e.printStackTrace();
            } catch ( IllegalArgumentException e) {
                e.printStackTrace();
            } catch ( IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        Calendar cal = Calendar.getInstance();

        cal.set(strdate.getYear() + 1900, strdate.getMonth(), strdate.getDate());
        SimpleDateFormat myFmt3 = (selectDateType == 1)?new SimpleDateFormat("yyyy-MM"):new SimpleDateFormat("yyyy-MM-dd E");;
        start_title = myFmt3.format(cal.getTime());

        final AlertDialog timeDialog = new AlertDialog.Builder(this)
                .setTitle(start_title)
                .setView(View_date)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @SuppressLint("SimpleDateFormat")
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Date date = new Date();
                        Date date2 = new Date();
                        try {
                             if (selectDateType == 1) {
                                 // An empty start day falls back to the 1st of the month.
                                 String  str_month_startday= (book_config_date_startday.equals(""))?"1":book_config_date_startday;

                                 date = sdfmt.parse((sDP.getYear()) + "-" + (sDP.getMonth() + 1) + "-" + (str_month_startday));
                                 Calendar calendar = Calendar.getInstance();
                                 calendar.setTime(date);
                                 // Setting MONTH one past December relies on the lenient Calendar
                                 // to roll into January of the next year. Subtracting a day then
                                 // gives the day before the next period starts.
                                 calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                                 calendar.add(Calendar.DATE, -1);
                                 date2 = calendar.getTime();
                                 SimpleDateFormat s_F = new SimpleDateFormat("yyyy-MM-dd");
                             } else {
                                 date = sdfmt.parse((sDP.getYear()) + "-" + (sDP.getMonth() + 1) + "-" + (sDP.getDayOfMonth()));
                             }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // In day mode the range becomes the single chosen day. In month mode
                        // date_change recomputes both ends again through reset_RangeDayToConfig.
                        strdate = date;
                        if (selectDateType == 1)
                            enddate = date2;
                        else if (selectDateType == 0)
                            enddate = strdate;
                        date_change("range");
                    }
                })
                .show();
        sDP.init(strdate.getYear() + 1900, strdate.getMonth(), strdate.getDate(),new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();

                cal.set(year, monthOfYear, dayOfMonth);
                SimpleDateFormat myFmt3 = (selectDateType == 1)?new SimpleDateFormat("yyyy-MM"):new SimpleDateFormat("yyyy-MM-dd E");;
                timeDialog.setTitle(myFmt3.format(cal.getTime()));
                start_title=myFmt3.format(cal.getTime()) ;
            }

        });

    }

    /**
     * "last" and "next" step the range backward or forward for the current mode. Any other flag
     * skips the step. Either way the label is redrawn and the rows reload.
     */
    private void date_change(String flag) {

        if (flag.equals("last") || flag.equals("next")) {
            cal.setTime(strdate);
            if (flag.equals("last")) {
                // Month step: strdate moves one month and enddate goes to the last day of its
                // shifted month. reset_RangeDayToConfig then recomputes both ends from strdate's
                // month and the configured start day, so the start day wins.
                if (selectDateType == 1) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(strdate);
                    calendar.add(Calendar.MONTH, -1);
                    strdate = calendar.getTime();

                    calendar.setTime(enddate);
                    calendar.add(Calendar.MONTH, -1);
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    enddate = calendar.getTime();
                } else {
                  if (selectDateType ==2) {
                        // Custom step: the window length is differday plus one, and both ends move
                        // by that many days so the length is kept. If differday gives 6 for a
                        // seven-day window, the new window ends the day before the old one
                        // started.
                        long days=myfunction.differday(strdate,enddate)+1;
                        cal.setTime(strdate);
                        cal.add(Calendar.DATE, -(int)days);
                        strdate = cal.getTime();

                        cal.setTime(enddate);
                        cal.add(Calendar.DATE, -(int)days);
                        enddate = cal.getTime();
                    }
                 else
                  {
                        // Day step: one day, with both ends set to the same moment.
                        cal.add(Calendar.DATE, -1);
                        strdate = cal.getTime();
                        enddate = cal.getTime();
                  }
                }
            } else {
                if (selectDateType == 1) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(strdate);
                    calendar.add(Calendar.MONTH, +1);
                    strdate = calendar.getTime();

                    calendar.setTime(enddate);
                    calendar.add(Calendar.MONTH, +1);
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    enddate = calendar.getTime();
                } else
                {
                    if (selectDateType ==2) {
                        long days=myfunction.differday(strdate,enddate)+1;
                        cal.setTime(strdate);
                        cal.add(Calendar.DATE, (int)days);
                        strdate = cal.getTime();

                        cal.setTime(enddate);
                        cal.add(Calendar.DATE, (int)days);
                        enddate = cal.getTime();
                    }
                    else {
                        cal.add(Calendar.DATE, 1);
                        strdate = cal.getTime();
                        enddate = cal.getTime();
                    }
                }
            }
        }
        // A custom range that starts and ends on the same day shows one date. Otherwise it shows
        // both ends on two lines, and the same-year and cross-year branches use identical formats.
        if (selectDateType == 2) {
            if (sdfmt.format(strdate).equals(sdfmt.format(enddate))) {

                SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-ddE");
                selectday_tv.setText(myFmt3.format(strdate));
            } else {
                if (strdate.getYear() == (enddate.getYear())) {
                    SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-ddE");
                    SimpleDateFormat myFmt4 = new SimpleDateFormat("yyyy-MM-ddE");
                    selectday_tv.setText(myFmt3.format(strdate) + "~\r\n" + myFmt4.format(enddate));
                } else {
                    SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-ddE");
                    SimpleDateFormat myFmt4 = new SimpleDateFormat("yyyy-MM-ddE");
                    selectday_tv.setText(myFmt3.format(strdate) + "~\r\n" + myFmt4.format(enddate));
                }
            }
           } else if (selectDateType == 1) {
            reset_RangeDayToConfig();
            SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM");
            selectday_tv.setText(myFmt3.format(strdate));
        } else {
            SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-ddE");
            selectday_tv.setText(myFmt3.format(strdate));
        }
        // Always "range". Day mode still queries one day, because set_adapter_root treats type 0
        // as a single day and the day steps above set both ends equal.
        get_adapter("range");
    }

    /**
     * Created while the activity is constructed on the main thread, so posted work runs on the
     * main thread. The background loader depends on that to touch views.
     */
    Handler handler = new Handler();
    /**
     * The screen that the unknown-name dialog opens, set just before the dialog is built.
     */
    private Class next_class = null;

    /**
     * Posts a reload of the current range to the main thread.
     */
    public void newhander() {
        handler.post(new Runnable() {
            public void run() {
                get_adapter("range");
            }
        });
    }

    /**
     * Value 1 points the user to the category list and value 2 to the account list. Confirming
     * opens that screen and finishes this one; cancelling only closes the dialog.
     */
    private void unidentify_account_dialog() {
        handler.post(new Runnable() {
            public void run() {
                if (unidentify_item != 0) {
                    String show_string="";

                    switch (unidentify_item)
                    {
                        case 1:

                            show_string="目前需同步雲端網站的帳簿設定, 請點選[設定]>[科目清單]裡的更新";
                            next_class= Config_items_top.class;
                            break;
                        case 2:
                            next_class= MyAccount.class;
                            show_string="目前需同步雲端網站的帳簿設定, 請點選[帳戶]裡的更新";
                            break;
                    }
                    AlertDialog buider = new AlertDialog.Builder(Book.this)
                            .setMessage(show_string)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(Book.this, next_class);
                                    intent.setFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();

                                }
                            })
                            .show();
                }

            }
        });
    }

    /**
     * Binds a copy of list to the view on the main thread. The key array and the view-id array are
     * matched by position, and the list is registered for the copy/delete context menu.
     */
    public void setlist() {
        handler.post(new Runnable() {
            public void run() {
                SharedPreferences sprefUser = getSharedPreferences("user", Context.MODE_PRIVATE);
                AES aes = new AES(myfunction.GetFormatUid(sprefUser.getString("uid", "")), getApplicationContext());
                aes.DecryptAES(sprefUser.getString("code1", ""), true);
                SimpleAdapter Book_adapter = new SimpleAdapter(Book.this, new ArrayList<>(list), R.layout.listview_book_img,
                        new String[]{"img", "zdate", "book_type", "show_account", "zmoney", "show_item", "show_type", "show_property", "datasource", "zifinsimage"}, new int[]
                        {R.id.Book_img, R.id.Book_date_tv, R.id.Book_type_tv, R.id.Book_account_tv, R.id.Book_money_tv, R.id.Book_item_tv, R.id.Book_property_tv, R.id.textView2, R.id.dataSourceImg,R.id.installmentImg});
                list_lv.setAdapter(Book_adapter);
                registerForContextMenu(list_lv);
                // SimpleAdapter binds views in the order of the id array. The type view (third) is
                // therefore handled before the money view (fifth), which lets tag_type carry the
                // row's type into the amount colour.
                Book_adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                    public boolean setViewValue(View view, Object data, String textRepresentation) {
                        //判斷是否為我們要處理的物件
                        if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                            ImageView iv = (ImageView) view;
                            Bitmap bmp = (Bitmap) data;
                            iv.setImageBitmap(bmp);
                            return true;
                        } else if (view.getId() == R.id.Book_type_tv) {
                            // Returns true without setting any text. The type string is only
                            // stored for the money cell.
                            tag_type = textRepresentation;
                            System.out.println("tag_type2= "+tag_type );

                            return true;
                        } else if (view.getId() == R.id.Book_money_tv) {
                            TextView tv_money = (TextView) view;
                            System.out.println("tag_type= "+tag_type );
                            switch (tag_type) {
                                case "消費":
                                    tv_money.setTextColor(getResources().getColor(R.color.reb));
                                    break;
                                case "收入":
                                    tv_money.setTextColor(getResources().getColor(R.color.green));
                                    break;
                                case "轉帳":
                                    tv_money.setTextColor(getResources().getColor(R.color.black));
                                    break;
                                    }
                            // Cleared so a row without a type does not inherit the previous row's
                            // colour.
                            tag_type = "";
                            tv_money.setText(myfunction.number_decimal(textRepresentation, "10"));
                            return true;
                        } else if (view.getId() == R.id.Book_date_tv) {
                            TextView date_show = (TextView) view;
                            SimpleDateFormat s_F = new SimpleDateFormat("yyyy-MM-dd");
                            SimpleDateFormat myFmt3 = new SimpleDateFormat("yyyy-MM-dd E");
                            Date date = new Date();
                            try {
                                date = s_F.parse(textRepresentation.split(" ")[0]);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            date_show.setText(myFmt3.format(date));
                            return true;
                        }
                        // Returning false lets SimpleAdapter apply its default binding, including
                        // drawing resource-id icons into image views.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Item ids of the row context menu. onContextItemSelected turns them into an OperatingType of
     * copy or del.
     */
    private final static int ITEM_COPY = 1;
    private final static int ITEM_DELETE = 2;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("請選擇操作");
        menu.add(0, ITEM_COPY, 0, "複製");
        menu.add(0, ITEM_DELETE, 1, "刪除");
    }

    /**
     * Works like setListView and also adds copy_type "1" and OperatingType copy or del for the
     * chosen item, then opens the editor for the row's type. The guest account gets Experience().
     * It always returns false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        SharedPreferences sprefUser = getSharedPreferences("user", Context.MODE_PRIVATE);
        if(sprefUser.getString("name","").equals("guest@app.example")) {
            Experience();
            return false;
        }
        HashMap<String,  Object> data;
        data = (HashMap) (list.get(position));
        // Objects.equals on zifins means a row without that key does not throw here.
        if (Objects.equals(data.get("type"), "1")&&Objects.equals(data.get("zifins"),"I")) {
                // no action for these records
        } else {
            Bundle boundle = new Bundle();
            boundle.putString("copy_type","1");
            if (Objects.equals(data.get("datasource"), R.mipmap.icon05_1))
                boundle.putString("wid", "-1");
            for (Object o : data.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                if (entry.getKey().equals("img")) {
                    continue;
                } else {
                    try {
                        boundle.putString(entry.getKey().toString(), entry.getValue().toString());
                    } catch (Exception e) {
                        boundle.putString(entry.getKey().toString(), "");
                    }
                }
            }
            Intent intent = new Intent();
            switch (Integer.parseInt(boundle.get("type").toString())) {
                case 1:
                    intent.setClass(Book.this, Charge_expense.class);
                    break;
                case 2:
                    intent.setClass(Book.this, Charge_income.class);
                    break;
                case 23:
                    intent.setClass(Book.this, Charge_transfer.class);
                    break;
            }
            switch (item.getItemId()) {
                case ITEM_COPY:
                    boundle.putString("OperatingType", "copy");
                    break;
                case ITEM_DELETE:
                    boundle.putString("OperatingType", "del");
                    break;
            }
            onResumeRefreshAdapter=true;
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(boundle);
            startActivity(intent);
        }
        return false;
    }

    /**
     * A "1" flag in "tablecache" (written by the config button) is removed and the activity is
     * recreated, so onCreate re-reads book_config. Otherwise, after an editor screen, the rows
     * reload with the current Period. The first resume after onCreate finds neither flag set and
     * does not load twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Test", "Period-+1"+Period);
        Log.i("Test", "Period-+2"+Period);
        SharedPreferences sprefcache = getSharedPreferences("tablecache", Context.MODE_PRIVATE);
        String tableindex= sprefcache.getString("tableindex","");
         onResumeRefreshActivity= sprefcache.getString("onResumeRefreshActivity","").equals("1");
        Log.i("Test", "Period-+3"+"tableindex="+tableindex);
        Log.i("Test", "Period-+onResumeRefreshActivity="+sprefcache.getString("onResumeRefreshActivity",""));

        if(onResumeRefreshActivity) {
            sprefcache.edit().remove("onResumeRefreshActivity").apply();
            recreate();
        } else if(onResumeRefreshAdapter) {
            onResumeRefreshAdapter=false;
            Log.i("Test", "Period-+ reload");
            get_adapter(Period);
        }
    }

    /**
     * For month and custom modes, strdate becomes the configured start day in strdate's own year
     * and month, even when strdate's day falls before that start day. enddate becomes one month
     * later minus one day, so start day 1 gives a whole calendar month and start day 5 runs from
     * the 5th to the 4th. Day mode resets both ends to now.
     */
    protected void reset_RangeDayToConfig() {
        SimpleDateFormat s_F = new SimpleDateFormat("yyyy-MM-dd");
        String  str_month_startday= (book_config_date_startday.equals(""))?"1":book_config_date_startday;
        try {
            if (selectDateType!=0) {
                strdate = s_F.parse((strdate.getYear()+1900)  + "-" + (strdate.getMonth() + 1) + "-" + (str_month_startday));

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(strdate);
                calendar.add(Calendar.MONTH, +1);
                calendar.add(Calendar.DATE, -1);
                enddate = calendar.getTime();

            } else {

                strdate = new Date();
                enddate = new Date();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves both ends of the range forward by one calendar month.
     */
    private void nextMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(strdate);
        calendar.add(Calendar.MONTH, +1);
        strdate = calendar.getTime();
        calendar.setTime(enddate);
        calendar.add(Calendar.MONTH, +1);
        enddate= calendar.getTime();
    }

    /**
     * Non-cancelable password prompt, shown only if the activity is not finishing. A correct
     * password sets InputPassOver to "over". A wrong one shows a toast and keeps the dialog open
     * through the mShowing field. If that reflection fails, the dialog closes and a new prompt is
     * posted.
     */
    private void LockDialog(){
        handler_password.post(new Runnable() {
            public void run() {
                final View d = LayoutInflater.from(Book.this).inflate(R.layout.dialog_adapter, null);
                AlertDialog mAlertDialog = new AlertDialog.Builder(Book.this).create();
                mAlertDialog. setTitle("請輸入您的本機密碼") ;
                mAlertDialog.setView(d);
                mAlertDialog.setCanceledOnTouchOutside(false);
                mAlertDialog.setCancelable(false);
                mAlertDialog.setButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input_passward=((EditText) d.findViewById(R.id.edittext)).getText().toString();

                        if (input_passward.equals(password_local)) {
                            try {
                                Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                        "mShowing");
                                field.setAccessible(true);
                                // mShowing=true lets the dialog close after the click
                                field.set(dialog, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                if(dialog!=null)
                                    dialog.dismiss();}
                            globalVariable.InputPassOver="over";
                        } else {
                            try {
                                Field field = dialog.getClass()
                                        .getSuperclass().getDeclaredField(
                                                "mShowing");
                                field.setAccessible(true);
                                // mShowing=false keeps the dialog open after the click
                                field.set(dialog, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LockDialog();
                            }
                            myfunction.showToast(getApplicationContext(), "密碼錯誤");
                        }

                    }
                });
                if (!(Book.this).isFinishing()) {
                    mAlertDialog.show();
                }
            }
        });
    }
    /**
     * Initialised with the other fields before onCreate runs, so checkLocked can post the prompt
     * through it.
     */
    Handler handler_password = new Handler();

}
