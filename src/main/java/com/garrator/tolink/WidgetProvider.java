/*
 * Home-screen widget with four image buttons that open Index, Charge_expense, Book and the report
 * page in WebLink. onUpdate calls updateAppWidget for each widget id. updateAppWidget builds new
 * RemoteViews, wraps one intent per button in a PendingIntent and pushes the views to that widget.
 * The other callbacks only defer to AppWidgetProvider.
 */
package com.garrator.tolink;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Overwritten on every updateAppWidget call, so it holds only the views built last.
     */
    private static RemoteViews rv = null;
    private static final String UPDATE_ACTION = "com.studio.garrator.action.UPDATE_APP_WIDGET";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Each widget id gets the same layout and click targets.
        for(int appWidgetId : appWidgetIds){
            Log.d("myDebug","onUpdate is called!");
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

    }

    public static void updateAppWidget(Context context,AppWidgetManager appWidgetManager,int appWidgetId) {
        Log.d("myDebug","updateAppWidget is called!");
        rv = new RemoteViews(context.getPackageName(),R.layout.widget); //每次新建, 點擊動作才不會累積

        Intent toIndexIntent = new Intent(context, Index.class);
        Intent toChargeExpenseIntent = new Intent(context, Charge_expense.class);
        Intent toBookIntent = new Intent(context, Book.class);
        Intent toReportIntent = new Intent(context, WebLink.class);

        // The report button opens WebLink in auto_login mode for the "report" page, which can also
        // raise the local password prompt there.
        Bundle bundle = new Bundle();
        bundle.putString( "type","auto_login" );
        bundle.putString( "api","report" );
        toReportIntent.putExtras(bundle);

        toChargeExpenseIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        toBookIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        toReportIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        //PendingIntent實際上是對Intent的包裝
        PendingIntent pi_index = PendingIntent.getActivity(context, 0, toIndexIntent, 0);
        PendingIntent pi_chargeExpense = PendingIntent.getActivity(context, 0, toChargeExpenseIntent, 0);
        PendingIntent pi_book = PendingIntent.getActivity(context, 0, toBookIntent, 0);
        PendingIntent pi_report = PendingIntent.getActivity(context, 0, toReportIntent, 0);
        //設置圖片按鈕的PendingIntent事件
        rv.setOnClickPendingIntent(R.id.imageButton1,pi_index);
        rv.setOnClickPendingIntent(R.id.imageButton2,pi_chargeExpense);
        rv.setOnClickPendingIntent(R.id.imageButton3,pi_book);
        rv.setOnClickPendingIntent(R.id.imageButton4,pi_report);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }
}
