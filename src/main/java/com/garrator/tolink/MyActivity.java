/*
 * Shared base for the app's screens: it builds the top bar with a back button, runs an on-screen
 * calculator keypad, steps an invoice count up and down, and handles the options menu's exit and
 * logout dialogs. It also covers trial-account prompts, image upload and counting the locally
 * stored entries. The keypad's listeners share state through instance fields: cp_number1 and
 * cp_number2 hold the two operand texts, symbol_word holds the pending operator, count_step,
 * point_count, arithmetic_operators and equal_sign track the input phase, and money_results holds
 * the running result. include_keyboard must run before get_money_results for that state to mean
 * anything, and every include_ helper needs its views present in the current layout because it
 * looks them up by id. Logout reads the "user" preferences, copies name and uid into "user_log",
 * clears "user" and opens Login.
 */
package com.garrator.tolink;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.icu.math.BigDecimal;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garrator.tolink.Library.MyApplication;
import com.garrator.tolink.Library.MySQLiteOpenHelper;
import com.garrator.tolink.Library.Myfunction;
import com.garrator.tolink.Library.PostFile;
import com.garrator.tolink.Library.WebService;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calculator state lives in instance fields rather than per view, so one activity instance drives
 * one keypad at a time; each include_keyboard call resets those fields.
 */
