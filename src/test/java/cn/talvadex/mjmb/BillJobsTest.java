/*
 * Drives the sales order bill screen end to end against the data that HostData.server.erp holds.
 * The tests open a bill from the filtered order list, edit header lines and detail cells through
 * their dialogs and lookup lists, and add and delete rows. They also save, audit, run the approval
 * flow and replace or clear an image. The static helpers chain: orders logs in and opens the
 * filtered list, and bill filters it by number and opens the bill. shown, line, value and cell
 * read what the bill displays, while stored reads the row the server holds afterwards. Every test
 * starts with its own login.
 */
package cn.talvadex.mjmb;

import static cn.talvadex.mjmb.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Random;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillJobsTest {
    /** Logs in, opens the sales orders, filters them by the bill number and opens that bill. */
    static BillActivity bill(String user, String password, String billNo) {
        // Delegates to the list overload, so each call logs in anew.
        return bill(orders(user, password), billNo);
    }

    /** Logs in and opens the sales order list through its filter dialog. */
    static ChildActivity orders(String user, String password) {
        // ListJobsTest.module logs in and opens module 1, and filtered then runs its filter dialog
        // so the list holds rows.
        ChildActivity list = ListJobsTest.module(user, password, 1).get();
        ListJobsTest.filtered(list);
        return list;
    }

    /** Filters the open sales order list by the bill number and opens that bill. */
    static BillActivity bill(ChildActivity list, String billNo) {
        ListView lv = list.findViewById(R.id.dv);
        type(list, R.id.editText, billNo);
        click(list, "过滤");
        // Waits until exactly one row matches. A number matching several rows or none times out
        // here.
        until(() -> lv.getCount() == 1);
        shadowOf(lv).performItemClick(0);
        BillActivity bill = App.<BillActivity>next(list).get();
        // The title reads 正在加载... until the bill's data has arrived; settle then lets the
        // remaining replies be handled.
        until(() -> !"正在加载...".contentEquals(bill.getTitle()));
        settle();
        return bill;
    }

    static Map<String, String> stored(String table, String key, String value) {
        // Returns the server's row of the table whose key column holds the value. Rows are matched
        // by column name, and a row that no longer exists gives null, as the deleted-row check
        // below relies on.
        return HostData.server.erp.row(table, key, value);
    }

    /** The view the bill's body shows: the header's edit list, or a detail table's grid. */
    static ListView shown(BillActivity bill) {
        RelativeLayout brv = bill.findViewById(R.id.brv);
        View v = brv.getChildAt(0);
        // The header is a ListView placed directly in brv. Otherwise the grid sits inside the
        // first child of the horizontal scroll view hv.
        if (v instanceof ListView) return (ListView) v;
        HorizontalScrollView hv = bill.findViewById(R.id.hv);
        return hv.getChildAt(0).findViewById(R.id.dv);
    }

    /**
     * In these tests, position 1 switches to the detail grid; settle lets the switch and any reply
     * finish.
     */
    static void table(BillActivity bill, int position) {
        ((Spinner) bill.findViewById(R.id.spinnerbill)).setSelection(position);
        settle();
    }

    /** The header edit list's line with this title. */
    static View line(BillActivity bill, String title) {
        ListView edit = shown(bill);
        // Rows exist as child views only after layout, and layout makes the list tall enough for
        // all of them, so getChildAt reaches every line.
        layout(edit);
        for (int i = 0; i < edit.getChildCount(); i++) {
            View row = edit.getChildAt(i);
            // Titles are matched exactly. A title not present fails with an AssertionError.
            if (title.contentEquals(((TextView) row.findViewById(R.id.querytitle)).getText())) return row;
        }
        throw new AssertionError("no line " + title);
    }

    static String value(BillActivity bill, String title) {
        // The line's second child is read as the view showing the value.
        return ((TextView) ((ViewGroup) line(bill, title)).getChildAt(1)).getText().toString();
    }

    static void nav(BillActivity bill, int id) {
        // Item ids used in these tests: 1 closes the bill, 2 is 保存 (save) and 3 is 审核 (audit).
        select(bill, R.id.billNavig, id);
    }

    @Test
    public void billOpensWithTitleRightsHeaderAndDetailGrid() {
        ChildActivity list = orders("admin", "123");
        BillActivity bill = bill(list, "SO-0001");
        assertEquals("销售订单", bill.getTitle().toString());
        Menu menu = ((BottomNavigationView) bill.findViewById(R.id.billNavig)).getMenu();
        // An unaudited bill offers three actions. SO-0002, already audited, offers two and hides
        // the add-row button below.
        assertEquals(3, menu.size());
        assertEquals("保存", menu.findItem(2).getTitle().toString());
        assertEquals("审核", menu.findItem(3).getTitle().toString());
        assertEquals(View.VISIBLE, bill.findViewById(R.id.add).getVisibility());
        // The header shows 12 lines; the detail grid of SO-0001 has 3 rows.
        assertEquals(12, shown(bill).getCount());
        assertEquals("SO-0001", value(bill, "单号"));
        assertEquals("普通", value(bill, "类型"));
        table(bill, 1);
        ListView grid = shown(bill);
        assertEquals(3, grid.getCount());
        HorizontalScrollView hv = bill.findViewById(R.id.hv);
        // Digs into the grid's head row: the first cell of its first group is the row number
        // column 行号.
        assertEquals("行号", ((TextView) ((ViewGroup) ((ViewGroup) hv.getChildAt(0).findViewById(R.id.head)).getChildAt(0)).getChildAt(0)).getText().toString());

        click(list, "取消");
        BillActivity audited = bill(list, "SO-0002");
        assertEquals(2, ((BottomNavigationView) audited.findViewById(R.id.billNavig)).getMenu().size());
        assertEquals(View.INVISIBLE, audited.findViewById(R.id.add).getVisibility());
    }

    static void edit(BillActivity bill, String title) {
        // The querybut of a line opens that line's editor. Depending on the field this is a text
        // or choice dialog, a date picker, a lookup list or the image screen; for 开票 the press
        // toggles the value directly.
        line(bill, title).findViewById(R.id.querybut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void cellClick(BillActivity bill, int row, String field) {
        ListView grid = shown(bill);
        layout(grid);
        // getFid maps a field name to the view id of its cell within a grid row, so the click
        // lands on that cell.
        grid.getChildAt(row).findViewById(((MjDataSet) grid.getAdapter()).getFid(field)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String cell(BillActivity bill, int row, String field) {
        // Reads the adapter's row object rather than the view, so a computed double shows in Java
        // form, e.g. 2550.0.
        return String.valueOf(((MjDataSet.MjRow) shown(bill).getAdapter().getItem(row)).getValue(field));
    }

    /** Picks a row in the lookup list the bill opened. */
    static void pick(BillActivity bill, int row) {
        // Waits until the bill has started the lookup screen, which next then opens.
        until(() -> shadowOf(bill).peekNextStartedActivity() != null);
        ChildActivity picker = App.<ChildActivity>next(bill).get();
        ListView rows = picker.findViewById(R.id.dv);
        // The adapter is set only once the lookup rows have arrived.
        until(() -> rows.getAdapter() != null);
        shadowOf(rows).performItemClick(row);
        // Hands the picker's result back to the bill, which fills the cell and the fields tied to
        // it.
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
        // Months are zero-based in updateDate, so (2026, 0, 5) shows as 2026-1-5, without leading
        // zeros.
        assertEquals("2026-1-5", value(bill, "日期"));
        edit(bill, "类型");
        // Position 1 of the choice list is 加急.
        choose(1);
        assertEquals("加急", value(bill, "类型"));
        edit(bill, "开票");
        // 开票 flips to 是 on the button press alone, with no dialog.
        assertEquals("是", value(bill, "开票"));
        edit(bill, "客户编码");
        // Choosing customer C003 also fills 客户 and 业务员 from the lookup row, overwriting the 王芳
        // entered above.
        pick(bill, 2);
        assertEquals("C003", value(bill, "客户编码"));
        assertEquals("南方电子公司", value(bill, "客户"));
        assertEquals("李明", value(bill, "业务员"));

        table(bill, 1);
        cellClick(bill, 0, "FQty");
        enter("3");
        // FAmount is recomputed by formula as quantity times price: 3 × 850 gives 2550.0, and the
        // .0 comes from the double result.
        assertEquals("2550.0", cell(bill, 0, "FAmount"));
        cellClick(bill, 0, "FItemNumber");
        pick(bill, 1);
        assertEquals("A002", cell(bill, 0, "FItemNumber"));
        assertEquals("办公椅", cell(bill, 0, "FItemName"));
        // The new item's price 320 times the kept quantity 3 gives 960.0.
        assertEquals("320", cell(bill, 0, "FPrice"));
        assertEquals("960.0", cell(bill, 0, "FAmount"));
    }

    static void addRow(BillActivity bill) {
        bill.findViewById(R.id.add).performClick();
        settle();
    }

    static void deleteRow(BillActivity bill, int row) {
        ListView grid = shown(bill);
        layout(grid);
        // Calls the grid's long-click listener directly, with row as both position and id, then
        // confirms the dialog it opens.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(row), row, row);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Same unpadded year-month-day form the bill shows, e.g. 2026-1-5.
     */
    static final String TODAY = LocalDate.now().getYear() + "-" + LocalDate.now().getMonthValue() + "-" + LocalDate.now().getDayOfMonth();

    @Test
    public void rowsAreAddedWithDefaultsAndDeletedWithRenumbering() {
        BillActivity bill = bill("admin", "123", "SO-0001");
        addRow(bill);
        // Pressing add while the header is shown adds no header line, so the count stays 12.
        assertEquals(12, shown(bill).getCount());
        table(bill, 1);
        addRow(bill);
        assertEquals(4, shown(bill).getCount());
        assertEquals("4", cell(bill, 3, "FEntryID"));
        assertEquals("管理员", cell(bill, 3, "FUser"));
        // FMJI of a detail row copies its bill's MJI, which is how the new-bill test below finds
        // header and detail through one value.
        assertEquals("{5A1E0000-0000-0000-0000-000000000001}", cell(bill, 3, "FMJI"));
        assertEquals(TODAY, cell(bill, 3, "FDeliveryDate"));
        assertEquals("D1000", cell(bill, 3, "FDetailID"));
        // Deleting row 1 (D2) moves D3 up, and the rows are renumbered, so FEntryID reads 2 and 3.
        deleteRow(bill, 1);
        assertEquals(3, shown(bill).getCount());
        assertEquals("D3", cell(bill, 1, "FDetailID"));
        assertEquals("2", cell(bill, 1, "FEntryID"));
        assertEquals("3", cell(bill, 2, "FEntryID"));
    }

    @Test
    public void newBillGetsDefaultsAndIsInsertedOnSave() {
        ChildActivity list = orders("admin", "123");
        ListView lv = list.findViewById(R.id.dv);
        // Item 1 of the list's bottom bar opens a new bill.
        select(list, R.id.childnavigation, 1);
        BillActivity bill = App.<BillActivity>next(list).get();
        // A new bill has no loading title to wait on, so this waits for the header adapter
        // instead.
        until(() -> shown(bill).getAdapter() != null);
        assertEquals("SO-0026", value(bill, "单号"));
        assertEquals(TODAY, value(bill, "日期"));
        assertEquals("未审核", value(bill, "状态"));
        assertEquals("管理员", value(bill, "制单人"));
        table(bill, 1);
        addRow(bill);
        String mji = cell(bill, 0, "FMJI");
        assertFalse(mji.startsWith("{00000000"));
        nav(bill, 2);
        // Saving a new bill closes the bill screen, and its toast reads 保存成功.
        until(bill::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The saved header and its first detail row are both found through the same MJI, with
        // FStatus 0 for not yet audited.
        assertEquals("SO-0026", stored("SO", "MJI", mji).get("FBillNo"));
        assertEquals("0", stored("SO", "MJI", mji).get("FStatus"));
        assertEquals("1", stored("SOE", "FMJI", mji).get("FEntryID"));

        // Searching again must put the saved bill first in the list.
        select(list, R.id.childnavigation, R.id.navigation_search);
        ListJobsTest.filtered(list);
        until(() -> "SO-0026".equals(((MjDataSet.MjRow) lv.getAdapter().getItem(0)).getValue("FBillNo")));
    }

    @Test
    public void saveSendsExactlyTheChangesAndNothingWhenUnchanged() {
        ChildActivity list = orders("admin", "123");
        BillActivity unchanged = bill(list, "SO-0006");
        nav(unchanged, 2);
        // settle gives any reply time to arrive before the checks that none came and that the
        // screen stayed open.
        settle();
        assertFalse(unchanged.isFinishing());
        assertEquals(null, ShadowToast.getLatestToast());
        nav(unchanged, 1);
        assertTrue(unchanged.isFinishing());

        click(list, "取消");
        BillActivity bill = bill(list, "SO-0001");
        edit(bill, "备注");
        enter("改后备注");
        table(bill, 1);
        cellClick(bill, 0, "FQty");
        enter("3");
        addRow(bill);
        deleteRow(bill, 1);
        // One save must carry each change: the edited note, the recomputed FAmount, the removal of
        // D2, and the renumbering that leaves the new D1000 third.
        nav(bill, 2);
        until(bill::isFinishing);
        assertEquals("改后备注", stored("SO", "FBillNo", "SO-0001").get("FNote"));
        // A header field that was not edited keeps its stored value.
        assertEquals("管理员", stored("SO", "FBillNo", "SO-0001").get("FUser"));
        assertEquals(null, stored("SOE", "FDetailID", "D2"));
        assertEquals("1", stored("SOE", "FDetailID", "D1").get("FEntryID"));
        assertEquals("2550.0", stored("SOE", "FDetailID", "D1").get("FAmount"));
        assertEquals("2", stored("SOE", "FDetailID", "D3").get("FEntryID"));
        assertEquals("3", stored("SOE", "FDetailID", "D1000").get("FEntryID"));
    }

    /**
     * MJI of bill SO-0003, used to read its stored status.
     */
    static final String SO3 = "{5A1E0000-0000-0000-0000-000000000003}";

    @Test
    public void auditIsRefusedOrConfirmed() {
        ChildActivity list = orders("admin", "123");
        BillActivity audited = bill(list, "SO-0002");
        // An already audited bill is refused with a toast naming it, and the screen stays open.
        nav(audited, 3);
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("单据 SO-0002 已审核", ShadowToast.getTextOfLatestToast());
        assertFalse(audited.isFinishing());

        click(list, "取消");
        BillActivity bill = bill(list, "SO-0001");
        nav(bill, 3);
        // A bill outside the approval flow asks for confirmation in a dialog before auditing.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        until(bill::isFinishing);
        assertEquals("审核成功", ShadowToast.getTextOfLatestToast());
        // FStatus 1 marks the bill as audited, as 0 marked the unaudited new bill above.
        assertEquals("1", stored("SO", "FBillNo", "SO-0001").get("FStatus"));
    }

    /** Presses 审核 on a bill under the approval flow; returns the approval screen it opens. */
    static ReviewedActivity review(BillActivity bill) {
        // For a bill under the approval flow, 审核 starts ReviewedActivity instead of a dialog.
        nav(bill, 3);
        until(() -> shadowOf(bill).peekNextStartedActivity() != null);
        return App.<ReviewedActivity>next(bill).get();
    }

    @Test
    public void approvalFlowAgreesRejectsOrChangesNothing() {
        ChildActivity list = orders("admin", "123");
        BillActivity bill = bill(list, "SO-0003");
        ReviewedActivity flow = review(bill);
        // The approval screen lists 3 steps taken from the <DATA> part of its Data extra; with
        // that part cut out, it lists none.
        assertEquals(3, ((ListView) flow.findViewById(R.id.reviewed)).getCount());
        String noData = flow.getIntent().getStringExtra("Data").replaceAll("<DATA>.*</DATA>", "");
        ReviewedActivity empty = App.<ReviewedActivity>open(new Intent(flow.getIntent()).putExtra("Data", noData)).get();
        assertEquals(0, ((ListView) empty.findViewById(R.id.reviewed)).getCount());
        // Leaving with 返回 changes nothing, and the status stays 3.
        click(flow, "返回");
        back(bill, flow);
        settle();
        assertEquals("3", stored("SO", "MJI", SO3).get("FStatus"));
        flow = review(bill);
        // 驳回 rejects the bill: its status goes back to 0 and the bill closes.
        click(flow, "驳回");
        back(bill, flow);
        until(bill::isFinishing);
        assertEquals("0", stored("SO", "MJI", SO3).get("FStatus"));

        click(list, "取消");
        BillActivity again = bill(list, "SO-0003");
        // At status 0 the bill takes the confirm-dialog path again, and confirming puts it back at
        // 3.
        nav(again, 3);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        until(again::isFinishing);
        assertEquals("3", stored("SO", "MJI", SO3).get("FStatus"));
        click(list, "取消");
        BillActivity third = bill(list, "SO-0003");
        flow = review(third);
        // 同意 approves the bill and sets its status to 1.
        click(flow, "同意");
        back(third, flow);
        until(third::isFinishing);
        assertEquals("1", stored("SO", "MJI", SO3).get("FStatus"));
    }

    /**
     * The 图片 line's button opens ImageActivity for the bill's image cell.
     */
    static ImageActivity image(BillActivity bill) {
        edit(bill, "图片");
        return App.<ImageActivity>next(bill).get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageCellIsReplacedSavedAsJpegAndCleared() throws Exception {
        ChildActivity list = orders("admin", "123");
        BillActivity bill = bill(list, "SO-0001");
        ImageActivity view = image(bill);
        // The bill opens the image screen with isEdit true, so the pick and clear controls show.
        assertEquals(View.VISIBLE, view.findViewById(R.id.imageEdit).getVisibility());
        click(view, "选择图片");
        Intent pick = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        // Random pixels from a fixed seed give the same picture on every run.
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) photo.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/photo/1");
        // Registers the PNG bytes as the content behind this Uri, so openInputStream returns them.
        shadowOf(view.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the pick result as the system would: ImageActivity reads the bytes, stores the
        // bitmap and finishes with 6001.
        shadowOf(view).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(6001, shadowOf(view).getResultCode());
        back(bill, view);
        nav(bill, 2);
        until(bill::isFinishing);
        // The stored FImage is Base64 text. Decoded, it begins with the JPEG start marker FF D8,
        // although the picture came in as a PNG.
        byte[] jpeg = Base64.getDecoder().decode(stored("SO", "FBillNo", "SO-0001").get("FImage"));
        assertEquals(0xff, jpeg[0] & 0xff);
        assertEquals(0xd8, jpeg[1] & 0xff);

        click(list, "取消");
        BillActivity again = bill(list, "SO-0001");
        ImageActivity shown = image(again);
        // On reopening, the 400-pixel picture comes back 50 pixels wide.
        assertEquals(50, ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
        // 清除 returns 3001, and the following save stores an empty FImage.
        click(shown, "清除");
        back(again, shown);
        nav(again, 2);
        until(again::isFinishing);
        assertEquals("", stored("SO", "FBillNo", "SO-0001").get("FImage"));
    }
}
