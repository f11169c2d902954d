package com.garrator.tolink;

import java.util.Map;

/**
 * Transfer entry: Charge_expense on table transfer, main items under ptopid "23", from and to
 * account, the amount in charge_outmoney_tv, the fee (default 0) and the amount received (default
 * the amount).
 */
public class Charge_transfer extends Charge_expense {

    public Charge_transfer() {
        layout = R.layout.charge_transfer;
        table = "transfer";
        ztype = "TRANS";
        ptopid = "23";
        kind = "transfer";
        columns = new String[][] {{"date","zdate"},{"itemtop","ptopid"},{"itemtree","pitemid"},{"account","pfromaccid"},{"toaccount","ptoaccid"},
                {"money","zmoney"},{"fee","zfee"},{"tomoney","ztomoney"},{"remark","zexpnote"}};
    }

    @Override
    protected void bind_rows() {
        bind(R.id.charge_date_lo, R.id.charge_date_tv, "date", "日期");
        bind(R.id.charge_itemtop_lo, R.id.charge_itemtop_tv, "itemtop", "主科目");
        bind(R.id.charge_itemtree_lo, R.id.charge_itemtree_tv, "itemtree", "次科目");
        bind(R.id.charge_account_lo, R.id.charge_account_tv, "account", "轉出帳戶");
        bind(R.id.charge_toaccount_lo, R.id.charge_toaccount_tv, "toaccount", "轉入帳戶");
        bind(R.id.charge_outmoney_lo, R.id.charge_outmoney_tv, "money", "轉出金額");
        bind(R.id.charge_fee_lo, R.id.charge_fee_tv, "fee", "手續費");
        bind(R.id.charge_tomoney_lo, R.id.charge_tomoney_tv, "tomoney", "轉入金額");
        bind(R.id.charge_remark_lo, R.id.charge_remark_tv, "remark", "備註");
    }

    // Until the amount received is set, it shows the amount.
    @Override
    protected void set_field(String field_name, String code) {
        super.set_field(field_name, code);
        if(field_name.equals("money")&&map_save.get("tomoney")==null&&map.get("tomoney_tv")!=null)
            map.get("tomoney_tv").setText(code==null||code.equals("")?"0":code);
    }

    @Override
    protected String check() {
        if(map_save.get("toaccount")==null)
            return "轉入帳戶不可為空白";
        if(map_save.get("toaccount").equals(map_save.get("account")))
            return "轉出與轉入帳戶不可相同";
        return null;
    }

    // The fee rounds to the from account's currency, the amount received to the to account's.
    @Override
    protected Map<String,String> values() {
        Map<String,String> values = super.values();
        values.put("zfee", round(values.get("zfee").equals("")?"0":values.get("zfee"), map_save.get("account")));
        values.put("ztomoney", round(values.get("ztomoney").equals("")?values.get("zmoney"):values.get("ztomoney"), map_save.get("toaccount")));
        return values;
    }
}
