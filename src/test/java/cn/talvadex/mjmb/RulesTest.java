package cn.talvadex.mjmb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mjstub.StandInServer;

/** The rules the jobs rest on, below the screens. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void replyFieldsAreReadByTheirFirstKey() {
        Data app = App.app();
        String reply = "Result:1;;modId:MOD-1;;modName:销售;;QueryModId:Q-2;;";
        assertEquals("MOD-1", app.CmdConst("modId", reply));
        assertEquals("Q-2", app.CmdConst("QueryModId", reply));
        assertEquals("张三", app.CmdConst("UserCName", "X;MESSAGE:审批;UserCName:张三;FBillNo:SO-1;", ";"));
        assertEquals("ToField:FPrice,Lookup:FSalePrice", app.CmdFConst("LookUptoField", "LookUptoField(ToField:FPrice,Lookup:FSalePrice);"));
        assertEquals("c:1;a ;;c:2;b", app.DataConst("<NewRowDefault>", "r:0;;<NewRowDefault>c:1;a ;;c:2;b ;;</NewRowDefault>", " ;;</NewRowDefault>"));
    }

    @Test
    public void wireEncodingMatchesTheServers() {
        MjService service = HostData.service;
        String text = "GetMenuList(DbName:星河;UserName:张三;);";
        assertEquals(text, StandInServer.unhex(service.Mjmd5(text, (byte) 63)));
        assertEquals("连接成功！办公~", service.Mjmd5A(StandInServer.hex("连接成功！办公~"), (byte) 57));
        assertEquals("", service.Mjmd5A("4G", (byte) 57));
    }

    static String col(String field, String type, int visible, int index, String extra) {
        return "Column title=\"" + field.substring(1) + "\" dataType=\"" + type + "\" fieldName=\"" + field + "\" endabled=\"1\" visible=\""
                + visible + "\" UserRight=\"1\" colWidth=\"10\" index=\"" + index + "\"" + extra;
    }

    @Test
    public void columnsShowInIndexOrderWhileCellsKeepArrivalOrder() {
        MjDataSet ds = new MjDataSet(App.app(), App.app());
        ds.setColS(col("FB", "String", 1, 2, "") + "><" + col("FA", "String", 0, 1, "") + "><" + col("FC", "String", 1, 1, ""));
        assertEquals("FA", ds.ColS.get(0).fieldName);
        assertEquals("FC", ds.ColS.get(1).fieldName);
        assertEquals("FB", ds.ColS.get(2).fieldName);
        assertEquals(2, ds.convCols[0]);
        assertEquals(2, ds.EditColS.size());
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
        ds.setRowsType(1);
        ds.mjRows.clear();
        ds.addmjRows("<F0>2</F0>");
        assertEquals(1, ds.getCount());
        assertEquals(false, ds.isNextData());
        ds.setRowsType(0);
        assertEquals(3, ds.getCount());
        assertEquals(true, ds.isNextData());
    }
}
