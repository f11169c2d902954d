/*
 * onCreate loads currency names and decimal places and binds each row to its picker. It then
 * applies the field-visibility settings and fills defaults before copying any extras, so an opened
 * entry's columns override the defaults. Every picker ends in set_field, which keeps the stored
 * code in map_save and the shown text in the row's TextView. values() later maps map_save through
 * columns into the row to write. save validates, then inserts, updates by wid, or posts to the
 * cloud on a background thread that finishes through handler; onResume re-applies visibility and
 * may hand a new expense to Charge_simple.
 */
package com.garrator.tolink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garrator.tolink.Library.AES;
import com.garrator.tolink.Library.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expense entry screen, written after Charge_simple: map holds the views under "<field>_tv" and
 * map_save the codes to store under "<field>"; columns pairs each field with its table column.
 * Charge_income and Charge_transfer extend it and change what differs in their constructors.
 * Opened from Book with a "wid" extra (the local row, or "-1" with the "uid" of a cloud row) it
 * edits that entry; OperatingType "copy" saves it as a new row and "del" deletes it.
 */
public class Charge_expense extends MyActivity {

    /**
     * Subclass constructors replace these fields, and constructors run before onCreate reads
     * layout, table and columns.
     */
    protected int layout = R.layout.charge_expense;
    /**
     * table is the local table written, and ztype is added to the cloud record. ptopid filters
     * item_top rows for this type, and kind suffixes the remembered item keys so each type keeps
     * its own.
     */
    protected String table = "expense", ztype = "EXP", ptopid = "1", kind = "expense";
    /**
     * Parallel arrays: the count row shows property_text and stores property_code at the same
     * index. Index 0 is the default that initialize sets.
     */
    protected String[] property_text = {"需要","想要","忽略"}, property_code = {"N","W","I"};
    /**
     * Each pair is {field, column}. values() copies a field's code under its column, onCreate
     * reads extras by column, and a bound row whose field has no pair stays hidden. zlat and zlng
     * have no row; set_field fills them when a point is picked.
     */
    protected String[][] columns = {{"date","zdate"},{"itemtop","ptopid"},{"itemtree","pitemid"},{"account","paccid"},{"money","zmoney"},
            {"count","property"},{"invoice","zinvoice1"},{"insmoney","zinsnums"},{"remark","zexpnote"},{"diary","pprjuid"},
            {"point","plocation"},{"zlat","zlat"},{"zlng","zlng"},{"picture","pimgurl"}};

    /**
     * Both maps are keyed by cuid: one gives the display name, the other the number of decimal
     * places. They are filled once in onCreate and used by the account labels and by round().
     */
    private Map<String, String> currency_data = new HashMap<String, String>(), currency_decimal = new HashMap<String, String>();
    protected Map<String,TextView> map = new HashMap<String,TextView>();
    protected Map<String,String> map_save = new HashMap<String,String>();
    /**
     * Holds only fields passed to bind, so InitializationField never touches a field without a
     * layout.
     */
    private Map<String,LinearLayout> rows = new LinkedHashMap<String,LinearLayout>();
    private Map<String,String> titles = new HashMap<String,String>();
    private final WebService webservice = new WebService();
    /**
     * Holds the last dialog InputDialog showed, so the date listener can retitle it. It is
     * assigned when show() returns, and the listener only fires later, on a user change.
     */
    AlertDialog DialogBuilderDate = null;
    Handler handler = new Handler();
    /**
     * wid, uid and operating come from the opening extras and stay null for a new entry.
     * datefieldtype comes from charge_config_field.
     */
    private String grade,datefieldtype="",wid,uid,operating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        include_TopCtrl("記帳");

        // Reads every currency row. Account pickers and account labels use the names, and round()
        // uses the decimals.
        Cursor cursor = dbHelper.select("currency", new String[] {"cuid","cht","decimal"},"",new String[] {} ,null, null, null);
        while(cursor.moveToNext()){
            currency_data.put(cursor.getString(0), cursor.getString(1));
            currency_decimal.put(cursor.getString(0), cursor.getString(2));
        }
        // An empty currency table triggers unidentify_currency_dialog, and onCreate carries on
        // regardless.
        if(cursor.getCount()==0){
            unidentify_currency_dialog(Charge_expense.this);
        }
        cursor.close();

