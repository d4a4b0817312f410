/*
 * Checks the rules the screens depend on, without any screen: how Data reads fields from server
 * replies, how MjService encodes and decodes text on the wire, how long the work thread lives and
 * what it reports on failure, how MjDataSet orders columns, pages rows and builds change lists,
 * and how Calculator evaluates formulas. Most tests build an MjDataSet from a column description
 * made with col and rows given as F0, F1, … cells, so a test can change its data without using the
 * server.
 */
package cn.talvadex.mjmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import mjstub.StandInServer;

/** The rules the jobs rest on, below the screens. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void replyFieldsAreReadByTheirFirstKey() {
        Data app = App.app();
        String reply = "Result:1;;modId:MOD-1;;modName:销售;;QueryModId:Q-2;;";
        // CmdConst returns the text after key: up to the next ;; by default, or up to the
        // separator passed in, as the 张三 case shows; a missing key gives an empty string.
        assertEquals("MOD-1", app.CmdConst("modId", reply));
        assertEquals("Q-2", app.CmdConst("QueryModId", reply));
        assertEquals("张三", app.CmdConst("UserCName", "X;MESSAGE:审批;UserCName:张三;FBillNo:SO-1;", ";"));
        // CmdFConst returns what lies between the parentheses that follow the key.
        assertEquals("ToField:FPrice,Lookup:FSalePrice", app.CmdFConst("LookUptoField", "LookUptoField(ToField:FPrice,Lookup:FSalePrice);"));
        // DataConst returns the text between the start marker and the given end marker; without
        // the start marker it returns an empty string.
        assertEquals("c:1;a ;;c:2;b", app.DataConst("<NewRowDefault>", "r:0;;<NewRowDefault>c:1;a ;;c:2;b ;;</NewRowDefault>", " ;;</NewRowDefault>"));
        assertEquals("", app.CmdConst("Msgs", reply));
        assertEquals("", app.DataConst("<NewRowDefault>", "r:0;;", " ;;</NewRowDefault>"));
    }

    @Test
    public void wireEncodingMatchesTheServers() {
        MjService service = HostData.service;
        String text = "GetMenuList(DbName:星河;UserName:张三;);";
        // Encoding with key byte 63 and then reading the hex on the server side gives back the
        // text, Chinese included.
        assertEquals(text, StandInServer.unhex(service.MjEncode(text, (byte) 63)));
        assertEquals("连接成功！办公~", service.MjDecode(StandInServer.hex("连接成功！办公~"), (byte) 57));
        // 4G is not valid hex, and decoding it gives an empty string instead of throwing.
        assertEquals("", service.MjDecode("4G", (byte) 57));
    }

    @Test
    public void workThreadOutlivesAnUnboundStartAndAFailedFirstConnection() throws Exception {
        // workThread is private, so reflection is the only way to check whether the thread is
        // alive.
        Field thread = MjService.class.getDeclaredField("workThread");
        thread.setAccessible(true);
        MjService unbound = Robolectric.buildService(MjService.class).create().get();
        App.until(() -> App.app().work != null);
        // The socket is closed before the work thread uses the port, so its first connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            App.app().work.setport(closed.getLocalPort());
        }
        // Replies are discarded so that the failed connection reaches no screen.
        App.app().work.mainCallBack = (message, what) -> { };
        Thread.sleep(1500);
        // After 1.5 seconds both the work thread of the service started without binding and the
        // one HostData bound must still be running.
        assertTrue(((Thread) thread.get(unbound)).isAlive());
        assertTrue(((Thread) thread.get(HostData.service)).isAlive());
        unbound.onDestroy();
    }

    @Test
    public void aServerThatFailsMidRequestGivesNetworkFailure() throws Exception {
        try (ServerSocket fake = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    // Reads one request line, answers with x and a newline, closes its output, and
                    // reads until the client hangs up; the loop ends when closing the ServerSocket
                    // makes accept throw.
                    while (true) {
                        try (Socket s = fake.accept()) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                            in.readLine();
                            s.getOutputStream().write("x\n".getBytes());
                            s.shutdownOutput();
                            while (in.read() != -1) { }
                        }
                    }
                } catch (IOException closed) {
                }
            }).start();
            App.until(() -> App.app().work != null);
            App.app().work.setport(fake.getLocalPort());
            // The lambda can only write to an effectively final holder, so the reply is stored in
            // a one-element array.
            String[] reply = new String[1];
            MjService.CallBack callBack = (message, what) -> reply[0] = what + message;
            App.app().mjService.registerCallBack(callBack);
            App.app().work.SendStr("Ping", callBack, 7);
            App.until(() -> reply[0] != null);
            // The reply ends too early, and the callback gets code -100 together with the network
            // failure message.
            assertEquals("-100网络连接失败！", reply[0]);
        }
    }

    static String col(String field, String type, int visible, int index, String extra) {
        // title is the field name without its first character; the trailing extra adds more
        // attributes, and each caller joins several columns with >< between them.
        return "Column title=\"" + field.substring(1) + "\" dataType=\"" + type + "\" fieldName=\"" + field + "\" endabled=\"1\" visible=\""
                + visible + "\" UserRight=\"1\" colWidth=\"10\" index=\"" + index + "\"" + extra;
    }

    @Test
    public void columnsShowInIndexOrderWhileCellsKeepArrivalOrder() {
        MjDataSet ds = new MjDataSet(App.app(), App.app());
        ds.setColS(col("FB", "String", 1, 2, "") + "><" + col("FA", "String", 0, 1, "") + "><" + col("FC", "String", 1, 1, ""));
        // Columns are sorted by index, and equal indexes keep arrival order: FA (index 1, second)
        // comes before FC (index 1, third), and FB (index 2) comes last.
        assertEquals("FA", ds.ColS.get(0).fieldName);
        assertEquals("FC", ds.ColS.get(1).fieldName);
        assertEquals("FB", ds.ColS.get(2).fieldName);
        // convCols maps arrival order to display position, so the first column to arrive, FB, sits
        // at position 2.
        assertEquals(2, ds.convCols[0]);
        // Only FB and FC are visible, so only those two are editable.
        assertEquals(2, ds.EditColS.size());
        // Cells are read in the order the columns arrived, so F0 fills FB and the empty F1 of the
        // second row leaves FA empty.
        ds.addmjRows("<F0>b1</F0><F1>a1</F1><F2>c1</F2></ROW><ROW><F0>b2</F0><F1></F1><F2>c2</F2>");
        assertEquals(2, ds.getCount());
        assertEquals("b1", ((MjDataSet.MjRow) ds.getItem(0)).getValue("FB"));
        assertEquals("", ((MjDataSet.MjRow) ds.getItem(1)).getValue("FA"));
        assertEquals("c2", ((MjDataSet.MjRow) ds.getItem(1)).getValue("FC"));
    }

    @Test
    public void filteredRowsStopPagingAndGiveBackThePagedRows() {
        MjDataSet ds = new MjDataSet(App.app(), App.app());
        ds.setColS(col("FA", "String", 1, 0, ""));
        ds.addmjRows("<F0>1</F0></ROW><ROW><F0>2</F0></ROW><ROW><F0>3</F0>");
        // Row type 1 holds a separate filtered set; with 1 row and no paging after it, isNextData
        // is false.
        ds.setRowsType(1);
        ds.mjRows.clear();
        ds.addmjRows("<F0>2</F0>");
        assertEquals(1, ds.getCount());
        assertEquals(false, ds.isNextData());
        // Going back to row type 0 restores the 3 paged rows, and paging is possible again.
        ds.setRowsType(0);
        assertEquals(3, ds.getCount());
        assertEquals(true, ds.isNextData());
    }

    @Test
    public void formulasAreWorkedOut() {
        assertEquals(6.0, Calculator.conversion("2*3"), 0);
        assertEquals(14.0, Calculator.conversion("(1.5+2)*4"), 0);
        // A minus directly after an operator is read as the sign of the number, giving 2 * -5.
        assertEquals(-10.0, Calculator.conversion("2*-5"), 0);
        // Division is done before subtraction and the operands stay decimal: 10/4 is 2.5, minus 1
        // gives 1.5.
        assertEquals(1.5, Calculator.conversion("10/4-1"), 0);
    }

    private static MjDataSet bill() {
        MjDataSet ds = new MjDataSet(App.app(), App.app());
        // FID is the hidden key, marked by isSetFiled; FEntryID, FType and FDate are isData
        // columns that appear in the delta, while FShow is not; FType's keys 1 and 2 match the
        // texts 普通 and 加急 in order.
        ds.setColS(col("FID", "String", 0, 0, " isSetFiled=\"1\" isData=\"1\" Fdefault=\"NewID()\"")
                + "><" + col("FEntryID", "Int", 1, 1, " isData=\"1\"")
                + "><" + col("FType", "ComboBox", 1, 2, " isData=\"1\" Fdefault=\"2\" FComboBoxKey=\"1#A#D2\" FComboBoxStr=\"普通#A#D加急\"")
                + "><" + col("FDate", "DateTime", 1, 3, " isData=\"1\" Fdefault=\"GetMainField(Cds1:FDate)\"")
                + "><" + col("FShow", "String", 1, 4, ""));
        ds.addmjRows("<F0>A</F0><F1>1</F1><F2>普通</F2><F3>2026-1-1</F3><F4>x</F4></ROW><ROW><F0>B</F0><F1>2</F1><F2>普通</F2><F3>2026-1-1</F3><F4>y</F4>"
                + "</ROW><ROW><F0>C</F0><F1>3</F1><F2>加急</F2><F3>2026-1-2</F3><F4>z</F4>");
        return ds;
    }

    @Test
    public void deltaListsDeletedThenChangedRowsWithKeysAndComboKeys() {
        MjDataSet ds = bill();
        // A bill with no changes gives an empty delta.
        assertEquals("", ds.getDelta());
        ((MjDataSet.MjRow) ds.getItem(2)).setValue(ds.getFid("FType"), "普通");
        ((MjDataSet.MjRow) ds.getItem(2)).setValue(ds.getFid("FShow"), "w");
        // Two edits to the same row count as one change, and the FShow edit never shows up in the
        // delta.
        assertEquals(1, ds.getChangeCount());
        ds.remove(0);
        // Removing the first row numbers the remaining rows again from 1, which marks both of them
        // as changed: 3 changes with the deletion.
        assertEquals("1", ((MjDataSet.MjRow) ds.getItem(0)).getValue("FEntryID"));
        assertEquals("2", ((MjDataSet.MjRow) ds.getItem(1)).getValue("FEntryID"));
        assertEquals(3, ds.getChangeCount());
        // Deleted rows come first and carry only the key; updated rows add their changed data
        // fields, and the combo value is sent as its key, so 普通 is sent as 1.
        assertEquals("<ROW><RowState=\"D\"><KeyFiled=\"FID\"><Filed>FID=\"A\"</Filed></ROW>"
                + "<ROW><RowState=\"U\"><KeyFiled=\"FID\"><Filed>FID=\"B\"</Filed><Filed>FEntryID=\"1\"</Filed></ROW>"
                + "<ROW><RowState=\"U\"><KeyFiled=\"FID\"><Filed>FID=\"C\"</Filed><Filed>FEntryID=\"2\"</Filed><Filed>FType=\"1\"</Filed></ROW>", ds.getDelta());
        ds.remove(1);
        // Removing an updated row turns its update into a deletion, so the count stays 3.
        assertEquals(3, ds.getChangeCount());
    }

    @Test
    public void newRowTakesLocalDefaultsAndAsksForTheRest() {
        App.app().cName = "张三";
        MjDataSet ds = bill();
        // Defaults that can't be worked out locally, NewID() and GetMainField, are returned as a
        // request for row 3, while FEntryID and FType are filled at once.
        assertEquals("r:3;;<NewRowDefault>c:0;NewID() ;;</NewRowDefault>r:3;;c:3;Cds1:FDate ;;", ds.addmjRow());
        MjDataSet.MjRow row = (MjDataSet.MjRow) ds.getItem(3);
        // FEntryID takes the next number after the 3 existing rows, so it is 4.
        assertEquals("4", row.getValue("FEntryID"));
        ds.setActPosition(3);
        // The row editor shows the new row's FEntryID as the second child of its first item.
        assertEquals("4", ((TextView) ((ViewGroup) ds.rowEdit.getView(0, null, null)).getChildAt(1)).getText().toString());
        assertEquals("加急", row.getValue("FType"));
        assertEquals(1, ds.getChangeCount());
        // An inserted row lists all its data fields; FID stays empty until the server sends its
        // default.
        assertEquals("<ROW><RowState=\"I\"><Filed>FID=\"\"</Filed><Filed>FEntryID=\"4\"</Filed><Filed>FType=\"2\"</Filed></ROW>", ds.getDelta());
        ds.remove(3);
        // Removing a row that was never saved drops its insert, so no change is left.
        assertEquals(0, ds.getChangeCount());
        MjDataSet combo = new MjDataSet(App.app(), App.app());
        combo.setColS(col("FKind", "ComboBox", 1, 0, " isData=\"1\" FComboBoxKey=\"1#A#D2\" FComboBoxStr=\"普通#A#D加急\""));
        combo.addmjRow();
        // A combo without an Fdefault is inserted empty instead of taking its first key.
        assertEquals("<ROW><RowState=\"I\"><Filed>FKind=\"\"</Filed></ROW>", combo.getDelta());
    }
}
