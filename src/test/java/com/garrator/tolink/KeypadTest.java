package com.garrator.tolink;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

/** The keypad (MyActivity.include_keyboard) of the expense screen's amount dialog. */
public class KeypadTest extends AppTestBase {
	static final String KEYS = "0123456789.<C=/*-+";
	static final int[] IDS = {R.id.n0_bt, R.id.n1_bt, R.id.n2_bt, R.id.n3_bt, R.id.n4_bt, R.id.n5_bt, R.id.n6_bt, R.id.n7_bt, R.id.n8_bt, R.id.n9_bt,
			R.id.point_bt, R.id.back_bt, R.id.ce_bt, R.id.equal_bt, R.id.division_bt, R.id.multiply_bt, R.id.minus_bt, R.id.plus_bt};
	Activity expense;

	/** Presses the keypad's buttons; "<" is backspace, "C" clears. */
	static void press(Dialog keypad, String keys) {
		for (char k : keys.toCharArray())
			keypad.findViewById(IDS[KEYS.indexOf(k)]).performClick();
	}

	@Before
	public void openExpense() throws Exception {
		Index index = login(USER, PASS);
		tap(index, 0);
		expense = next(index);
	}

	/** Opens the amount keypad, presses the keys and 確定: what the keypad showed, then the amount taken. */
	String amount(String keys) {
		expense.findViewById(R.id.charge_money_lo).performClick();
		Dialog d = dialog();
		press(d, keys);
		String shown = ((TextView) d.findViewById(R.id.editText1)).getText().toString();
		ok();
		return shown + " | " + text(expense, R.id.charge_money_tv);
	}

	@Test
	public void chainedOperatorsAndEquals() {
		assertEquals("2+3*4\n=20.0 | 20", amount("2+3*4=")); // left to right
		assertEquals("5-2\n=3.0 | 3", amount("5+-2=")); // a second operator replaces the first
		assertEquals("2+3*2\n=10.0 | 10", amount("2+3=*2=")); // an operator after "=" goes on from the result
		assertEquals("7 | 7", amount("2+3=7")); // a digit after "=" starts anew
		assertEquals("10/0.3\n=33.3333 | 33.3333", amount("10/0.3=")); // a point after the operator; 4 decimals, half up
		assertEquals("2+3.*4\n=20.0 | 20", amount("2+3.*4=")); // "*" after a trailing point goes on from the sum too
	}

	@Test
	public void backspaceClearAndDivisionByZero() {
		assertEquals("13 | 13", amount("12<3"));
		assertEquals("5+1\n=6.0 | 6", amount("5+12<="));
		assertEquals("5+ | 5", amount("5+<")); // the operator stays
		assertEquals("4 | 4", amount("8+1C4"));
		assertEquals("5/0\n=0.0 | 0", amount("5/0="));
		assertEquals("5/0.0\n=0.0 | 0", amount("5/0.0=")); // any zero divisor gives 0
		assertEquals("5/00\n=0.0 | 0", amount("5/00="));
		assertEquals("5/0.0+1\n=1.0 | 1", amount("5/0.0+1="));
		assertEquals("1 | 1", amount("15-15=<<<<")); // backspace after a zero result goes on through what is shown
	}

	@Test
	public void installmentSignButtonsTakeEmptyAsZero() {
		expense.findViewById(R.id.charge_insmoney_lo).performClick();
		Dialog d = dialog();
		EditText count = d.findViewById(R.id.EditText02);
		count.setText("");
		d.findViewById(R.id.min_bt).performClick();
		assertEquals("", count.getText().toString());
		d.findViewById(R.id.add_bt).performClick();
		d.findViewById(R.id.add_bt).performClick();
		d.findViewById(R.id.add_bt).performClick();
		d.findViewById(R.id.min_bt).performClick();
		assertEquals("2", count.getText().toString());
		ok();
		assertEquals("2期", text(expense, R.id.charge_insmoney_tv));
	}
}
