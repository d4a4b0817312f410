/*
 * Application object that holds the session settings (server host and port, database number and
 * name, user name), loads them from the "userInfo" preferences at start and saves them back in
 * saveShare. It starts and binds MjService, so activities reach the service through work and
 * mjService to send commands and register callbacks. It also offers string helpers that cut fields
 * out of the server's text replies, and openBill, which builds the intent for BillActivity.
 */
package cn.talvadex.mjmb;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

public class Data extends Application{

    public boolean loggedIn=true;
    public String hosts;
    public int ports;
    public int dbno;
    public String dbname;
    public String username;
    public String cName;
    public MjService mjService;
    public MjService.MjWork work;
    public Object tmpimg;

    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is the work object; the service is reached through it, and host and port
            // are copied in before anything is sent.
            work=(MjService.MjWork) iBinder;
            mjService = work.getMjService();
            // The saved server reaches the work object before any request is sent.
            work.sethosts(hosts);
            work.setport(ports);
            mjService.registerCallBack(callBack);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Drops work so that a later bindService call binds again.
            if (mjService != null) {
                mjService.unRegisterCallBack(callBack);
                work = null;
            }
        }
    };
    private boolean serviceBound;

    private Intent sintent;

    @Override
    public void onCreate() {
        SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);

        // work is still null at this point, because binding happens below. So loggedIn always
        // starts false.
        loggedIn = work != null;

        hosts = sp.getString("SERVER_NAME", "");
        if (hosts == null) hosts = "";

        // Port defaults to 4848 and database number to 1 when nothing has been saved.
        ports = sp.getInt("SERVER_PORT", 4848);
        dbno = sp.getInt("DB_no",1);
        dbname = sp.getString("DB_NAME", "");
        username = sp.getString("USER_NAME","");


        super.onCreate();
        // Binding comes after the settings are read, so onServiceConnected passes the saved host
        // and port to the service.
        bindService();

    }




    /**
     * Returns the text between the first PosStr and the next EndStr after it, or "" when PosStr
     * is missing.
     */
    public String DataConst(String PosStr,String TmpStr,String EndStr){
        if (!TmpStr.contains(PosStr)) return "";
        return TmpStr.substring(TmpStr.indexOf(PosStr)+PosStr.length(),TmpStr.indexOf(EndStr,TmpStr.indexOf(PosStr)));
    }

    /**
     * Uses ";;" as the field terminator.
     */
    public String CmdConst(String PosStr,String TmpStr){
        return  CmdConst(PosStr,TmpStr,";;");
    }
    /**
     * Reads a "Key:value;;" field. For example, CmdConst("DataSetId", "DataSetId:12;;") gives
     * "12". Only the first occurrence of the key counts, so "modId:" would also match inside
     * "QueryModId:" if that key came first. A missing key gives "".
     */
    public String CmdConst(String PosStr,String TmpStr,String EndStr){
        if (!TmpStr.contains(PosStr+":")) return "";
        return  TmpStr.substring(TmpStr.indexOf(PosStr+":")+(PosStr+":").length(),TmpStr.indexOf(EndStr,TmpStr.indexOf(PosStr+":")));
    }

    public String CmdFConst(String PosStr,String TmpStr){
        return  CmdFConst(PosStr,TmpStr,");");
    }
    /**
     * Reads the text between "PosStr(" and the next EndStr; for example CmdFConst("GetInitChild",
     * "GetInitChild(DbName:x;);") gives "DbName:x;".
     */
    public String CmdFConst(String PosStr,String TmpStr,String EndStr){
        return  TmpStr.substring(TmpStr.indexOf(PosStr+"(")+(PosStr+"(").length(),TmpStr.indexOf(EndStr,TmpStr.indexOf(PosStr+"(")));
    }

    /**
     * Only builds the intent; the caller starts it. The title extra is fixed placeholder text and
     * modClass is empty.
     */
    public  Intent openBill( Context packageContext,String MJI, String modId){
        Intent intenta = new Intent(packageContext,BillActivity.class);
        intenta.putExtra("MJI",MJI);
        intenta.putExtra("modId",modId);
        intenta.putExtra("modName","正在加载..." );
        intenta.putExtra("modClass", "");
        return intenta;
    }


    public void bindService()
    {
        // Binds only while no work object is held; startService keeps the service running apart
        // from the binding.
        if (work==null) {
            sintent = new Intent(this, MjService.class);
            startService(sintent);
            serviceBound = this.bindService(sintent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    public void unBindService()
    {
        if (serviceBound)
        {
            if (serviceConnection != null) this.unbindService(serviceConnection);
        }
    }

    public void saveShare(){
        SharedPreferences sp=getSharedPreferences("userInfo",MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();

        editor.putString("SERVER_NAME",hosts);
        editor.putInt("SERVER_PORT",ports);
        editor.putInt("DB_no",dbno);
        editor.putString("DB_NAME",dbname);
        editor.putString("USER_NAME",username);

        // commit writes synchronously, so the values are stored before onTerminate goes on to
        // unbind.
        editor.commit();

    }




    @Override
    public void onTerminate() {
        saveShare();
        unBindService();
        super.onTerminate();
    }

    /**
     * Empty callback registered on connect and removed on disconnect.
     */
    private MjService.CallBack callBack=new MjService.CallBack(){
        @Override
        public void postMessage(final String msgs, int what) {
        }
    };

}
