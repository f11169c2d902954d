package com.garrator.tolink;

/**
 * Income entry: Charge_expense on table income, main items under ptopid "2", property
 * 勞力/資產/忽略 (W/M/I), without the invoice and installment rows.
 */
public class Charge_income extends Charge_expense {

    public Charge_income() {
        table = "income";
        ztype = "INC";
        ptopid = "2";
        kind = "income";
        property_text = new String[] {"勞力","資產","忽略"};
        property_code = new String[] {"W","M","I"};
        columns = new String[][] {{"date","zdate"},{"itemtop","ptopid"},{"itemtree","pitemid"},{"account","paccid"},{"money","zmoney"},
                {"count","property"},{"remark","zexpnote"},{"diary","pprjuid"},{"point","plocation"},{"zlat","zlat"},{"zlng","zlng"},{"picture","pimgurl"}};
    }
}