public class MyActivity extends AppCompatActivity {
    /**
     * Opens the "GarraTor_db" database; LogoutDialog and getcount use it only to count rows in the
     * expense, income and transfer tables.
     */
    public MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this ,"GarraTor_db" , null  );
    private PostFile postc = new PostFile();
    /**
     * Stays null until include_TopCtrl assigns it from the application context.
     */
    public GlobalVariable globalVariable;

    /**
     * Running or final calculator result. include_keyboard and clear_count_number set it to 0, so
     * it is null only before either has run; get_money_results treats both null and 0 as "no
     * result yet".
     */
    public Float money_results = null;
    /**
     * Digits go into cp_number1 while count_step is 0 and into cp_number2 while it is 2. After an
     * operator is chained or "=" is pressed, cp_number1 is replaced by the rounded result text so
     * input can continue from it.
     */
    StringBuffer cp_number1 =new StringBuffer("")  , cp_number2 =new StringBuffer(""); //1當作是主要計算,2當作是次要運算, 看是否有出現計算
    /**
     * Holds the last operator key pressed ("+", "-", "*" or "/"); compute_answer and the "=" key
     * read it to decide which operation to apply.
     */
    String symbol_word = ""; //看是否有運算符號出現
    /**
     * count_step is 0 while the first operand is typed and 2 once an operator is set. point_count
     * is 1 once the current operand has a point. arithmetic_operators is 1 when the last key was
     * an operator, and each digit clears it. equal_sign is 1 right after "=", so the next digit
     * starts a new expression.
     */
    int count_step = 0 ,point_count =0 , arithmetic_operators=0 , equal_sign=0; //運算步驟 ,小數點計數,運算符號

    public Myfunction myfunction = new Myfunction();

    /**
     * Sets the title, warns with a toast when offline, and wires the back button. For the exact
     * title "記帳", leaving asks for confirmation unless the amount view shows "0" or nothing. Every
     * exit path either finishes, or, when this is the task's root, starts Index with
     * FLAG_ACTIVITY_CLEAR_TOP first, so backing out of the first screen lands on Index rather than
     * leaving the task empty.
     */
    public void include_TopCtrl(final String ntitle) {
        // Registers this activity with the same application singleton whose exit() the close-app
        // dialog calls.
        MyApplication.getInstance().addActivity(this);
        Button backbutton = (Button) findViewById(R.id.include_top_back);
        TextView tx = (TextView) findViewById(R.id.include_top_tx);
        tx.setText(ntitle);

        // The cast throws ClassCastException unless the application object is a GlobalVariable.
        globalVariable = (GlobalVariable)getApplicationContext();

        // Being offline only shows a toast; the screen stays fully usable.
        if(myfunction.checkInternetConnection(getApplicationContext()) == false){
            String internet_tx = "目前網路不通, 但是可以進行基本操作";

            // This is a prefix test guarded by length > 1 so substring(0,2) cannot throw. A title
            // such as "記帳" followed by more text gets the bookkeeping-specific message, while a
            // one-character title keeps the generic one.
            if(!ntitle.equals("") && ntitle.length() > 1 && ntitle.substring(0,2).equals("記帳")){
                internet_tx = "目前網路無法連線, 但是依然可以記帳";
            }
            myfunction.showToast(getApplicationContext() , internet_tx );
        }

        backbutton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the offline message's prefix test, this is an exact match, so longer
                // titles starting with "記帳" leave without the unsaved-amount check.
                if(ntitle != null && ntitle.equals("記帳")){
                    // The expense layout's amount view is tried first, and the transfer layout's
                    // view is the fallback when the first id is absent.
                    TextView outcharge = (TextView) findViewById(R.id.charge_money_tv); //expen
                    if(outcharge == null){ outcharge = (TextView) findViewById(R.id.charge_outmoney_tv); }//transfer
                    // An amount of "0" or empty text means there is nothing to lose, so the screen
                    // closes without a dialog.
                    if(outcharge.getText().equals("0") || outcharge.getText().equals("")) {
                        if(isTaskRoot()){
                            Intent it = new Intent();
                            it.setClass(MyActivity.this, Index.class); //jump main page
                            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(it);
                            finish();
                        }else{
                            finish();
                        }
                    }else{
                        // A non-zero amount is unsaved, so the user must confirm. Cancel does
                        // nothing, and confirm runs the same root-aware exit as the other
                        // branches.
                        new AlertDialog.Builder(v.getContext())
                                .setMessage( "目前此帳目沒有儲存，確定要離開嗎?")
                                .setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {}
                                        })
                                .setPositiveButton("確定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if(isTaskRoot()){
                                                    Intent it = new Intent();
                                                    it.setClass(MyActivity.this, Index.class); //jump main page
                                                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                    startActivity(it);
                                                    finish();
                                                }else{
                                                    finish();
                                                }
                                            }
                                        })
                                .show();
                    }
                }else{
                    // Screens with any other title always leave immediately.
                    if(isTaskRoot()){
                        Intent it = new Intent();
                        it.setClass(MyActivity.this, Index.class); //jump main page
                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(it);
                        finish();
                    }else{
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Returns 0 for an unknown operator, for a parse failure, and for division when cnum2 reads as
     * zero ("0", "00", "0.0"). The local money_results shadows the field; callers assign the return
     * value themselves.
     */
    public Float compute_answer(String str , String cnum1 , String cnum2){ //依運算符號計算兩數
        // Starts at 0 so any branch that does not assign, or a parse that throws, returns 0. For
        // example, ("+", "1.5", "2") gives 3.5, while ("/", "4", "0") gives 0.
        Float money_results =  Float.valueOf(0);
        try {
            // A null operator throws a NullPointerException here, and the catch below turns it
            // into a result of 0.
            if(str.equals("+")){
                money_results =  Float.parseFloat(cnum1) + Float.parseFloat(cnum2);
            }else if(str.equals("-")){
                money_results = Float.parseFloat(cnum1) - Float.parseFloat(cnum2);
            }else if(str.equals("*")){
                money_results = Float.parseFloat(cnum1) * Float.parseFloat(cnum2);
            }else if(str.equals("/") && Float.parseFloat(cnum2) != 0f){
                money_results = Float.parseFloat(cnum1) / Float.parseFloat(cnum2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return money_results;
    }

    /**
     * Resets every numeric state field but leaves the displayed expression (strnum) and the text
     * view alone, so callers clear those themselves. symbol_word is not reset because the next
     * operator key always overwrites it before "=" or compute_answer reads it.
     */
    public void clear_count_number(){
        equal_sign=0;

        cp_number1.delete(0,cp_number1.length()); //初始化
        cp_number2.delete(0,cp_number2.length()); //初始化
        money_results = 0f;
        count_step = 0 ; //運算步驟0為未符號, 2為運算符號
        point_count =0 ;
        arithmetic_operators =0;
    }

    /**
     * Binds all eighteen keypad buttons under v to one shared state machine. strnum is the full
     * displayed expression, captured by every listener, while cp_number1 and cp_number2 hold only
     * the operand texts. Example: keys 1, 2, +, 3, = give strnum "12+3", cp_number1 "12",
     * cp_number2 "3", and after "=" money_results 15.0 and cp_number1 "15.0".
     */
    public void include_keyboard(View v) {
        TextView txt = (TextView) v.findViewById(R.id.editText1);
        final StringBuffer strnum = new StringBuffer(""); //strnum主要為編輯框顯示的運算

        // Array order does not matter, because each click is dispatched by view.getId() in the
        // switch below.
        final int[] btn_id = { R.id.n0_bt, R.id.n1_bt, R.id.n2_bt, R.id.n3_bt, R.id.n4_bt, R.id.n5_bt, R.id.n6_bt, R.id.n7_bt, R.id.n8_bt, R.id.n9_bt,
                 R.id.point_bt,R.id.back_bt,R.id.ce_bt,R.id.equal_bt, R.id.division_bt,R.id.multiply_bt, R.id.minus_bt,R.id.plus_bt};

        strnum.delete(0,strnum.length()); //初始化
        // Resets the shared fields the same way clear_count_number does, so a second call on
        // another layout starts clean.
        cp_number1.delete(0,cp_number1.length()); //初始化
        cp_number2.delete(0,cp_number2.length()); //初始化
        money_results = 0f;
        count_step = 0 ; //運算步驟0為未符號, 2為運算符號
        point_count =0 ;
        arithmetic_operators =0;
        equal_sign =0;

        // Each button gets its own listener instance, but all of them share strnum, text and the
        // activity fields.
        for (int i = 0; i < btn_id.length; i++) { //增加數字按鈕點擊事件
            final TextView text = txt;
            Button btn = (Button) v.findViewById(btn_id[i]);
            // Ids missing from the given layout are skipped, so a layout may omit keys.
            if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.n1_bt:
                            // The previous key was "=", so the old result in cp_number1 and the
                            // old expression are dropped and this digit starts a new number. An
                            // operator key pressed after "=" instead continues from the result.
                            if (equal_sign == 1) { clear_count_number(); strnum.delete(0, strnum.length());text.setText("");  }

                            strnum.append("1");
                            // Only phases 0 and 2 exist, so the digit always lands in exactly one
                            // operand.
                            if(count_step == 0){ cp_number1.append("1"); }else if(count_step == 2){ cp_number2.append("1"); }
                            // Clearing this flag lets the next operator key be accepted as a new
                            // operation rather than a replacement for the previous symbol.
                            arithmetic_operators =0;
                            text.setText(strnum);
                            break;
                        case R.id.n2_bt:
                            if (equal_sign == 1) { clear_count_number(); strnum.delete(0, strnum.length());text.setText("");}

                            strnum.append("2");
                            if(count_step == 0){ cp_number1.append("2"); }else if(count_step == 2){ cp_number2.append("2"); }
                            arithmetic_operators =0;
                            text.setText(strnum);
                            break;
                        case R.id.n3_bt:
                            if (equal_sign == 1) { clear_count_number(); strnum.delete(0, strnum.length());text.setText("");}

                            strnum.append("3");
                            if(count_step == 0){ cp_number1.append("3"); }else if(count_step == 2){ cp_number2.append("3"); }
                            arithmetic_operators =0;
                            text.setText(strnum);
                            break;
                        case R.id.n4_bt:
                            if (equal_sign == 1) { clear_count_number(); strnum.delete(0, strnum.length());text.setText("");}

                            strnum.append("4");
                            if(count_step == 0){ cp_number1.append("4"); }else if(count_step == 2){ cp_number2.append("4"); }
                            arithmetic_operators =0;
                            text.setText(strnum);
                            break;
                        case R.id.n5_bt:
                            if (equal_sign == 1) { clear_count_number(); strnum.delete(0, strnum.length());text.setText("");}

                            strnum.append("5");
                            if(count_step == 0){ cp_number1.append("5"); }else if(count_step == 2){ cp_number2.append("5"); }
                            arithmetic_operators =0;
                            text.setText(strnum);
                            break;
                        case R.id.n6_bt:
                            if (equal_sign == 1) { clear_count_number(); strnum.delete(0, strnum.length());text.setText("");}

                            strnum.append("6");
                            if(count_step == 0){ cp_number1.append("6"); }else if(count_step == 2){ cp_number2.append("6"); }
                            arithmetic_operators =0;
                            text.setText(strnum);
                            break;
                        case R.id.n7_bt:
                            if (equal_sign == 1) { clear_count_number(); strnum.delete(0, strnum.length());text.setText("");}

                            strnum.append("7");
                            if(count_step == 0){ cp_number1.append("7"); }else if(count_step == 2){ cp_number2.append("7"); }
                            arithmetic_operators =0;
                            text.setText(strnum);
                            break;
                        case R.id.n8_bt:
                            if (equal_sign == 1) { clear_count_number(); strnum.delete(0, strnum.length());text.setText("");}

                            strnum.append("8");
                            if(count_step == 0){ cp_number1.append("8"); }else if(count_step == 2){ cp_number2.append("8"); }
                            arithmetic_operators =0;
                            text.setText(strnum);
                            break;
                        case R.id.n9_bt:
                            if (equal_sign == 1) { clear_count_number(); strnum.delete(0, strnum.length());text.setText("");}

                            strnum.append("9");
                            if(count_step == 0){ cp_number1.append("9"); }else if(count_step == 2){ cp_number2.append("9"); }
                            arithmetic_operators =0;
                            text.setText(strnum);
                            break;
                        case R.id.n0_bt:
                            if (equal_sign == 1) { clear_count_number(); strnum.delete(0, strnum.length());text.setText("");}

                            strnum.append("0");
                            if(count_step == 0){ cp_number1.append("0"); }else if(count_step == 2){ cp_number2.append("0"); }
                            arithmetic_operators =0;

                            // Only the start of the whole expression is checked: typing 0, 0 shows
                            // "0" while cp_number1 holds "00", which still parses as 0. A "1+00"
                            // display is not trimmed because it does not start with "00".
                            if(strnum.length() > 1 && strnum.substring(0,2).equals("00")){ strnum.delete(strnum.length()-1,strnum.length()); } //若開頭是00變成0
                            text.setText(strnum);
                            break;
                        case R.id.back_bt:
                            // Matches a single digit or point, so backspace in the second operand
                            // can delete number characters but never the operator.
                            Pattern p  = Pattern.compile("[.0-9]*"); //判斷是否有數字, 用來判斷退回時, 顯示的計算結果位置
                            // Backspace edits the first operand only before any result exists.
                            // After "=" with a non-zero result, count_step is 0 but money_results
                            // is set, so the key does nothing until CE or a new digit. A lone
                            // leading "-" is removable here as well.
                            if(count_step == 0 && strnum.length() > 0 && arithmetic_operators == 0 && money_results == 0f){
                                money_results = 0f;
                                if(cp_number1.length() > 0){ cp_number1.delete(cp_number1.length() - 1,cp_number1.length()); }
                                strnum.delete(strnum.length() - 1,strnum.length());
                                text.setText(strnum);
                            }else if(count_step == 2 && strnum.length() > 0){
                                // Example: "12+3" becomes "12+" and cp_number2 becomes empty. A
                                // second press sees "+", fails the match and leaves the text
                                // alone.
                                if(p.matcher(strnum.substring(strnum.length()-1,strnum.length())).matches() ){ //若為數字
                                    if(cp_number2.length() > 0){ cp_number2.delete(cp_number2.length() - 1,cp_number2.length()); }
                                    money_results = 0f;
                                    strnum.delete(strnum.length() - 1,strnum.length());
                                    text.setText(strnum);
                                }
                            }
                            break ;
                        case R.id.ce_bt:
                            // CE resets the fields, the expression buffer and the view together.
                            clear_count_number();
                            strnum.delete(0, strnum.length()); //初始化
                            text.setText("");
                            break ;
                        case R.id.point_bt: //"."小數點
                            // Allows a point when there is some text and either the current
                            // operand has no point yet or the only "." sits at index 0. Example:
                            // "12.5+3" accepts "." because the operator reset point_count, giving
                            // "12.5+3.". Another "." is refused because point_count is 1 and
                            // indexOf(".") is 2.
                            if(strnum.length() > 0 && (!(point_count > 0) || strnum.indexOf(".") <= 0 )){ //"." 不能在首位置
                                // In the second operand a point is appended only after at least
                                // one digit, so "12+." cannot occur.
                                if(count_step == 0){ cp_number1.append("."); strnum.append("."); }else if(count_step == 2 && cp_number2.length() >= 1){ cp_number2.append("."); strnum.append("."); } //若運算符號後,第一個數字不能為"."
                                point_count =1;
                            }
                            // Drops a leading zero unless it starts a decimal: "05" becomes "5",
                            // while "0.5" is kept.
                            if(strnum.length() > 1 && strnum.substring(0,1).equals("0") && !strnum.substring(1,2).equals(".")){ strnum.delete(0, 1); } //若開頭是00變成0 例外0.xx,xxx
                            text.setText(strnum);
                            break ;
                        case R.id.plus_bt:
                            // First operator after the first operand. The display must not be
                            // empty, the previous key must not be an operator, and cp_number1 must
                            // not be a lone "-", so an unfinished negative sign cannot become an
                            // operand.
                            if(strnum.length() > 0 && count_step == 0 && arithmetic_operators == 0 && !cp_number1.toString().equals("-") ){
                                count_step = 2; symbol_word = "+";
                                strnum.append("+");
                                point_count =0;
                                arithmetic_operators =1;
                                try {
                                    // Storing the first operand means "=" or get_money_results
                                    // still has a value when no second number follows. A parse
                                    // failure leaves money_results as it was.
                                    money_results = Float.parseFloat(cp_number1.toString()); //記錄下結果 // 防止先按加,而不輸入金額
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                text.setText(strnum);
                                // Clearing equal_sign after "=" makes the next digit extend this
                                // expression instead of wiping it.
                                if(equal_sign == 1){ equal_sign =0; }
                                break ;
                            }else if(count_step == 2 && arithmetic_operators == 0 ){
                                String lastnumber= strnum.substring(strnum.length()-1,strnum.length());
                                if(Pattern.compile("[0-9]*").matcher(lastnumber).matches() || lastnumber.equals(".") ){ //有數字或小數點
                                // With an empty second operand nothing is computed, and
                                // money_results keeps the first operand stored earlier.
                                if(cp_number2.length() > 0){ money_results = compute_answer(symbol_word , cp_number1.toString()  , cp_number2.toString()  ) ; } //防止連續兩次以上運算
                                symbol_word = "+";
                                strnum.append("+");
                                arithmetic_operators =1; //只能輸入1次
                                // Rounds half-up to four decimals through android.icu BigDecimal;
                                // 10/3 = 3.3333333 becomes 3.3333.
                                BigDecimal bb = new BigDecimal(money_results);
                                BigDecimal ssmall = bb.setScale(4, BigDecimal.ROUND_HALF_UP); //四捨五入
                                money_results = ssmall.floatValue();
                                cp_number1.delete(0,cp_number1.length()); //初始化
                                cp_number2.delete(0,cp_number2.length()); //初始化
                                // The float result is widened to double for cp_number1, so the
                                // text can carry extra digits (3.3333 may read
                                // 3.3333001136779785). It parses back to the same float on the
                                // next calculation.
                                cp_number1.append(Double.toString(money_results)); // money_results 得到的四捨五入float

                                // Shows the expression and, on a second line, "=" with the
                                // four-decimal result in green, built with Html.fromHtml.
                                text.setText(Html.fromHtml("" + strnum + "<br/>="+"<font color='green'>" + Double.toString(ssmall.doubleValue()) + "</font>")); //顯式計算結果
                                break ;
                                }else{//變成 剪輯符號
                                    // Reached when the last character is neither a digit nor a
                                    // point. That character is replaced with the new operator
                                    // rather than stacking two symbols.
                                    symbol_word = "+";
                                    strnum.delete(strnum.length()-1,strnum.length()); //拆除兩個連續符號
                                    strnum.append("+");
                                    arithmetic_operators =1;
                                    text.setText(strnum);
                                    break ;
                                }
                            }else if(arithmetic_operators == 1 ){ //拆除連續符號
                                symbol_word = "+";
                                strnum.delete(strnum.length()-1,strnum.length()); //拆除兩個連續符號
                                strnum.append("+");
                                text.setText(strnum);
                                break ;
                            }
                            break ;
                        case R.id.minus_bt:
                            if(strnum.length() > 0 && count_step == 0 && arithmetic_operators == 0 && !cp_number1.toString().equals("-") ){
                                count_step = 2; symbol_word = "-";
                                strnum.append("-");
                                point_count =0;
                                arithmetic_operators =1;
                                try {
                                    money_results = Float.parseFloat(cp_number1.toString()); //記錄下結果 // 防止先按減,而不輸入金額
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                text.setText(strnum);
                                if(equal_sign == 1){ equal_sign =0; }
                                break ;
                            }else if(count_step == 2 && arithmetic_operators == 0 ){
                                String lastnumber= strnum.substring(strnum.length()-1,strnum.length());
                                if(Pattern.compile("[0-9]*").matcher(lastnumber).matches() || lastnumber.equals(".") ){ //有數字或小數點
                                if(cp_number2.length() > 0){ money_results = compute_answer(symbol_word , cp_number1.toString()  , cp_number2.toString()  ) ; } //防止連續兩次以上運算
                                symbol_word = "-";
                                strnum.append("-");
                                arithmetic_operators =1; //只能輸入1次
                                BigDecimal bb = new BigDecimal(money_results);
                                BigDecimal ssmall = bb.setScale(4, BigDecimal.ROUND_HALF_UP); //四捨五入
                                money_results = ssmall.floatValue();
                                cp_number1.delete(0,cp_number1.length()); //初始化
                                cp_number2.delete(0,cp_number2.length()); //初始化
                                cp_number1.append(Double.toString(money_results)); // money_results 得到的四捨五入float
                                text.setText(Html.fromHtml("" + strnum + "<br/>="+"<font color='green'>" + Double.toString(ssmall.doubleValue()) + "</font>")); //顯式計算結果
                                break ;
                                }else{//變成 剪輯符號
                                    symbol_word = "-";
                                    strnum.delete(strnum.length()-1,strnum.length()); //拆除兩個連續符號
                                    strnum.append("-");
                                    arithmetic_operators =1;
                                    text.setText(strnum);
                                    break ;
                                }
                            //負數
                            }else if(strnum.length() <= 0 && count_step == 0 && arithmetic_operators == 0){
                                strnum.append("-");
                                cp_number1.append("-");
                                text.setText(strnum);
                                break ;
                            }else if(arithmetic_operators == 1 ){ //拆除連續符號
                                symbol_word = "-";
                                strnum.delete(strnum.length()-1,strnum.length()); //拆除兩個連續符號
                                strnum.append("-");
                                text.setText(strnum);
                                break ;
                            }
                            break ;
                        case R.id.multiply_bt:
                            // Same rules as "+", with "*".
                            if(strnum.length() > 0 && count_step == 0 && arithmetic_operators == 0 && !cp_number1.toString().equals("-") ){
                                count_step = 2; symbol_word = "*";
                                strnum.append("*");
                                point_count =0;
                                arithmetic_operators =1;
                                try {
                                    money_results = Float.parseFloat(cp_number1.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                text.setText(strnum);
                                if(equal_sign == 1){ equal_sign =0; }
                                break ;
                            }else if(count_step == 2 && arithmetic_operators == 0 ){
                                String lastnumber= strnum.substring(strnum.length()-1,strnum.length());
                                if(Pattern.compile("[0-9]*").matcher(lastnumber).matches() || lastnumber.equals(".") ){ //有數字或小數點
                                // Here both evaluation and rounding are wrapped. An exception
                                // while rounding shows an expression-error toast, and since it is
                                // thrown before the buffers are cleared, cp_number1 and cp_number2
                                // keep their contents.
                                if(cp_number2.length() > 0){ try {  money_results = compute_answer(symbol_word , cp_number1.toString()  , cp_number2.toString()  ) ; } catch (Exception e) { e.printStackTrace(); } } //防止連續兩次以上運算
                                symbol_word = "*";
                                strnum.append("*");
                                arithmetic_operators =1; //只能輸入1次
                                try {
                                    BigDecimal bb = new BigDecimal(money_results);
                                    BigDecimal ssmall = bb.setScale(4, BigDecimal.ROUND_HALF_UP); //四捨五入
                                    money_results = ssmall.floatValue();
                                    cp_number1.delete(0, cp_number1.length()); //初始化
                                    cp_number2.delete(0, cp_number2.length()); //初始化
                                    cp_number1.append(Double.toString(money_results)); // money_results 得到的四捨五入float

                                    text.setText(Html.fromHtml("" + strnum + "<br/>=" + "<font color='green'>" + Double.toString(ssmall.doubleValue()) + "</font>")); //顯式計算結果
                                }catch (Exception e){
                                    myfunction.showToast(getApplicationContext() , "發生運算式錯誤");
                                    e.printStackTrace();
                                }
                                break ;
                                }else{//變成 剪輯符號
                                    symbol_word = "*";
                                    strnum.delete(strnum.length()-1,strnum.length()); //拆除兩個連續符號
                                    strnum.append("*");
                                    arithmetic_operators =1;
                                    text.setText(strnum);
                                    break ;
                                }
                            }else if(arithmetic_operators == 1 ){ //拆除連續符號
                                symbol_word = "*";
                                strnum.delete(strnum.length()-1,strnum.length()); //拆除兩個連續符號
                                strnum.append("*");
                                text.setText(strnum);
                                break ;
                            }
                            break ;
                        case R.id.division_bt:
                            // Division follows the same phases as "+"; a divisor that reads as
                            // zero makes compute_answer return 0 for the chained case.
                            if(strnum.length() > 0 && count_step == 0 && arithmetic_operators == 0 && !cp_number1.toString().equals("-") ){
                                count_step = 2; symbol_word = "/";
                                strnum.append("/");
                                point_count =0;
                                arithmetic_operators =1;
                                try {
                                    money_results = Float.parseFloat(cp_number1.toString());
                                    } catch (Exception e) {
                                    e.printStackTrace();
                                    }
                                text.setText(strnum);
                                if(equal_sign == 1){ equal_sign =0; }
                                break ;
                            }else if(count_step == 2 && arithmetic_operators == 0 ){
                                String lastnumber= strnum.substring(strnum.length()-1,strnum.length());
                                if(Pattern.compile("[0-9]*").matcher(lastnumber).matches() || lastnumber.equals(".") ){
                                if(cp_number2.length() > 0){ money_results = compute_answer(symbol_word , cp_number1.toString()  , cp_number2.toString()  ) ; } //防止連續兩次以上運算
                                symbol_word = "/";
                                strnum.append("/");
                                arithmetic_operators =1; //只能輸入1次
                                    BigDecimal bb = new BigDecimal(money_results);
                                    BigDecimal ssmall = bb.setScale(4, BigDecimal.ROUND_HALF_UP); //四捨五入
                                    money_results = ssmall.floatValue();
                                    cp_number1.delete(0,cp_number1.length()); //初始化
                                    cp_number2.delete(0,cp_number2.length()); //初始化
                                    cp_number1.append(Double.toString(money_results)); // money_results 得到的四捨五入float
                                    text.setText(Html.fromHtml(""+strnum + "<br/>="+"<font color='green'>" + Double.toString(ssmall.doubleValue()) + "</font>")); //顯式計算結果
                                break ;
                                }else{//變成 剪輯符號
                                    symbol_word = "/";
                                    strnum.delete(strnum.length()-1,strnum.length()); //拆除兩個連續符號
                                    strnum.append("/");
                                    arithmetic_operators =1;
                                    text.setText(strnum);
                                    break ;
                                }
                            }else if(arithmetic_operators == 1 ){ //拆除連續符號
                                symbol_word = "/";
                                strnum.delete(strnum.length()-1,strnum.length()); //拆除兩個連續符號
                                strnum.append("/");
                                text.setText(strnum);
                                break ;
                            }
                            break ;
                        case R.id.equal_bt:
                            try {
                                // Without a second operand, "=" takes the first operand as the
                                // result, so "12+" then "=" gives 12. With nothing typed, neither
                                // branch runs and money_results keeps its value.
                                if( cp_number1.length() > 0 && ( count_step == 0 || !(cp_number2.length() > 0) )){  //防"=",而無數字
                                    money_results = Float.parseFloat(cp_number1.toString()); //以防忘記按"=",會沒有解果
                                }else if(cp_number2.length() > 0){
                                    // The operation is applied inline here rather than through
                                    // compute_answer, using the last operator in symbol_word.
                                    if(symbol_word.equals("+")){ money_results = Float.parseFloat(cp_number1.toString()) + Float.parseFloat(cp_number2.toString()); }
                                    else if(symbol_word.equals("-")){ money_results = Float.parseFloat(cp_number1.toString()) - Float.parseFloat(cp_number2.toString()); }
                                    else if(symbol_word.equals("*")){ money_results = Float.parseFloat(cp_number1.toString()) * Float.parseFloat(cp_number2.toString()); }
                                    else if(symbol_word.equals("/")){
                                        // A divisor that reads as zero ("0", "00", "0.0") gives a
                                        // result of 0.
                                        if(Float.parseFloat(cp_number2.toString()) == 0f){
                                            money_results=0f;
                                        }else{
                                            money_results = Float.parseFloat(cp_number1.toString()) / Float.parseFloat(cp_number2.toString());
                                        }
                                    }
                                }
                                } catch (Exception e) {
                                e.printStackTrace();
                                }

                                    // money_results was set to 0 by include_keyboard or
                                    // clear_count_number, so it is not null when it is rounded
                                    // here.
                                    BigDecimal bb = new BigDecimal(money_results);
                                    BigDecimal ssmall = bb.setScale(4, BigDecimal.ROUND_HALF_UP); //四捨五入
                                    money_results = ssmall.floatValue();

                            text.setText(Html.fromHtml(""+strnum + "<br/>="+"<font color='green'>" + Double.toString(ssmall.doubleValue()) + "</font>")); //顯式計算結果
                            cp_number1.delete(0,cp_number1.length()); //初始化
                            cp_number2.delete(0,cp_number2.length()); //初始化
                            // The result becomes the first operand, so an operator key continues
                            // from it, while a digit key clears it because equal_sign is set
                            // below.
                            cp_number1.append(Double.toString(money_results)); //給結果值

                            count_step = 0 ; //運算步驟0為未符號, 2為運算符號
                            point_count =0 ;
                            arithmetic_operators=0;
                            equal_sign =1;
                            break ;
                    }
                }
            });
            }
        }

    }

    /**
     * Returns the result text, for example "15.0" after "12+3=" or "12.0" after just "12+". When
     * nothing has been computed it falls back to the raw text of editText1, so typing only "250"
     * returns "250". The null test comes first so that 0f is never compared against an unboxed
     * null. The view must contain editText1 as an EditText.
     */
    public String get_money_results (View view){
        String results = String.valueOf(money_results);
        if(money_results == null || money_results == 0f){
            EditText edittext = (EditText) view.findViewById(R.id.editText1);
            results = edittext.getText().toString();
        }

        return results;
    }

    /**
     * "+" raises count up to 100. "-" stops at the value in mini_number_txt when that view exists,
     * otherwise at 0. Both treat empty text as 0.
     */
    public void include_invoice(View v) {
        final EditText price = (EditText)v.findViewById(R.id.EditText01);
        final EditText count = (EditText)v.findViewById(R.id.EditText02);
        final EditText mini_treasure = (EditText)v.findViewById(R.id.mini_number_txt);
        final Button add = (Button)v.findViewById(R.id.add_bt);
        final Button min = (Button)v.findViewById(R.id.min_bt);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count field must hold a plain integer; empty text is read as "0" before the
                // increment.
                int num = Integer.parseInt((count.getText().toString().length() > 0)?count.getText().toString():"0" );
                if(num < 100 ){
                    num ++;
                    count.setText(String.valueOf(num));
                }
            }
        });

        min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int num = Integer.parseInt((count.getText().toString().length() > 0)?count.getText().toString():"0" );
                if(mini_treasure != null){
                    // The floor is read from the view on every click, so with a minimum of 1 and a
                    // count of 3, three presses give 2, then 1, then 1.
                    if(num > Integer.parseInt(mini_treasure.getText().toString())){
                        num = num -1;
                        count.setText(String.valueOf(num));
                    }
                }else{
                    if(num >= 1){
                        num = num -1;
                        count.setText(String.valueOf(num));
                    }
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items are told apart by their order value, not their id: order 0 asks to close the app
        // and order 1 asks to log out. Any other order does nothing, and every selection returns
        // true, so no item falls through to further handling.
        super.onOptionsItemSelected(menuItem);
        switch(menuItem.getOrder())
        {
            case 0:
                CloseAPPDialog();
                break;
            case 1:
                LogoutDialog();
                break;
        }
        return true;
    }

    protected void CloseAPPDialog(){
        // Confirming calls MyApplication.exit(); cancelling only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_msg)
                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {// button cancel
                    }}
                )
                .setPositiveButton( R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {// button sure
                        MyApplication.getInstance().exit(); // MyApplication exit Activity
                    }
                })
                .show();
    }

    /**
     * Kept as a field so that the confirm listener, which runs later, reads the total computed
     * before the dialog was shown.
     */
    private  int log_count=0;
    private void LogoutDialog(){
        log_count = 0;
        // Only the wid column is requested because just the row counts are needed. The sum matches
        // what getcount returns, and each cursor is closed right after counting.
        Cursor e_cur= dbHelper.select("expense", new String[]{"wid"} , null  , null , null , null, null);
        log_count = e_cur.getCount();
        e_cur.close();
        Cursor i_cur= dbHelper.select("income", new String[]{"wid"} , null  , null , null , null, null);
        log_count += i_cur.getCount();
        i_cur.close();
        Cursor t_cur= dbHelper.select("transfer", new String[]{"wid"} , null  , null , null , null, null);
        log_count += t_cur.getCount();
        t_cur.close();

        new AlertDialog.Builder(this)
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_msg)
                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {// button cancel
                    }}
                )
                .setPositiveButton( R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {// button sure
                        // With stored entries a second dialog states how many there are before
                        // logging out; with none, logout happens at once.
                        if(log_count > 0){
                            LogoutDialog_check();
                        }else{
                            logout_action();
                        }
                    }
                })
                .show();
    }
    private void LogoutDialog_check(){
        // The warning message embeds log_count, which was set by the LogoutDialog call that opened
        // this dialog.
        String msg = "提醒您，目前有" + log_count +"筆帳目未上傳到雲端網站，若登出將移除所有的記帳資訊，您確定要登出嗎?";
        new AlertDialog.Builder(this)
                .setTitle(R.string.logout_title)
                .setMessage(msg)
                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {// button cancel
                    }}
                )
                .setPositiveButton( R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {// button sure
                        logout_action();
                    }
                })
                .show();
    }

    public void logout_action(){
        // Name and uid must be read before the "user" preferences are cleared below; the stored
        // "pass" value is not copied.
        SharedPreferences  user = getSharedPreferences("user" ,0);
        String usname = user.getString("name","");
        String usuid = user.getString("uid","");
        //copy this user which logout
        SharedPreferences.Editor loguserEdt = getSharedPreferences("user_log",0).edit();
        // The copy to "user_log" uses apply(), which writes asynchronously, while clearing "user"
        // uses commit(), which finishes before Login starts.
        loguserEdt.putString("uid",usuid);
        loguserEdt.putString("name",usname);
        loguserEdt.apply();

        //remove user data
        SharedPreferences.Editor userEdt = getSharedPreferences("user",0).edit();
        userEdt.clear();
        userEdt.commit();

        Intent it = new Intent();
        it.setClass(getApplicationContext(), Login.class); //switch to login Activity
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing Login in the task; this
        // activity does not call finish itself.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    /**
     * Shown for trial accounts. "Understand" dismisses the dialog, while the register button asks
     * a second confirmation in test_check_anain.
     */
    public void Experience(){
        new AlertDialog.Builder(MyActivity.this)
                .setMessage("您好,目前為體驗帳號，所以這功能無法使用，為了讓您的記帳資料可以安全的保存在雲端網站，因此需要您建立一個記帳家的帳號，而且是免費的喔")
                .setNegativeButton("了解",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                .setPositiveButton("申請帳號",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                test_check_anain();
                            }
                        })
                .show();
    }
    public void test_check_anain(){ //特別只用在測試帳號, 功能跳往
        new AlertDialog.Builder(MyActivity.this)
                .setMessage("將登出目前的體驗帳號, 而體驗所記錄的帳目都將刪除, 是否繼續呢?")
                .setNegativeButton("不登出了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setPositiveButton("繼續", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //logout and redirect
                        logout_action();
                        Uri uri = Uri.parse("https://www.ledger.example/mobile/register.php");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                })
                .show();
    }

    /**
     * Uploads the image whose URI string is given, using the stored name, password, the api_key
     * resource and the lang "zh_TW". It returns the server's "uid" as a string, or "-1" when the
     * file is missing, the response has no success_text, or anything throws.
     */
    public String post_img(String post_img){
        String upload_id="-1";

        Map<String, String> paras = new HashMap<String, String>();
        SharedPreferences userdata = getSharedPreferences("user" ,0);
        paras.put("username", userdata.getString("name",""));
        paras.put("password", userdata.getString("pass",""));
        paras.put("api_key", getResources().getString(R.string.api_key));
        paras.put("lang", "zh_TW");

        Map<String, File> files = new HashMap<String, File>();
        try {
            // A string that is not a valid URI throws URISyntaxException, which the general
            // handler catches. It shows the message as a toast and the method returns "-1".
            URI uri = new URI(post_img);
            File file = new File(uri.getPath());
            // Only a path that exists as a file on disk leads to a request; otherwise "-1" comes
            // back without contacting the server.
            if(file.exists()){
                files.put("zpic", file);
                Log.v("file === " ,  uri.getPath() );
                String[] result = PostFile.post(WebService.base() + "uploadImg.php" , paras , post_img);

                System.out.println("result  內容:"+result[0]);
                System.out.println("result  內容:"+result[1]);
                // The second element of the post result is parsed as the JSON response body.
                JSONObject statusobj = new JSONObject(result[1] );
                // isNull is true both for a missing key and for a JSON null, so only a response
                // carrying success_text has its uid read. A missing uid throws JSONException, and
                // the id stays "-1".
                if(!statusobj.isNull("success_text")){
                    upload_id = statusobj.get("uid").toString();
                }
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
            myfunction.showToast(getApplicationContext() , e.toString());
            Log.v("tttttttttt",e.toString());
        }
        return upload_id;
    }

    /**
     * Total number of rows across the expense, income and transfer tables; only wid is selected,
     * since just the counts matter.
     */
    public int getcount(){
        int count_num=0;
        Cursor e_cur= dbHelper.select("expense", new String[]{"wid"} , null  , null , null , null, null);
        count_num += e_cur.getCount();
        e_cur.close();

        Cursor i_cur= dbHelper.select("income", new String[]{"wid"} , null  , null , null , null, null);
        count_num += i_cur.getCount();
        i_cur.close();

        Cursor t_cur= dbHelper.select("transfer", new String[]{"wid"} , null  , null , null , null, null);
        count_num += t_cur.getCount();
        t_cur.close();
        return count_num;
    }

    /**
     * Takes the context as a parameter, so the dialog can be shown on any activity's window. Its
     * single button only dismisses it and starts no sync.
     */
    public void unidentify_currency_dialog(Context context){ //彈出視窗說要同步幣別
        new AlertDialog.Builder(context)
                .setMessage("目前需同步雲端網站的幣別, 請點選[設定]>[幣別資訊]裡的更新")
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}})
                .show();
    }

    /**
     * Runs the connectivity check on a new thread rather than the calling one and, when there is a
     * connection, opens Upload, which sends the waiting entries and comes back here.
     */
    public void checkAndUpload(){
        Thread checkNet = new Thread(new Runnable() {
            public void run() {
                // When the check finds no connection nothing happens and no retry is scheduled.
                // The "type" extra is set to "auto".
                if(myfunction.checkInternetConnection(getApplicationContext()))
                    startActivity(new Intent(MyActivity.this, Upload.class).putExtra("type", "auto"));
            }
        });
        // The thread is started and not joined, so checkAndUpload returns before the connectivity
        // check completes.
        checkNet.start();
    }
}
