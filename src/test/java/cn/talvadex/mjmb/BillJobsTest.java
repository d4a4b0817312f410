package cn.talvadex.mjmb;

import static cn.talvadex.mjmb.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillJobsTest {
    /** Logs in, opens the sales orders, filters them by the bill number and opens that bill. */
    static BillActivity bill(String user, String password, String billNo) {
        ChildActivity list = ListJobsTest.module(user, password, 1).get();
        ListJobsTest.filtered(list);
        return bill(list, billNo);
    }

    /** Filters the open sales order list by the bill number and opens that bill. */
    static BillActivity bill(ChildActivity list, String billNo) {
        ListView lv = list.findViewById(R.id.dv);
        type(list, R.id.editText, billNo);
        click(list, "过滤");
        until(() -> lv.getCount() == 1);
        shadowOf(lv).performItemClick(0);
        BillActivity bill = App.<BillActivity>next(list).get();
        until(() -> !"正在加载...".contentEquals(bill.getTitle()));
        settle();
        return bill;
    }

    static Map<String, String> stored(String table, String key, String value) {
        return HostData.server.erp.row(table, key, value);
    }

    /** The view the bill's body shows: the header's edit list, or a detail table's grid. */
    static ListView shown(BillActivity bill) {
        RelativeLayout brv = bill.findViewById(R.id.brv);
        View v = brv.getChildAt(0);
        if (v instanceof ListView) return (ListView) v;
        HorizontalScrollView hv = bill.findViewById(R.id.hv);
        return hv.getChildAt(0).findViewById(R.id.dv);
    }

    static void table(BillActivity bill, int position) {
        ((Spinner) bill.findViewById(R.id.spinnerbill)).setSelection(position);
        settle();
    }

    /** The header edit list's line with this title. */
    static View line(BillActivity bill, String title) {
        ListView edit = shown(bill);
        layout(edit);
        for (int i = 0; i < edit.getChildCount(); i++) {
            View row = edit.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.querytitle)).getText())) return row;
        }
        throw new AssertionError("no line " + title);
    }

    static String value(BillActivity bill, String title) {
        return ((TextView) ((ViewGroup) line(bill, title)).getChildAt(1)).getText().toString();
    }

    static void nav(BillActivity bill, int id) {
        ((BottomNavigationView) bill.findViewById(R.id.billNavig)).setSelectedItemId(id);
    }

    @Test
    public void billOpensWithTitleRightsHeaderAndDetailGrid() {
        ChildActivity list = ListJobsTest.module("admin", "123", 1).get();
        ListJobsTest.filtered(list);
        BillActivity bill = bill(list, "SO-0001");
        assertEquals("销售订单", bill.getTitle().toString());
        Menu menu = ((BottomNavigationView) bill.findViewById(R.id.billNavig)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("保存", menu.findItem(2).getTitle().toString());
        assertEquals("审核", menu.findItem(3).getTitle().toString());
        assertEquals(View.VISIBLE, bill.findViewById(R.id.add).getVisibility());
        assertEquals(12, shown(bill).getCount());
        assertEquals("SO-0001", value(bill, "单号"));
        assertEquals("普通", value(bill, "类型"));
        table(bill, 1);
        ListView grid = shown(bill);
        assertEquals(3, grid.getCount());
        HorizontalScrollView hv = bill.findViewById(R.id.hv);
        assertEquals("行号", ((TextView) ((ViewGroup) ((ViewGroup) hv.getChildAt(0).findViewById(R.id.head)).getChildAt(0)).getChildAt(0)).getText().toString());

        click(list, "取消");
        BillActivity audited = bill(list, "SO-0002");
        assertEquals(2, ((BottomNavigationView) audited.findViewById(R.id.billNavig)).getMenu().size());
        assertEquals(View.INVISIBLE, audited.findViewById(R.id.add).getVisibility());
    }

    static void edit(BillActivity bill, String title) {
        line(bill, title).findViewById(R.id.querybut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void cellClick(BillActivity bill, int row, String field) {
        ListView grid = shown(bill);
        layout(grid);
        grid.getChildAt(row).findViewById(((MjDataSet) grid.getAdapter()).getFid(field)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String cell(BillActivity bill, int row, String field) {
        return String.valueOf(((MjDataSet.MjRow) shown(bill).getAdapter().getItem(row)).getValue(field));
    }

    /** Picks a row in the lookup list the bill opened. */
    static void pick(BillActivity bill, int row) {
        until(() -> shadowOf(bill).peekNextStartedActivity() != null);
        ChildActivity picker = App.<ChildActivity>next(bill).get();
        ListView rows = picker.findViewById(R.id.dv);
        until(() -> rows.getAdapter() != null);
        shadowOf(rows).performItemClick(row);
        back(bill, picker);
        settle();
    }

    @Test
    public void cellsAreEditedThroughTheirDialogsLookupsAndFormulas() {
        BillActivity bill = bill("admin", "123", "SO-0001");
        edit(bill, "业务员");
        enter("王芳");
        assertEquals("王芳", value(bill, "业务员"));
        edit(bill, "备注");
        enter("加急发货");
        assertEquals("加急发货", value(bill, "备注"));
        edit(bill, "日期");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 0, 5);
        press(date, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2026-1-5", value(bill, "日期"));
        edit(bill, "类型");
        choose(1);
        assertEquals("加急", value(bill, "类型"));
        edit(bill, "开票");
        assertEquals("是", value(bill, "开票"));
        edit(bill, "客户编码");
        pick(bill, 2);
        assertEquals("C003", value(bill, "客户编码"));
        assertEquals("南方电子公司", value(bill, "客户"));
        assertEquals("李明", value(bill, "业务员"));

        table(bill, 1);
        cellClick(bill, 0, "FQty");
        enter("3");
        assertEquals("2550.0", cell(bill, 0, "FAmount"));
        cellClick(bill, 0, "FItemNumber");
        pick(bill, 1);
        assertEquals("A002", cell(bill, 0, "FItemNumber"));
        assertEquals("办公椅", cell(bill, 0, "FItemName"));
        assertEquals("320", cell(bill, 0, "FPrice"));
        assertEquals("960.0", cell(bill, 0, "FAmount"));
    }
}
