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
}
