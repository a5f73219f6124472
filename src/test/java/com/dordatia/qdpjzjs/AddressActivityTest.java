/*
 * Drives the address screens under Robolectric against the ShopHost server, with a user logged in
 * before each case. Each case builds AddressManageActivity or OrderEditActivity and reads the
 * intent it started. It then builds AddDeliveryAddressActivity or SelectAdressActivity from that
 * intent and hands the child's result back with receiveResult, because Robolectric only records
 * started activities and never runs or returns them. The rows helper turns the list into one
 * string, so a single assertion checks row order, content and which row is the default.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.personal.AddDeliveryAddressActivity;
import com.dordatia.qdpjzjs.personal.AddressManageActivity;
import com.dordatia.qdpjzjs.wxapi.OrderEditActivity;
import com.dordatia.qdpjzjs.wxapi.SelectAdressActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 地址管理: list with the default marked, add, edit, delete, set default; picking for an order. */
@RunWith(RobolectricTestRunner.class)
public class AddressActivityTest {

	@Before
	public void setUp() throws Exception {
		// The server is set up before the login so that every case starts from the same stored
		// addresses and the same logged-in user.
		ShopHost.setUp();
		OrderListActivityTest.login();
	}

	/** Waits for n rows and returns them as "consignee mobile address", a default one with "*". */
	private static String rows(Activity a, int n) throws Exception {
		ListView lv = a.findViewById(R.id.lv_address);
		// Waits for both the adapter count and the child count, because the adapter can hold n
		// items before the ListView has laid out n children.
		ShopHost.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n && lv.getChildCount() == n);
		// The default row is recognised only by its consignee text colour; a row drawn in
		// tsingtao_green is written as "*" followed by its text.
		int green = a.getResources().getColor(R.color.tsingtao_green);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// A null convertView makes the adapter build a fresh row, so reading a row does not
			// depend on which rows are on screen.
			View row = lv.getAdapter().getView(i, null, lv);
			TextView consignee = row.findViewById(R.id.txt_consignee);
			// Newlines from visibleText become spaces and each row ends with ';', which gives
			// strings such as "*name mobile address;".
			s.append(consignee.getCurrentTextColor() == green ? "*" : "").append(ShopHost.visibleText(row).replace('\n', ' ').trim()).append(';');
		}
		return s.toString();
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Opens the edit screen of row i, lets edit act on it, and hands its result back. */
	private static AddDeliveryAddressActivity edit(AddressManageActivity m, int i) {
		ListView lv = m.findViewById(R.id.lv_address);
		// The click only records the intent for the edit screen; the screen is then built by hand
		// from that intent in add-or-edit form.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
		Intent intent = shadowOf(m).getNextStartedActivity();
		return Robolectric.buildActivity(AddDeliveryAddressActivity.class, intent).setup().get();
	}

	private static void back(AddressManageActivity m, Activity child) throws Exception {
		// The child finishes asynchronously after its save or delete, so this polls rather than
		// checking once.
		ShopHost.waitFor(child::isFinishing);
		// Replays the child's recorded result code and data into the manage screen's
		// onActivityResult, which starts the reload whose progress dialog is then waited out.
		shadowOf(m).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShopHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // a reload's progress
	}

	@Test
	public void addsAddressCheckingEachField() throws Exception {
		AddressManageActivity m = Robolectric.buildActivity(AddressManageActivity.class).setup().get();
		assertEquals("*张三 13800138000 市南区香港中路10号;李四 13900139000 崂山区海尔路1号;", rows(m, 2));
		m.findViewById(R.id.btn_add).performClick();
		Intent intent = shadowOf(m).getNextStartedActivity();
		// The add button marks its intent with state 0.
		assertEquals(0, intent.getIntExtra("state", -1));
		AddDeliveryAddressActivity a = Robolectric.buildActivity(AddDeliveryAddressActivity.class, intent).setup().get();
		String[] messages = { "请输入收货人", "请输入手机号", "请选择地区", "请输入详细地址" };
		// Each press of save is made with exactly one field still empty, and the expected toast
		// names that field in the order consignee, mobile, district, detail. The loop fills that
		// one field after each check, so reaching the fourth message shows the first three were
		// accepted.
		for (int step = 0; step < messages.length; step++) {
			a.findViewById(R.id.btn_save).performClick();
			assertEquals(messages[step], ShadowToast.getTextOfLatestToast());
			if (step == 0) {
				set(a, R.id.etxt_consignee, "王五");
			} else if (step == 1) {
				set(a, R.id.etxt_mobile, "13700137000");
			} else if (step == 2) {
				a.findViewById(R.id.txt_district).performClick();
				// The district picker is an AlertDialog list, and item 1 is expected to write its
				// name into the district field.
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
				assertEquals("市北区", ((TextView) a.findViewById(R.id.txt_district)).getText().toString());
			} else {
				set(a, R.id.etxt_detail_address, "辽宁路 5 号");
			}
		}
		// All four fields are set now, so this save passes validation and completes.
		a.findViewById(R.id.btn_save).performClick();
		back(m, a);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// The new address is appended last and does not take the default mark.
		assertEquals("*张三 13800138000 市南区香港中路10号;李四 13900139000 崂山区海尔路1号;王五 13700137000 市北区辽宁路 5 号;",
				rows(m, 3));
	}

	@Test
	public void editsSetsDefaultAndDeletesAfterConfirm() throws Exception {
		AddressManageActivity m = Robolectric.buildActivity(AddressManageActivity.class).setup().get();
		rows(m, 2);
		AddDeliveryAddressActivity a = edit(m, 1);
		// A tapped row opens in edit form: the save button reads 修改 and the district shows the
		// stored value.
		assertEquals("修改", ((TextView) a.findViewById(R.id.btn_save)).getText().toString());
		assertEquals("崂山区", ((TextView) a.findViewById(R.id.txt_district)).getText().toString());
		set(a, R.id.etxt_detail_address, "海尔路2号");
		a.findViewById(R.id.btn_save).performClick();
		back(m, a);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("*张三 13800138000 市南区香港中路10号;李四 13900139000 崂山区海尔路2号;", rows(m, 2));

		// Setting the default one again keeps it the default; then 李四 becomes it.
		String[] marked = { "*张三 13800138000 市南区香港中路10号;李四 13900139000 崂山区海尔路2号;",
				"张三 13800138000 市南区香港中路10号;*李四 13900139000 崂山区海尔路2号;" };
		for (int i : new int[] { 0, 1 }) {
			a = edit(m, i);
			a.findViewById(R.id.btn_set_default).performClick();
			back(m, a);
			assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
			assertEquals(marked[i], rows(m, 2));
		}

		a = edit(m, 0);
		// Negative is pressed first: the address must survive the cancel and the screen stay open
		// for a second press; only the positive button deletes and finishes.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			a.findViewById(R.id.btn_del).performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("是否删除该地址", shadowOf(confirm).getMessage().toString());
			confirm.getButton(button).performClick();
		}
		back(m, a);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// After the loop row 1 holds the default, so deleting row 0 leaves that default row as the
		// only one.
		assertEquals("*李四 13900139000 崂山区海尔路2号;", rows(m, 1));
	}

	@Test
	public void picksAnAddressForTheOrder() throws Exception {
		OrderEditActivity order = Robolectric.buildActivity(OrderEditActivity.class).setup().get();
		TextView consignee = order.findViewById(R.id.txt_consignee);
		// The order screen loads the default address from the server, so its consignee shows up
		// only after a wait.
		ShopHost.waitFor(() -> consignee.getText().toString().equals("张三"));
		order.findViewById(R.id.rel_address).performClick();
		// The picker is started for a result, and its intent carries the id of the address now on
		// the order (1) so that the picker can mark it.
		Intent intent = shadowOf(order).getNextStartedActivityForResult().intent;
		assertEquals(1, intent.getIntExtra("selectedAddressId", -1));
		SelectAdressActivity select = Robolectric.buildActivity(SelectAdressActivity.class, intent).setup().get();
		ListView lv = select.findViewById(R.id.lv_address);
		ShopHost.waitFor(() -> lv.getChildCount() == 2);
		// Row 0's id matches selectedAddressId, so its selected marker is visible.
		assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.img_selected).getVisibility());
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
		// Picking a row finishes the picker at once, with no server round trip.
		assertTrue(select.isFinishing());
		// The picked row's consignee and its district plus detail address reach the order screen
		// through onActivityResult.
		shadowOf(order).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("李四", consignee.getText().toString());
		assertEquals("崂山区海尔路1号", ((TextView) order.findViewById(R.id.txt_delivery_address)).getText().toString());
	}
}
