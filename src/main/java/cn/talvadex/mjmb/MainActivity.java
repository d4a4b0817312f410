/*
 * Main screen after login. It hosts a bottom navigation bar that swaps a container between three
 * tree lists: two menu trees and one message tree, each built from text replies of a background
 * worker. Requests go out through app.work.SendStr with a numeric tag. Replies come back into
 * callBack.postMessage, which dispatches on that tag to parse records into Item lists, rebuild
 * adapters, open a child screen, show a toast or exit. The shared onChecking flag is set while a
 * request is pending, and most user actions are ignored until a reply clears it. A pushed message
 * (tag -1) refreshes the message list and posts a system notification.
 */
package cn.talvadex.mjmb;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.snail.treeadapter.Node;
import com.snail.treeadapter.OnInnerItemClickListener;
import com.snail.treeadapter.TreeAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Marks the result of the login screen in onActivityResult; both places that launch
     * MJLoginActivity use it.
     */
    private static final int REQUEST_CODE = 112;
    /**
     * lv is the home menu tree, lb the dashboard tree and lm the message tree; null means not
     * built yet, which makes the tab handler send a request instead of showing the view.
     */
    private ListView lv,lb,lm;
    private RelativeLayout mre;
    /**
     * Backing lists for lv, lb and lm, created in onCreate and cleared and refilled by
     * postMessage.
     */
    private List<Item> list,listb,listm;
    private TextView mTextMessage;
    private MyAdapter adapter,adapterb,adapterm;
    private Data app;
    /**
     * Busy flag, true while a request is outstanding; starting true makes the screen ignore taps
     * until the first menu reply clears it.
     */
    private boolean onChecking = true;
    /**
     * Time of the last accepted tab selection, used below to release a busy flag that stays set
     * for more than a minute.
     */
    private long start = System.currentTimeMillis();
    /**
     * Set by initMessage; the messages tab reuses lm for up to 600000 ms (ten minutes) after this.
     */
    private long sMessageTime;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Only an idle screen switches tabs; each branch empties the container and then
            // re-adds a cached list or sends a request whose reply fills it.
            if (!onChecking) {
                start=System.currentTimeMillis();
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        mTextMessage.setText(R.string.title_home);
                        mre.removeAllViews();
                        // Home and dashboard send the same GetMenuList request; its tag 5 reply
                        // fills both list and listb.
                        if (lv==null) {
                            onChecking=true;
                            app.work.SendStr("GetMenuList(DbName:"+app.dbname+";UserName:"+app.username+";);",callBack,5);
                        } else {
                            mre.addView(lv);
                        }
                        return true;
                    case R.id.navigation_dashboard:
                        mTextMessage.setText(R.string.title_dashboard);
                        mre.removeAllViews();
                        if (lb==null) {
                            onChecking=true;
                            app.work.SendStr("GetMenuList(DbName:"+app.dbname+";UserName:"+app.username+";);",callBack,5);
                        } else {
                            mre.addView(lb);
                        }
                        return true;
                    case R.id.navigation_notifications:
                        mTextMessage.setText(R.string.title_notifications);
                        mre.removeAllViews();
                        // Example: messages loaded 11 minutes ago give 660000 > 600000, so they
                        // are fetched again rather than reused.
                        if (lm==null||System.currentTimeMillis()-sMessageTime>600000) {
                            onChecking=true;
                            app.work.SendStr("GetMessageList(DbName:"+app.dbname+";UserName:"+app.username+";);",callBack,15);
                        } else {
                            mre.addView(lm);
                        }
                        return true;
                    case R.id.navigation_exit:
                        bexit();
                        return true;
                }
            } else {
                // While busy, the tap is ignored, but once more than 60000 ms have passed since
                // start the flag is cleared so the next tap is handled; this tap still returns
                // false.
                if (System.currentTimeMillis()-start>60000) {
                    onChecking= false;
                }
            }
            // Returning false tells the navigation bar not to mark the item as selected.
            return false;
        }
    };
    private OnInnerItemClickListener<Item> InnerItemClickListenerm = new OnInnerItemClickListener<Item>() {
        @Override
        public void onClick(Item node, AdapterView<?> parent, View view, int position) {
            // A message row opens its record through app.openBill only when idle, when modid lacks
            // the character tested here and when it is longer than six characters; otherwise the
            // tap does nothing.
            if (!onChecking&&!node.modid.contains("无")&&node.modid.length()>6) {
                startActivity(app.openBill(MainActivity.this,node.mji,node.modid));
            }
        }
    };

    private OnInnerItemClickListener<Item> InnerItemClickListener = new OnInnerItemClickListener<Item>() {
        @Override
        public void onClick(Item node, AdapterView<?> parent, View view, int position) {
            // Setting busy before sending stops a second tap from sending a second CheckRight; the
            // tag 20 reply decides whether ChildActivity opens.
            if (!onChecking) {
                onChecking=true;
                app.work.SendStr("CheckRight(DbName:"+app.dbname+";UserName:"+app.username+";modId:"+node.modid+";modName:"+node.name+";modClass:"+node.modClass+";RightName:浏览;);",callBack,20);
            }
        }
    };

    /**
     * Single reply handler for every request this screen sends, also registered with
     * app.mjService. The tag checks are separate ifs rather than else-if, so a tag 5 reply can go
     * on into the tag 15 branch in the same call.
     */
    private MjService.CallBack callBack =new MjService.CallBack() {
        @Override
        public void postMessage(String message, int what) {
            // A null reply is handled as an empty one; branches that finish with onChecking=false
            // clear the busy flag set here again.
            if (message==null) {
                message="";
                onChecking=true;
            }
            if (what==5) {
                // The reply is expected to carry a <Main>...</Main> block; the text between the
                // tags is a ";"-separated list of records whose fields are split on ",,". The +6
                // skips the six characters of "<Main>". A reply without it empties the menu.
                String tmptext=message.contains("<Main>")?message.substring(message.indexOf("<Main>")+6,message.indexOf("</Main>")):"";
                list.clear();
                // A block with no ";" at all, even one complete record, adds nothing, so the list
                // stays empty.
                if (tmptext.contains(";")) {
                    String[] str=tmptext.split(";");
                    for (int i = 0; i < str.length; i++) {
                        String[] dstr=str[i].split(",,");
                        boolean isExpand=false;
                        // Fields: 0 id, 1 parent id, 2 level, 3 expand flag (expanded unless it
                        // contains '0'), 4 name, 5 modid, 6 modClass. Example:
                        // "12,,3,,1,,0,,Orders,,M12,,Bill" gives Item(12, 3, 1, false, "Orders",
                        // "M12", "Bill", ""). Fewer than seven fields raise
                        // ArrayIndexOutOfBoundsException, and a non-numeric id raises
                        // NumberFormatException.
                        if (!dstr[3].contains("0")){isExpand=true;}
                        list.add(new Item(Integer.valueOf(dstr[0]),Integer.valueOf(dstr[1]),Integer.valueOf(dstr[2]),isExpand,dstr[4],dstr[5],dstr[6],""));
                    }
                }
                // Uses > 0 rather than >= 0, so an <Item> block at the very start is not parsed;
                // without the block, listb keeps its earlier contents.
                if (message.indexOf("<Item>")>0) {
                    tmptext=message.substring(message.indexOf("<Item>")+6,message.indexOf("</Item>"));
                    listb.clear();
                    if (tmptext.contains(";")) {
                        String[] str=tmptext.split(";");
                        for (int i = 0; i < str.length; i++) {
                            String[] dstr=str[i].split(",,");
                            boolean isExpand=false;
                            if (!dstr[3].contains("0")){isExpand=true;}
                            listb.add(new Item(Integer.valueOf(dstr[0]),Integer.valueOf(dstr[1]),Integer.valueOf(dstr[2]),isExpand,dstr[4],dstr[5],dstr[6],""));
                        }
                    }
                }
                // Rebuilds the menu views and shows the home tree before clearing the busy flag.
                initData();
                onChecking=false;
                // A menu reply that also carries a <Message> block is parsed by the tag 15 branch
                // below in this same call.
                if (message.contains("<Message>")) {
                    what=15;
                }
            }
            if (what==15) {
                // When this marker is present, the reply text is shown as-is and listm and lm are
                // left untouched; any other reply without a <Message> block empties the list.
                if (!message.contains("无效数据;")) {
                    String tmptext=message.contains("<Message>")?message.substring(message.indexOf("<Message>")+9,message.indexOf("</Message>")):"";
                    listm.clear();
                    if (tmptext.contains(";")) {
                        String[] str=tmptext.split(";");
                        for (int i = 0; i < str.length; i++) {
                            String[] dstr=str[i].split(",,");
                            boolean isExpand=false;
                            if (!dstr[3].contains("0")){isExpand=true;}
                            // Message records carry an eighth field, stored as mji and later
                            // passed to app.openBill with modid.
                            listm.add(new Item(Integer.valueOf(dstr[0]),Integer.valueOf(dstr[1]),Integer.valueOf(dstr[2]),isExpand,dstr[4],dstr[5],dstr[6],dstr[7]));
                        }
                    }
                    initMessage();
                } else {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                }
                onChecking=false;
            }
            // Tag 116 is sent by the full-exit path and when login returns without success; its
            // reply ends the process.
            if (what==116) {
                app.onTerminate();
                finish();
                System.exit(0);
            }
            if (what==20) {
                // CheckRight reply: a Result containing '0' means denied and Msgs is shown;
                // otherwise modId, modName and modClass from the reply are passed to
                // ChildActivity.
                if (app.CmdConst("Result",message).contains("0")) {
                    Toast.makeText(MainActivity.this, app.CmdConst("Msgs",message), Toast.LENGTH_LONG).show();
                } else {
                    Intent intent=new Intent(MainActivity.this,ChildActivity.class);
                    intent.putExtra("modId",app.CmdConst("modId",message));
                    intent.putExtra("modName",app.CmdConst("modName",message));
                    intent.putExtra("modClass",app.CmdConst("modClass",message));
                    startActivity(intent);
                }
                onChecking=false;
            }
            // Error reply: the text is shown and the busy flag is cleared so the user can retry.
            if (what==-100) {
                onChecking=false;
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
            // This screen never sends with tag -1, so this branch handles pushed data. It
            // re-requests the message list (tag 15) and posts a notification built from
            // ";"-separated fields; tapping it opens the same record app.openBill opens from the
            // list.
            if (what==-1) {
                app.work.SendStr("GetMessageList(DbName:"+app.dbname+";UserName:"+app.username+";);",callBack,15);
                showNotify(app.CmdConst("UserCName",message,";")+" 请求 "+app.CmdConst("modulename",message,";")+" :"+app.CmdConst("ExecType",message,";"),
                        "单号："+app.CmdConst("FBillNo",message,";"),app.CmdConst("MJI",message,";"),app.CmdConst("Moduleid",message,";"));
            }
        }
    };

    /**
     * Exit dialog, shown only when idle, with full exit, logout and cancel.
     */
    private void bexit() {
        if (!onChecking) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("退出")
                    .setMessage("选择退出方式？")
                    .setNeutralButton("退出系统", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Full exit drops the cached menu views and adapters, detaches and
                            // stops the worker, then sends RecClosDNA with tag 116, whose reply
                            // runs the process-ending branch.
                            onChecking=true;
                            clearNotify();
                            mre.removeAllViews();
                            list.clear();
                            listb.clear();
                            lv=null;
                            lb=null;
                            adapter=null;
                            adapterb=null;
                            app.work.mainCallBack=null;
                            app.work.stopWork();
                            app.work.SendStr("RecClosDNA",callBack,116);
                        }
                    })
                    .setNegativeButton("退出登录", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout does the same teardown, also unregisters callBack, sends with
                            // tag 117 (no branch in postMessage handles it), then opens login;
                            // onActivityResult re-registers and reloads the menu.
                            onChecking=true;
                            clearNotify();
                            mre.removeAllViews();
                            list.clear();
                            listb.clear();
                            lv=null;
                            lb=null;
                            adapter=null;
                            adapterb=null;
                            app.mjService.unRegisterCallBack(callBack);
                            app.work.mainCallBack=null;
                            app.work.stopWork();
                            app.work.SendStr("RecClosDNA",callBack,117);
                            Intent intent = new Intent(MainActivity.this, MJLoginActivity.class);
                            startActivityForResult(intent, REQUEST_CODE);
                        }
                    })
                    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onChecking=false;
                            dialog.cancel();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The lists are created before anything that can call postMessage or initData, since both
        // use them.
        list=new ArrayList<>();
        listb=new ArrayList<>();
        listm=new ArrayList<>();
        mTextMessage = findViewById(R.id.message);
        mre= findViewById(R.id.re);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        BottomNavigationViewHelper.disableShiftMode(navigation);
        app = (Data) getApplication();
        // When not logged in, login is started first. Menu loading then happens in
        // onActivityResult or in onStart once app.loggedIn is true.
        if (!app.loggedIn) {
            Intent intent = new Intent(this, MJLoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
        // clearNotify and showNotify use the manager and builder set here, so this must run before
        // them.
        initNotify();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always opens the exit dialog path and is consumed, even when busy and no dialog
        // appears.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bexit();
            return  true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        app = (Data) getApplication();
        // Only before the home tree exists: the worker's previous main callback is unregistered
        // first, so replies go to this screen's handler alone before the menu request.
        if (app.loggedIn) {
            if (lv==null) {
                if (app.work!=null) {
                    app.mjService.unRegisterCallBack(app.work.mainCallBack);
                    app.work.mainCallBack=callBack;
                    app.mjService.registerCallBack(callBack);
                    app.work.SendStr("GetMenuList(DbName:"+app.dbname+";UserName:"+app.username+";);",callBack,5);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs for any result code of the login screen. Without a login, tag 116 ends the app; with no
     * home tree yet, the handler is attached and the menu requested.
     */
    @Override protected void onActivityResult(int requestCode,  int resultCode,  Intent data) {
        if(requestCode == REQUEST_CODE){
            if(!app.loggedIn) {
                app.work.SendStr("RecClosDNA",callBack,116);
            }
            if(lv==null) {
                app.work.mainCallBack=callBack;
                app.mjService.registerCallBack(callBack);
                onChecking=true;
                app.work.SendStr("GetMenuList(DbName:"+app.dbname+";UserName:"+app.username+";);",callBack,5);
            }
        }
    }

    /**
     * Reuses lm but builds a fresh adapter from listm each time, detaching the old one first; the
     * render time feeds the ten-minute reuse check.
     */
    public void initMessage() {
        if (lm==null) {
            lm = new ListView(getApplicationContext());
        }
        sMessageTime=System.currentTimeMillis();
        if (adapterm!=null) {
            lm.setAdapter(null);
        }
        adapterm = new MyAdapter(lm, listm);
        adapterm.setOnInnerItemClickListener(InnerItemClickListenerm);
        lm.setAdapter(adapterm);
        // The messages tab empties the screen before it asks for the list; the list is shown once
        // it arrives.
        if (mre.getChildCount() == 0) mre.addView(lm);
    }

    /**
     * Views and adapters are created only once and reused; lv replaces whatever the container
     * held, while lb is only prepared for the dashboard tab.
     */
    public void initData() {
        if (lv==null) {
            lv = new ListView(getApplicationContext());
        }
        if (adapter==null) {
            adapter = new MyAdapter(lv, list);
        }
        adapter.setOnInnerItemClickListener(InnerItemClickListener);
        lv.setAdapter(adapter);

        mre.removeAllViews();
        mre.addView(lv);

        if (lb==null) {
            lb = new ListView(getApplicationContext());
        }
        if (adapterb==null) {
            adapterb = new MyAdapter(lb, listb);
        }
        adapterb.setOnInnerItemClickListener(InnerItemClickListener);
        lb.setAdapter(adapterb);
    }

    /**
     * Tree adapter with two row layouts: rows with children show an expand/fold icon, leaf rows
     * show text only.
     */
    private class MyAdapter extends TreeAdapter<Item> {

        MyAdapter(ListView lv, List<Item> nodes) {
            super(lv, nodes);
        }

        @Override
        public int getViewTypeCount() {
            //因为有两种ViewType(有子节点，没子节点)，所以这里这样返回
            return super.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            //在这里判断是否有子节点，因为这个消息是在Node中，所以这里要获取到对应位置的Node
            Item item = getItem(position);
            if (item.hasChild()) {
                return 1;
            }
            return 0;
        }

        /**
         * Each holder inflates its layout once in createConvertView and caches the views that
         * setData then fills.
         */
        @Override
        protected Holder<Item> getHolder(int position) {
            //在这里根据ViewType的不同返回不同的策略
            if (getItemViewType(position) == 1) {//有子节点
                return new Holder<Item>() {
                    private TextView tv;
                    private ImageView iv;

                    @Override
                    protected void setData(Item node, int position) {
                        iv.setVisibility(node.hasChild() ? View.VISIBLE : View.INVISIBLE);
                        iv.setBackgroundResource(node.isExpand ? R.mipmap.expand : R.mipmap.fold);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                        // Icon indent is (level + 1) × 20 dp; e.g. level 2 at density 2.0 gives 3
                        // × 40 = 120 px.
                        params.leftMargin = (node.level + 1) * dip2px(20f);
                        iv.setLayoutParams(params);
                        tv.setText(node.name);
                    }

                    @Override
                    protected View createConvertView() {
                        View view = View.inflate(MainActivity.this, R.layout.item_tree_list_has_child, null);
                        iv = view.findViewById(R.id.ivIcon);
                        tv = view.findViewById(R.id.tvName);
                        return view;
                    }
                };
            } else {
                return new Holder<Item>() {
                    private TextView tv;

                    @Override
                    protected void setData(Item node, int position) {
                        tv.setText(node.name);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                        // Leaf text is indented two steps more than an icon at the same level,
                        // e.g. level 1 gives 4 × 20 dp.
                        params.leftMargin = (node.level + 3) * dip2px(20f);
                        tv.setLayoutParams(params);
                    }

                    @Override
                    protected View createConvertView() {
                        View view = View.inflate(MainActivity.this, R.layout.item_tree_list_no_child, null);
                        tv = view.findViewById(R.id.tvName);
                        return view;
                    }
                };
            }
        }
    }

    /**
     * Tree node holding id, parent id, level and expand state in Node, plus the display name and
     * module data; mji stays empty for menu items.
     */
    private class Item extends Node<Item>{

        String name,modid,modClass,mji;

        Item(int id, int pId, int level,boolean inExpand,String name,String modid,String modClass,String mji) {
            super(id, pId, level,inExpand);
            this.name=name;
            this.modid=modid;
            this.modClass=modClass;
            this.mji=mji;
        }
    }

    /**
     * Scales by screen density and rounds by adding 0.5 before truncating; e.g. 20 dp at density
     * 1.5 gives 30.5, which becomes 30 px.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * One fixed id, so each new notification replaces the previous one instead of stacking.
     */
    int notifyId=100;

    public void clearNotify() {
        // Cancels every notification this app has posted, not only notifyId.
        mNotificationManager.cancelAll();
    }

    public void showNotify(String msgtitle,String msgText,String mji,String modId) {
        // Reuses the builder configured in initNotify; request code 0 with FLAG_UPDATE_CURRENT
        // makes each new notification update the same pending intent's extras.
        mBuilder.setContentTitle(msgtitle)
                .setContentText(msgText)
                .setTicker("")
                .setContentIntent(PendingIntent.getActivity(this, 0, app.openBill(this,mji,modId), PendingIntent.FLAG_UPDATE_CURRENT));
        mNotificationManager.notify(notifyId, mBuilder.build());
    }

    private void initNotify() {
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        // Android 8.0 and later need a notification channel; the builder is bound to its id so
        // notifications show there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "talvadex_01";            // The id of the channel.
            CharSequence name ="星河办公";                  // The user-visible name of the channel.
            String Description="星河办公企业办公管理平台";    // The user-visible description of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(Description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId(CHANNEL_ID);
        }
        // Defaults for later showNotify calls; setAutoCancel removes a notification once the user
        // taps it.
        mBuilder.setContentTitle("通知")
                .setContentText("星河办公")
                .setTicker("通知2")
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_mj);
    }
}