        // 取得登入資料
        SharedPreferences get_user = getSharedPreferences("user", 0);
        // grade is code1 from the user preferences, decrypted with an AES built from the formatted
        // uid. Only date_only reads it.
        grade=new AES(myfunction.GetFormatUid(get_user.getString("uid","")), getApplicationContext()).DecryptAES(get_user.getString("code1",""),true);

        // Order matters here. Rows must be bound before InitializationField sets their visibility,
        // and initialize's set_field calls need the TextViews that bind stored.
        bind_rows();
        InitializationField();
        // Defaults are set before the extras below, so any column present in the extras replaces
        // its default.
        initialize();

        // Book passes the entry's columns as extras, each under its column name.
        final Bundle bundle = getIntent().getExtras();
        // Only an intent carrying wid is an edit. The type buttons pass only bundle_date, so they
        // still open a new entry.
        if(bundle!=null&&bundle.getString("wid")!=null){
            wid = bundle.getString("wid");
            uid = bundle.getString("uid");
            operating = bundle.getString("OperatingType");
            for(String[] column : columns){
                // A column missing from the extras keeps the default that initialize set.
                if(bundle.getString(column[1])!=null)
                    set_field(column[0], bundle.getString(column[1]));
            }
            // The dialog is not cancelable, so leaving it takes one of its two buttons. Cancel
            // closes the screen without deleting.
            if("del".equals(operating)){
                new AlertDialog.Builder(this)
                        .setMessage("是否要刪除此帳目")
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A cloud row is deleted by posting the current values with DELE,
                                // and send closes the screen on success. A local row is removed by
                                // wid.
                                if(is_cloud(bundle)){
                                    send("DELE", values());
                                }else{
                                    dbHelper.delete(table, "wid=?", new String[] {wid});
                                    myfunction.showToast(getApplicationContext(), "刪除成功");
                                    finish();
                                }
                            }
                        }).show();
            }
        }

        // Each type button closes this screen and opens that type's screen with the current date.
        int[] type_bt = {R.id.charge_expense_bt, R.id.charge_income_bt, R.id.charge_transfer_bt};
        final Class<?>[] type_class = {Charge_expense.class, Charge_income.class, Charge_transfer.class};
        for(int int_i=0;int_i<type_bt.length;int_i++){
            final Class<?> next = type_class[int_i];
            Button button = (Button)findViewById(type_bt[int_i]);
            // The button for the screen already open is disabled instead of reopening it.
            if(next==getClass()){
                button.setEnabled(false);
                continue;
            }
            button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // The chosen date travels as bundle_date. The next screen's initialize uses it
                    // when no remembered date applies.
                    finish();
                    Intent intent = new Intent();
                    intent.setClass(Charge_expense.this, next);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_date", map_save.get("date"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        ((Button)findViewById(R.id.charge_config_bt)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Charge_expense.this, Charge_config.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        ((Button)findViewById(R.id.charge_save_bt)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                save(bundle);
            }
        });

        Button charge_scan_bt = (Button)findViewById(R.id.charge_scan_bt);
        // Only layouts that contain a scan button get this listener. Result code 1 is handled in
        // onActivityResult.
        if(charge_scan_bt!=null){
            charge_scan_bt.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    startActivityForResult(new Intent(Charge_expense.this, Charge_scan.class), 1);
                }
            });
        }
    }

    /**
     * Rows of charge_expense (Charge_income uses it too; rows without a column stay hidden).
     */
    protected void bind_rows() {
        bind(R.id.charge_date_lo, R.id.charge_date_tv, "date", "日期");
        bind(R.id.charge_itemtop_lo, R.id.charge_itemtop_tv, "itemtop", "主科目");
        bind(R.id.charge_itemtree_lo, R.id.charge_itemtree_tv, "itemtree", "次科目");
        bind(R.id.charge_account_lo, R.id.charge_account_tv, "account", "選擇帳戶");
        bind(R.id.charge_money_lo, R.id.charge_money_tv, "money", "金額");
        bind(R.id.charge_count_lo, R.id.charge_count_tv, "count", "統計屬性");
        bind(R.id.charge_invoice_lo, R.id.charge_invoice_tv, "invoice", "發票號碼");
        bind(R.id.charge_insmoney_lo, R.id.charge_insmoney_tv, "insmoney", "分期期數");
        bind(R.id.charge_remark_lo, R.id.charge_remark_tv, "remark", "備註");
        bind(R.id.charge_diary_lo, R.id.charge_diary_tv, "diary", "事件日記");
        bind(R.id.charge_point_lo, R.id.charge_point_tv, "point", "地點");
        bind(R.id.charge_picture_lo, R.id.charge_picture_tv, "picture", "圖片");
    }

    /**
     * Registers one row: its TextView under field+"_tv", its layout in rows, and its dialog title.
     * A tap on the row then opens the field's picker through row_click.
     */
    protected void bind(int lo_id, int tv_id, final String field_name, String title) {
        map.put(field_name+"_tv", (TextView) findViewById(tv_id));
        rows.put(field_name, (LinearLayout) findViewById(lo_id));
        titles.put(field_name, title);
        rows.get(field_name).setOnClickListener(new LinearLayout.OnClickListener() {
            public void onClick(View v) {
                row_click(field_name);
            }
        });
    }

    private void row_click(String field_name) {
        String title = titles.get(field_name);
        switch(field_name) {
            // fee, tomoney and toaccount are cases for rows a subclass binds; this class binds
            // none of them.
            case "date": case "money": case "fee": case "tomoney": case "invoice": case "insmoney": case "remark":
                InputDialog(title, field_name);
                break;
            case "itemtop":
                CursorDialog(items(null), title, field_name, null);
                break;
            case "itemtree":
                // With no main item stored, "" is passed rather than null, so items() takes the
                // sub-item branch instead of listing main items.
                CursorDialog(items(map_save.get("itemtop")==null?"":map_save.get("itemtop")), title, field_name, "[科目-"+map.get("itemtop_tv").getText()+"]未設定[次科目]");
                break;
            case "account": case "toaccount":
                CursorDialog(accounts(), title, field_name, "請到 [帳戶] >  新增帳戶");
                break;
            case "count":
                SelectDialog(property_text, property_code, title, field_name);
                break;
            case "diary":
                CursorDialog(dbHelper.select("diary", new String[] {"uid","ztitle"}, "", new String[] {}, null, null, "zstartdate"), title, field_name, "沒有事件日記");
                break;
            case "point":
                CursorDialog(dbHelper.select("locs", new String[] {"uid","name"}, "", new String[] {}, null, null, null), title, field_name, "請到 [設定] > [常用地點] 新增地點");
                break;
            case "picture":
                // Pictures come from the document picker. Result code 2 copies the chosen file in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 2);
                break;
        }
    }

    /**
     * Lists a cursor's rows (column 0 the code, column 1 the name, column 2 an account's
     * currency), or toasts empty_msg when it has none.
     */
    private void CursorDialog(Cursor list_cursor, String title, String field_name, String empty_msg) {
        // moveToFirst doubles as the empty check, and the cursor is closed on both paths.
        if(list_cursor.moveToFirst()){
            String[] List_text = new String[list_cursor.getCount()];
            String[] List_code = new String[list_cursor.getCount()];
            int int_i = 0;
            do{
                List_code[int_i] = list_cursor.getString(0);
                // Only accounts() selects a third column, so only account entries get a currency
                // name in brackets after their own name.
                List_text[int_i] = list_cursor.getString(1)+(list_cursor.getColumnCount()>2?"("+currency_data.get(list_cursor.getString(2))+")":"");
                int_i++;
            }while(list_cursor.moveToNext());
            SelectDialog(List_text,List_code,title,field_name);
        }else if(empty_msg!=null){
            myfunction.showToast(getApplicationContext(), empty_msg);
        }
        list_cursor.close();
    }

    /**
     * The enabled main items of this type (top null), or the common-use sub-items of main item
     * top, ordered numerically by zorder.
     */
    private Cursor items(String top) {
        if(top==null)
            return dbHelper.select("item_top", new String[] {"uid","ztypename"}, "zenable=? and ptopid=?", new String[] {"Y",ptopid}, null, null, "CAST(zorder AS INTEGER)");
        return dbHelper.select("item_tree", new String[] {"uid","ztypename"}, " zcomuse=? and ptopid=?", new String[] {"Y",top}, null, null, "CAST(zorder AS INTEGER)");
    }

    // Only OPEN accounts are offered in the picker and used as the default.
    private Cursor accounts() {
        return dbHelper.select("account_data", new String[] {"uid","zaccname","pgcurrency"}, "zstatus=?", new String[] {"OPEN"}, null, null, "CAST(zorder AS INTEGER)");
    }

    /**
     * Date opens the date dialog, the amounts the keypad, the other fields a free text box.
     */
    private void InputDialog(String title, final String field_name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialog_item;
        builder.setTitle(title);
        if(field_name.equals("date")){
            dialog_item = inflater.inflate(R.layout.dialog_adapter_datepicker, null);
            DatePicker myDatePicker = (DatePicker)dialog_item.findViewById(R.id.datePicker1);
            TimePicker myTimePicker = (TimePicker)dialog_item.findViewById(R.id.timePicker1);
            // parse_date falls back to the current time, so the pickers always start from a valid
            // date.
            Date d = parse_date(map_save.get("date"));
            myTimePicker.setCurrentHour(d.getHours());
            myTimePicker.setCurrentMinute(d.getMinutes());
            // When hidden, the time picker still holds the stored hour and minute and is read on
            // confirm, so the time is kept.
            if(date_only())
                myTimePicker.setVisibility(View.GONE);
            Calendar c = Calendar.getInstance();
            // Date.getYear counts from 1900, hence the +1900. Months need no shift because Date
            // and Calendar both count them from 0.
            c.set(d.getYear()+1900,d.getMonth(),d.getDate());
            // 標題顯示日期與星期
            builder.setTitle(new SimpleDateFormat("yyyy-MM-dd E").format(c.getTime()));
            myDatePicker.init(d.getYear()+1900, d.getMonth(), d.getDate(),
                new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int year,
                    int monthOfYear, int dayOfMonth) {
                    Calendar c = Calendar.getInstance();
                    c.set(year,monthOfYear,dayOfMonth);
                    // DialogBuilderDate is the dialog shown below; this fires only on a user
                    // change, after that assignment.
                    DialogBuilderDate.setTitle(new SimpleDateFormat("yyyy-MM-dd E").format(c.getTime()));
                }
            });
        }else if(field_name.equals("money")||field_name.equals("fee")||field_name.equals("tomoney")){
            dialog_item = inflater.inflate(R.layout.dialog_adapter_keyboard, null);
            include_keyboard(dialog_item);
        }else if(field_name.equals("insmoney")){
            dialog_item = inflater.inflate(R.layout.dialog_adapter_installment, null);
            // Only a numeric stored count is filled into the installment box.
            if(myfunction.isNumeric(map_save.get(field_name)))
                ((TextView)dialog_item.findViewById(R.id.EditText02)).setText(map_save.get(field_name));
            include_invoice(dialog_item);
        }else{
            dialog_item = inflater.inflate(R.layout.dialog_adapter_free, null);
            ((TextView)dialog_item.findViewById(R.id.edittext)).setText(map_save.get(field_name));
        }

        builder.setView(dialog_item);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        DialogBuilderDate = builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                if(field_name.equals("date")){
                    DatePicker myDatePicker = (DatePicker)dialog_item.findViewById(R.id.datePicker1);
                    TimePicker myTimePicker = (TimePicker)dialog_item.findViewById(R.id.timePicker1);
                    // DatePicker months count from 0, hence the +1. The string is built in
                    // parse_date's first pattern, yyyy-MM-dd HH:mm.
                    return_select(field_name, null, myDatePicker.getYear()+"-"+myfunction.pad(myDatePicker.getMonth()+1)+"-"+myfunction.pad(myDatePicker.getDayOfMonth())
                            +" "+myfunction.pad(myTimePicker.getCurrentHour())+":"+myfunction.pad(myTimePicker.getCurrentMinute()));
                }else if(field_name.equals("money")||field_name.equals("fee")||field_name.equals("tomoney")){
                    // The amount takes set_field's default case, so the stored code and the shown
                    // text are the same string.
                    return_select(field_name, null, myfunction.number_format(get_money_results(dialog_item)));
                }else if(field_name.equals("insmoney")){
                    return_select(field_name, null, ((TextView)dialog_item.findViewById(R.id.EditText02)).getText().toString().trim());
                }else{
                    return_select(field_name, null, ((TextView)dialog_item.findViewById(R.id.edittext)).getText().toString().trim());
                }
            }
        }).show();
    }

    // 單選點名
    private void SelectDialog(final String[] List_text,final String[] List_code,String title, final String field_name){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(List_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return_select(field_name,List_text[which],List_code[which]);
            }
        });
        builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * As Charge_simple's: a main item is taken only with a common-use sub-item, whose first one
     * becomes the sub-item.
     */
    private void return_select(String field_name,String tv_code,String map_code){
        // A main item with no common-use sub-item is refused and neither field changes. On this
        // path itemtop and itemtree therefore always change together.
        if(field_name.equals("itemtop")){
            Cursor cursor = items(map_code);
            if(cursor.moveToFirst()){
                set_field("itemtop", map_code);
                set_field("itemtree", cursor.getString(0));
            }else{
                myfunction.showToast(getApplicationContext(), "[科目-"+tv_code+"]未設定[次科目]");
            }
            cursor.close();
        }else{
            set_field(field_name, map_code);
        }
    }

    /**
     * Stores a field's code and shows its text: names are looked up by code, the date is shown
     * with or without the time. An empty code clears the field.
     */
    protected void set_field(String field_name, String code) {
        TextView tv = map.get(field_name+"_tv");
        // Clearing also drops the key, so map_save.get returns null and values() writes "" for
        // that column.
        if(code==null||code.equals("")){
            map_save.remove(field_name);
            if(tv!=null) tv.setText("");
            return;
        }
        String text = code;
        Cursor cursor = null;
        switch(field_name) {
            case "date":
                Date d = parse_date(code);
                // The code is normalized: date-only input parses as midnight through parse_date's
                // second pattern, so it is stored with 00:00 appended.
                code = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
                text = new SimpleDateFormat(date_only()?"yyyy-MM-dd":"yyyy-MM-dd HH:mm").format(d);
                break;
            case "itemtop":
                cursor = dbHelper.select("item_top", new String[] {"ztypename"}, "uid=?", new String[] {code}, null, null, null);
                break;
            case "itemtree":
                cursor = dbHelper.select("item_tree", new String[] {"ztypename"}, "uid=?", new String[] {code}, null, null, null);
                break;
            case "account": case "toaccount":
                cursor = dbHelper.select("account_data", new String[] {"zaccname","pgcurrency"}, "uid=?", new String[] {code}, null, null, null);
                break;
            case "count":
                for(int int_i=0;int_i<property_code.length;int_i++)
                    if(property_code[int_i].equals(code)) text = property_text[int_i];
                break;
            case "insmoney":
                text = code+"期";
                break;
            case "diary":
                cursor = dbHelper.select("diary", new String[] {"ztitle"}, "uid=?", new String[] {code}, null, null, null);
                break;
            case "point":
                cursor = dbHelper.select("locs", new String[] {"name","lat","lng"}, "uid=?", new String[] {code}, null, null, null);
                // A point also stores its latitude and longitude, which values() writes as the
                // zlat and zlng columns.
                if(cursor.moveToFirst()){
                    map_save.put("zlat", cursor.getString(1));
                    map_save.put("zlng", cursor.getString(2));
                }
                break;
            case "picture":
                text = "已選擇圖片";
                break;
        }
        if(cursor!=null){
            // A code with no matching row shows as blank but is still stored. Only the account
            // query has two columns, so only accounts get the bracketed currency name.
            text = !cursor.moveToFirst()?"":cursor.getString(0)+(cursor.getColumnCount()==2?"("+currency_data.get(cursor.getString(1))+")":"");
            cursor.close();
        }
        map_save.put(field_name, code);
        if(tv!=null) tv.setText(text);
    }

    /**
     * Empties the form, then sets the date (remembered, bundle_date or now), the main and
     * sub-item and the account (remembered or the first), amount 0 and the first property.
     */
    private void initialize() {
        SharedPreferences charge_config_data = getSharedPreferences("charge_config", 0);
        // Clearing every column field first removes codes left from the previous entry, because
        // initialize also runs after each new save.
        for(String[] column : columns)
            set_field(column[0], "");
        // The amount rows only show 0 and no code is stored. A save without a typed amount is
        // therefore still refused.
        for(String field_name : new String[] {"money","fee","tomoney"})
            if(map.get(field_name+"_tv")!=null) map.get(field_name+"_tv").setText("0");

        Bundle bundle = this.getIntent().getExtras();
        if(charge_config_data.getString("date", "").equals("1")&&!charge_config_data.getString("date_save", "").equals(""))
            set_field("date", charge_config_data.getString("date_save", ""));
        else
            set_field("date", bundle==null?null:bundle.getString("bundle_date"));
        // set_field with null clears the field, so when there is no bundle_date the date is still
        // empty here and falls back to the current time.
        if(map_save.get("date")==null)
            set_field("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));

        String itemtop = charge_config_data.getString("itemtop_save_"+kind, ""), itemtree = charge_config_data.getString("itemtree_save_"+kind, "");
        // Both remembered uids must still exist. On the fallback, a first main item without
        // common-use sub-items leaves itemtree empty, and save refuses that.
        if(charge_config_data.getString("item", "").equals("1")&&exists("item_top", itemtop)&&exists("item_tree", itemtree)){
            set_field("itemtop", itemtop);
            set_field("itemtree", itemtree);
        }else{
            Cursor cursor = items(null);
            if(cursor.moveToFirst()){
                set_field("itemtop", cursor.getString(0));
                Cursor tree = items(cursor.getString(0));
                if(tree.moveToFirst())
                    set_field("itemtree", tree.getString(0));
                tree.close();
            }
            cursor.close();
        }

        String account = charge_config_data.getString("account_save", "");
        Cursor cursor = accounts();
        // The remembered account is only checked for existence; the fallback is the first OPEN
        // account in zorder.
        if(charge_config_data.getString("account", "").equals("1")&&exists("account_data", account))
            set_field("account", account);
        else if(cursor.moveToFirst())
            set_field("account", cursor.getString(0));
        cursor.close();
        // Only layouts that have a count row get a default property.
        if(map.get("count_tv")!=null)
            set_field("count", property_code[0]);
    }

    private boolean exists(String table_name, String code) {
        Cursor cursor = dbHelper.select(table_name, new String[] {"uid"}, "uid=?", new String[] {code}, null, null, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * Checks as Charge_simple does, then inserts a new row (new or "copy"), updates the local row
     * by wid, or sends the cloud entry.
     */
    private void save(Bundle bundle) {
        String zmoney = map_save.get("money"),itemtop = map_save.get("itemtop"),itemtree = map_save.get("itemtree");
        String message = null;
        // The checks run in order and only the first failure is shown. For example, an amount of 0
        // stops the save before items or account are checked.
        if(zmoney==null||Float.valueOf(zmoney)<=0){
            message = "金額不能等於零或小於零";
        }else if(itemtop==null||itemtree==null){
            message = "科目或次科目不可為空白";
        }else if(map_save.get("account")==null){
            message = "帳戶不可為空白";
        }else{
            message = check();
        }
        if(message!=null){
            myfunction.showToast(getApplicationContext(), message);
            return;
        }
        Map<String,String> values = values();
        // A copy inserts like a new entry but closes afterwards because it has a wid. A plain new
        // entry stays open, keeps its remembered fields and resets for the next one.
        if(wid==null||"copy".equals(operating)){
            values.put("mcreatedate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            dbHelper.insert(table, values.keySet().toArray(new String[0]), values.values().toArray(new String[0]));
            myfunction.showToast(getApplicationContext(), "新增成功");
            if(wid!=null){
                finish();
                return;
            }
            SharedPreferences charge_config_data = getSharedPreferences("charge_config", 0);
            SharedPreferences.Editor editor = charge_config_data.edit();
            // A config value of "1" means remember that field; initialize reads them back.
            if(charge_config_data.getString("date", "").equals("1"))
                editor.putString("date_save", map_save.get("date"));
            if(charge_config_data.getString("item", "").equals("1")){
                editor.putString("itemtop_save_"+kind, itemtop);
                editor.putString("itemtree_save_"+kind, itemtree);
            }
            if(charge_config_data.getString("account", "").equals("1"))
                editor.putString("account_save", map_save.get("account"));
            editor.commit();
            // Posts initialize so the form resets after this click returns.
            handler.post(new Runnable() {
                public void run() {
                    initialize();
                }
            });
        }else if(is_cloud(bundle)){
            // Editing a cloud row posts EDIT, and send closes the screen only after the server
            // reports success.
            send("EDIT", values);
        }else{
            // A local edit overwrites every column in values, including the ones cleared to "".
            dbHelper.update(table, values.keySet().toArray(new String[0]), values.values().toArray(new String[0]), "wid=?", new String[] {wid});
            myfunction.showToast(getApplicationContext(), "修改成功");
            finish();
        }
    }

    /**
     * A further save check for a subclass; null when the entry may be saved.
     */
    protected String check() {
        return null;
    }

    /**
     * The row to store, column to value; the amount rounded half up to the account currency's
     * decimals (unrounded when they are unknown).
     */
    protected Map<String,String> values() {
        Map<String,String> values = new LinkedHashMap<String,String>();
        // Unset fields become "", so every column in columns is written and no stale value
        // survives an update.
        for(String[] column : columns)
            values.put(column[1], map_save.get(column[0])==null?"":map_save.get(column[0]));
        // For example, "12.345" on a two-decimal currency becomes "12.35", and on a zero-decimal
        // currency "12".
        values.put("zmoney", round(values.get("zmoney"), map_save.get("account")));
        // More than 1 period is an installment: zinsnums periods of the total ztotal.
        if(values.containsKey("zinsnums")){
            // For example, "3" gives zifins Y, zinsnums 3 and ztotal equal to zmoney. "1", or a
            // value failing isNumeric, gives N and clears zinsnums and ztotal.
            boolean installment = myfunction.isNumeric(values.get("zinsnums"))&&Integer.parseInt(values.get("zinsnums"))>1;
            values.put("zifins", installment?"Y":"N");
            values.put("zinsnums", installment?values.get("zinsnums"):"");
            values.put("ztotal", installment?values.get("zmoney"):"");
        }
        return values;
    }

    protected String round(String money, String account) {
        try{
            // Any exception leaves the amount as given, for example missing decimals for the
            // currency or an amount BigDecimal cannot parse. An account with no row also leaves it
            // unchanged.
            Cursor cursor = dbHelper.select("account_data", new String[] {"pgcurrency"}, "uid=?", new String[] {account}, null, null, null);
            if(cursor.moveToFirst())
                money = new BigDecimal(money).setScale(Integer.parseInt(currency_decimal.get(cursor.getString(0))),BigDecimal.ROUND_HALF_UP).toString();
            cursor.close();
        }catch (Exception E){
        }
        return money;
    }

    /**
     * Book marks a cloud row with wid "-1" and its cloud data source icon.
     */
    private boolean is_cloud(Bundle bundle) {
        return "-1".equals(wid)||String.valueOf(R.mipmap.icon05_1).equals(bundle.getString("datasource"));
    }

    /**
     * Sends the entry to the cloud with updateUserBook (EDIT or DELE) and closes on success.
     */
    private void send(final String action, Map<String,String> values) {
        SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
        // The row's columns plus ztype and this entry's cloud uid form the single JSON record sent
        // as records.
        JSONObject js = new JSONObject(values);
        try {
            js.put("ztype", ztype);
            js.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("urAction", action);
        params.put("username", preferences.getString("name", ""));
        params.put("password", preferences.getString("pass", ""));
        params.put("api_key", getResources().getString(R.string.api_key));
        params.put("lang", "zh_TW");
        params.put("records", js.toString());
        // Shown on the UI thread before the request thread starts. The thread dismisses it
        // whatever the reply.
        final ProgressDialog myDialog = ProgressDialog.show(Charge_expense.this, "", "更新中請稍候...", true);
        new Thread(new Runnable() {
            public void run() {
                // The request runs off the main thread. Element 1 of the result is parsed as the
                // JSON reply: success_text means success, otherwise error_text is shown.
                String[] fromInternet = webservice.sendPostDataToInternet("updateUserBook", params);
                myDialog.dismiss();
                try {
                    JSONObject reply = new JSONObject(fromInternet[1]);
                    if(!reply.isNull("success_text")){
                        myfunction.showToast(getApplicationContext(), action.equals("DELE")?"刪除成功":"修改成功");
                        handler.post(new Runnable() {
                            public void run() {
                                // finish is posted to the main thread through handler, not called
                                // from the request thread.
                                finish();
                            }
                        });
                    }else{
                        myfunction.showToast(getApplicationContext(), reply.get("error_text").toString());
                    }
                } catch (JSONException e) {
                    myfunction.showToast(getApplicationContext(), getResources().getString(R.string.error_400));
                }
            }
        }).start();
    }

    /**
     * From Charge_scan: the invoice number, its day (keeping the time) and its total. From the
     * picture picker: the uri of the image's copy.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode!=RESULT_OK||intent==null)
            return;
        if(requestCode==1){
            set_field("invoice", intent.getStringExtra("invoice_number"));
            // substring(10) keeps the stored " HH:mm" part, so the scanned day replaces only the
            // date and the time is kept.
            set_field("date", intent.getStringExtra("invoice_day")+map_save.get("date").substring(10));
            set_field("money", intent.getStringExtra("invoice_money_total"));
        }else if(requestCode==2&&intent.getData()!=null){
            // A copy in the app's files, since post_img uploads it from a file uri.
            File file = new File(getFilesDir(), "picture_" + System.currentTimeMillis());
            // try-with-resources closes both streams. set_field runs only after a full copy, so
            // any failure leaves the picture field unchanged.
            try (InputStream in = getContentResolver().openInputStream(intent.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] b = new byte[8192];
                // Copies in 8 KB chunks until read returns -1.
                for (int n; (n = in.read(b)) != -1; )
                    out.write(b, 0, n);
                set_field("picture", Uri.fromFile(file).toString());
            }catch (Exception E){
            }
        }
    }

    private Date parse_date(String date) {
        try{
            // Date and time is tried first, then date alone (midnight). Null or unparsable input
            // gives the current time.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date);
        }catch (Exception e){
            try{
                return new SimpleDateFormat("yyyy-MM-dd").parse(date);
            }catch (Exception e2){
                return new Date();
            }
        }
    }

    // The time is hidden for grade null, E or T, or when the date field type is "date".
    private boolean date_only() {
        return grade==null||grade.equals("E")||grade.equals("T")||datefieldtype.equals("date");
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Re-reads the field settings after returning from Charge_config.
        InitializationField();
        // A new expense hands over to Charge_simple when the layout option is "1".
        if(getClass()==Charge_expense.class&&wid==null&&getSharedPreferences("charge_config", 0).getString("layout", "").equals("1")) {
            finish();
            Intent intent = new Intent();
            intent.setClass(Charge_expense.this, Charge_simple.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(getIntent());
            startActivity(intent);
        }
    }

    /**
     * A row shows when its field has a column here and charge_config_field does not hide it ("0").
     */
    private void InitializationField(){
        SharedPreferences status = getSharedPreferences("charge_config_field", 0);
        // Read on every resume; date_only also depends on it.
        datefieldtype = status.getString("datetype", "");
        for(String field_name : rows.keySet()){
            boolean shown = false;
            for(String[] column : columns)
                if(column[0].equals(field_name)) shown = !status.getString(field_name, "").equals("0");
            rows.get(field_name).setVisibility(shown?View.VISIBLE:View.GONE);
        }
        // The date is set again so its text follows a changed date type. For example, switching to
        // "date" drops the time from the shown text while the stored code keeps it.
        if(map_save.get("date")!=null)
            set_field("date", map_save.get("date"));
    }
}
