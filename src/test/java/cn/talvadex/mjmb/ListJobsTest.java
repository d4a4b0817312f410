/*
 * Drives the list and query modules through the UI: each test logs in on MainActivity, taps a menu
 * row to open a ChildActivity, and answers the dialog that module opens first, either
 * WhereDialogActivity (filter schemes) or QueryDialogActivity (query fields). Only after that
 * dialog is confirmed does the list in R.id.dv get an adapter with rows from the server that
 * HostData starts for each test. The helpers build on each other: module opens the screen, then
 * filtered or form handles its first dialog. Robolectric's queue of started activities and its
 * latest dialog are shared state, so peek must leave an intent queued for next, and dialogs must
 * be pressed in the order they open.
 */
package cn.talvadex.mjmb;

import static cn.talvadex.mjmb.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import org.robolectric.shadows.ShadowDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.content.DialogInterface;
import org.robolectric.shadows.ShadowAlertDialog;
import java.time.LocalDate;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Menu row 1 opens a module with a filter dialog and row 2 a module with a query form; the tests
 * rely on that order and on the server's seed rows for every count they assert.
 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /** Logs in and taps the menu row at this position; returns the module screen it opens. */
    static ActivityController<ChildActivity> module(String user, String password, int row) {
        ActivityController<MainActivity> main = start();
        login(main, user, password);
        RelativeLayout re = main.get().findViewById(R.id.re);
        // The menu ListView is added to R.id.re only once the login replies arrive, so both the
        // child view and its rows must exist before row can be tapped.
        until(() -> re.getChildCount() > 0 && ((ListView) re.getChildAt(0)).getCount() > 0);
        shadowOf((ListView) re.getChildAt(0)).performItemClick(row);
        // The module starts asynchronously after the tap; peek rather than get leaves the intent
        // queued so next can start the activity from it.
        until(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        return next(main.get());
    }

    /** Confirms the filter dialog the module list opened, and waits for its rows. */
    static ListView filtered(ChildActivity child) {
        WhereDialogActivity where = App.<WhereDialogActivity>next(child).get();
        // The scheme spinner gets its adapter only when the schemes arrive, and confirming earlier
        // would run against an empty scheme list.
        until(() -> where.findViewById(R.id.spinner2) != null && ((android.widget.Spinner) where.findViewById(R.id.spinner2)).getAdapter() != null);
        settle();
        click(where, "确定");
        back(child, where);
        ListView lv = child.findViewById(R.id.dv);
        // The adapter is set only when the first page of rows comes back, so it serves as the
        // signal that the query finished.
        until(() -> lv.getAdapter() != null);
        return lv;
    }

    private static String headerTexts(ChildActivity child) {
        // Header labels are the children of the first child of R.id.head; appending a space after
        // each and trimming yields labels separated by single spaces.
        ViewGroup header = (ViewGroup) ((ViewGroup) child.findViewById(R.id.head)).getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < header.getChildCount(); i++) sb.append(((TextView) header.getChildAt(i)).getText()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void moduleListPagesFiltersOpensBillsAndFreesItsDataset() {
        ActivityController<ChildActivity> controller = module("admin", "123", 1);
        ChildActivity child = controller.get();
        ListView lv = filtered(child);
        assertEquals("日期 单号 客户编码 客户 业务员 类型 开票 金额 状态 制单人 备注", headerTexts(child));
        // The first page holds 20 rows; the scroll below asks for the next page.
        assertEquals(20, lv.getCount());
        // Layout creates the row views that the idle-scroll handler checks before it loads more;
        // the second page brings the total to 25.
        layout(lv);
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        until(() -> lv.getCount() == 25);

        type(child, R.id.editText, "华东");
        click(child, "过滤");
        // The text filter narrows the 25 loaded rows to 9.
        until(() -> lv.getCount() == 9);
        click(child, "取消");
        // Cancelling restores all 25 rows at once, with no wait, so the paged rows must be kept
        // while the filter is active.
        assertEquals(25, lv.getCount());

        // Position 24 is the last row and was loaded by the second page, so the tap also checks
        // that paged rows keep their MJI values.
        shadowOf(lv).performItemClick(24);
        Intent bill = shadowOf(child).getNextStartedActivity();
        assertEquals(BillActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals("{5A1E0000-0000-0000-0000-000000000001}", bill.getStringExtra("MJI"));

        // getNextStartedActivity removes each intent as it is read, so the intent checked here can
        // only come from this navigation tap.
        select(child, R.id.childnavigation, 1);
        assertEquals("{00000000-0000-0000-0000-000000000000}", shadowOf(child).getNextStartedActivity().getStringExtra("MJI"));

        // The server holds one open dataset for this module, and it may only be freed once the
        // activity is destroyed.
        assertEquals(1, HostData.server.erp.datasets.size());
        child.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(child.isFinishing());
        controller.pause().stop().destroy();
        // The release reaches the server asynchronously, so the test waits for the dataset map to
        // empty instead of asserting it at once.
        until(() -> HostData.server.erp.datasets.isEmpty());
    }

    private static void cell(ListView lv, int row, int id) {
        layout(lv);
        lv.getChildAt(row + 1).findViewById(id).performClick();
    }

    @Test
    public void filterSchemesAreEditedSavedAndApplied() {
        ChildActivity child = module("admin", "123", 1).get();
        WhereDialogActivity where = App.<WhereDialogActivity>next(child).get();
        Spinner schemes = where.findViewById(R.id.spinner2);
        until(() -> schemes.getAdapter() != null);
        // Two schemes come back for this module; choosing index 1 loads its two condition rows.
        assertEquals(2, schemes.getCount());
        schemes.setSelection(1);
        ListView rows = where.findViewById(R.id.dialogListView);
        until(() -> rows.getCount() == 2);
        click(where, "添加行");
        cell(rows, 1, R.id.Filed);
        // Confirming the field and relation dialogs without picking leaves their first entries,
        // which the next two assertions read back as 单号 and 等于.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        cell(rows, 1, R.id.Relations);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        layout(rows);
        assertEquals("单号", ((TextView) rows.getChildAt(2).findViewById(R.id.Filed)).getText().toString());
        assertEquals("等于", ((TextView) rows.getChildAt(2).findViewById(R.id.Relations)).getText().toString());
        cell(rows, 1, R.id.Logic);
        // Each call to cell opens a list dialog, and choose picks an entry in it by position, so
        // each choose must follow its own cell call.
        choose(1);
        cell(rows, 1, R.id.Filed);
        choose(3);
        cell(rows, 1, R.id.Relations);
        choose(6);
        shadowOf(rows).performItemClick(2);
        enter("华东");
        layout(rows);
        // The long click returns true once handled, and confirming the dialog it opens removes a
        // row, bringing the count back from 3 to 2.
        assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, rows.getCount());
        click(where, "确定");
        until(where::isFinishing);
        back(child, where);
        ListView lv = child.findViewById(R.id.dv);
        until(() -> lv.getAdapter() != null);
        // The edited scheme is applied when the dialog is confirmed, which leaves 9 rows, with
        // 华东贸易公司 on the last one.
        assertEquals(9, lv.getCount());
        assertEquals("华东贸易公司", ((MjDataSet.MjRow) lv.getAdapter().getItem(8)).getValue("FCustName"));

        select(child, R.id.childnavigation, R.id.navigation_search);
        WhereDialogActivity again = App.<WhereDialogActivity>next(child).get();
        until(() -> ((Spinner) again.findViewById(R.id.spinner2)).getAdapter() != null);
        ((Spinner) again.findViewById(R.id.spinner2)).setSelection(1);
        ((Spinner) again.findViewById(R.id.spinnerstatus)).setSelection(1);
        ((Spinner) again.findViewById(R.id.spinnerdate)).setSelection(2);
        settle();
        click(again, "确定");
        back(child, again);
        int thisYear = 0;
        // The expected count depends on the current date: one row for each offset of -25 or -40
        // days that falls in the current year, so early in January both fall in the year before
        // and 0 rows are expected.
        for (int days : new int[]{-25, -40}) if (LocalDate.now().plusDays(days).getYear() == LocalDate.now().getYear()) thisYear++;
        int expected = thisYear;
        until(() -> lv.getCount() == expected);

        // Opened directly with the MOD-EMP module id rather than from a list; one added row
        // appears, and confirming sets result code 1001.
        WhereDialogActivity none = App.<WhereDialogActivity>open(new Intent(child, WhereDialogActivity.class).putExtra("modId", "MOD-EMP")).get();
        settle();
        click(none, "添加行");
        assertEquals(1, ((ListView) none.findViewById(R.id.dialogListView)).getCount());
        click(none, "确定");
        assertEquals(1001, shadowOf(none).getResultCode());
    }

    @Test
    public void cancellingTheFirstFilterClosesTheModule() {
        ChildActivity child = module("admin", "123", 1).get();
        WhereDialogActivity where = App.<WhereDialogActivity>next(child).get();
        until(() -> ((Spinner) where.findViewById(R.id.spinner2)).getAdapter() != null);
        settle();
        // Cancelling the dialog a module opens on start finishes the module itself, since there is
        // no list to go back to.
        click(where, "取消");
        back(child, where);
        assertTrue(child.isFinishing());
    }

    private static QueryDialogActivity form(ChildActivity query) {
        // Waits for the field list's adapter, which is set once the form's fields have loaded.
        QueryDialogActivity form = App.<QueryDialogActivity>next(query).get();
        ListView fields = form.findViewById(R.id.listviewquery);
        until(() -> fields.getAdapter() != null);
        return form;
    }

    private static String field(QueryDialogActivity form, int i) {
        // Reads the Data field of the QueryField at position i, which holds the value shown for
        // that field.
        return ((QueryDialogActivity.QueryField) ((ListView) form.findViewById(R.id.listviewquery)).getAdapter().getItem(i)).Data;
    }

    @Test
    public void queryFormListsRowsReopensFilledAndDrillsDown() {
        ChildActivity sum = module("admin", "123", 2).get();
        QueryDialogActivity form = form(sum);
        ListView fields = form.findViewById(R.id.listviewquery);
        assertEquals(3, fields.getCount());
        shadowOf(fields).performItemClick(0);
        enter("李明");
        shadowOf(fields).performItemClick(1);
        // Tapping the second field opens a DatePickerDialog, which is the latest dialog at this
        // point.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate from = LocalDate.now().minusDays(45);
        // DatePicker months run from 0 to 11, hence the - 1 on getMonthValue.
        picker.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // The form stores the date without zero padding, so a single-digit month or day appears as
        // one digit in both this text and the QueryStr below.
        String day = from.getYear() + "-" + from.getMonthValue() + "-" + from.getDayOfMonth();
        assertEquals(day, field(form, 1));
        click(form, "确定");
        back(sum, form);
        ListView lv = sum.findViewById(R.id.dv);
        until(() -> lv.getAdapter() != null);
        assertEquals(2, lv.getCount());
        assertEquals("5", ((MjDataSet.MjRow) lv.getAdapter().getItem(0)).getValue("FCount"));

        // Reopening the form must show the values entered before; cancelling it keeps the list as
        // it was.
        select(sum, R.id.childnavigation, R.id.navigation_search);
        QueryDialogActivity again = form(sum);
        assertEquals("李明", field(again, 0));
        assertEquals(day, field(again, 1));
        click(again, "取消");
        back(sum, again);

        shadowOf(lv).performItemClick(0);
        until(() -> shadowOf(sum).peekNextStartedActivity() != null);
        Intent linked = shadowOf(sum).peekNextStartedActivity();
        // The linked module gets a QueryStr joining the tapped row's customer with the form's
        // salesman and date, in that order.
        assertEquals("<Data>FCustName,,'华东贸易公司';FSalesman,,'李明';FDateFrom,,'" + day + "';</Data>", linked.getStringExtra("QueryStr"));
        ChildActivity detail = App.<ChildActivity>next(sum).get();
        QueryDialogActivity detailForm = form(detail);
        assertEquals("华东贸易公司", field(detailForm, 0));
        click(detailForm, "确定");
        back(detail, detailForm);
        ListView bills = detail.findViewById(R.id.dv);
        until(() -> bills.getAdapter() != null);
        // The detail list shows 5 bills, the same number as the FCount of the summary row that was
        // tapped.
        assertEquals(5, bills.getCount());
        shadowOf(bills).performItemClick(0);
        until(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent bill = shadowOf(detail).getNextStartedActivity();
        assertEquals(BillActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals("{5A1E0000-0000-0000-0000-000000000001}", bill.getStringExtra("MJI"));
    }

    @Test
    public void pickerLoadsAtOnceAndReturnsTheTappedRow() {
        QueryDialogActivity form = form(module("admin", "123", 2).get());
        ListView fields = form.findViewById(R.id.listviewquery);
        layout(fields);
        // The button in field 0's row opens a ChildActivity as a picker, with no filter dialog,
        // and its rows load at once.
        fields.getChildAt(0).findViewById(R.id.querybut).performClick();
        until(() -> shadowOf(form).peekNextStartedActivity() != null);
        ChildActivity picker = App.<ChildActivity>next(form).get();
        ListView rows = picker.findViewById(R.id.dv);
        until(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getCount());
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Leaving with back sets result code 1002, and field 0 then stays empty; tapping a row
        // instead sets 1001 and copies that row's value into the field.
        assertEquals(1002, shadowOf(picker).getResultCode());
        back(form, picker);
        assertEquals("", field(form, 0));

        fields.getChildAt(0).findViewById(R.id.querybut).performClick();
        until(() -> shadowOf(form).peekNextStartedActivity() != null);
        ChildActivity again = App.<ChildActivity>next(form).get();
        ListView rows2 = again.findViewById(R.id.dv);
        until(() -> rows2.getAdapter() != null);
        shadowOf(rows2).performItemClick(1);
        assertEquals(1001, shadowOf(again).getResultCode());
        back(form, again);
        assertEquals("王芳", field(form, 0));
    }
}
