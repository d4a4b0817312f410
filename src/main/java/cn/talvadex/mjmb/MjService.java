/*
 * Android bound service that keeps one long-lived push connection open on a background thread and
 * runs each request and reply over its own short socket. The work thread sends a heartbeat,
 * reconnects and logs in again when the line drops, and forwards decoded lines that carry
 * ";MESSAGE:" to the main-thread handler. SendStr encodes a command, runs netSendStr on an
 * AsyncTask and posts the reply to the same handler. The handler passes each message only to the
 * registered CallBack whose hashCode is in arg1. The MjWork binder holds the shared connection
 * state, guarded by its lock, and that state is used by both the push thread and the request
 * tasks.
 */
package cn.talvadex.mjmb;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;

public class MjService extends Service{
    private static final String TAG = "MjService";
    /**
     * Handed out through MjWork.getMjService, so a bound client can reach this service without the
     * binder keeping it alive.
     */
    private WeakReference<MjService> mjService = new WeakReference<MjService>(MjService.this);
    // Made at once: the work thread reads it from its first loop, before any binding.
    private MjWork work = new MjWork();
    /**
     * Gates the connection work in each pass of the loop; the thread recomputes it from
     * mainCallBack after every sleep.
     */
    private boolean flag = false;
    /**
     * Volatile so that clearing it in onDestroy stops the loop on the work thread.
     */
    private volatile boolean threadFlag = true;
    /**
     * Push loop: heartbeat and read, reconnect if needed, forward any ";MESSAGE:" line, sleep 500
     * ms, then drop the socket if no main callback remains.
     */
    private Thread workThread = new Thread(){
        @Override
        public void run() {
            // Only assigned when a new connection is made, so the heartbeat always writes through
            // the writer of the current socket.
            PrintWriter bufw = null;
            String mstr = null;
            while (threadFlag){
                if (flag){
                if (work.client != null) {
                    if (work.client.isConnected()) {
                        try {
                            // Sends a one-character heartbeat, then reads the next line; a failed
                            // read or an IOException replaces the socket so the reconnect block
                            // below runs in the same pass.
                            bufw.println('~');
                            mstr = ReadStr();
                            // A null line means end of stream or a failed read, so the connection
                            // is treated as dead.
                            if (mstr == null) {
                                work.client.close();
                                work.client = new Socket();
                            } else {
                                // A line of at most one character carries no payload; clearing it
                                // lets the read below fetch the next line.
                                if (mstr.length() <= 1) {
                                    mstr = null;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                work.client.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            work.client = new Socket();
                        }
                    }
                }else{
                    // The client is nulled when no main callback is left; a fresh unconnected
                    // socket sends this pass into the reconnect block.
                    work.client = new Socket();
                }
                // Each new connection gets a 30 s read timeout and is sent loginstr before
                // anything else; the reader is rebuilt for the new input stream.
                if (!work.client.isConnected()){
                    work.Connect();
                    try {
                        work.client.setSoTimeout(30*1000);
                        bufw = new PrintWriter(work.client.getOutputStream(), true);
                        bufw.println(work.loginstr);
                        work.bufr = new BufferedReader(new InputStreamReader(work.client.getInputStream()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                    if (mstr == null) {
                        mstr = ReadStr();
                    }
                    if (mstr != null) {
                        // Only push lines are forwarded; any other line stays in mstr until the
                        // next heartbeat read overwrites it.
                        if (mstr.contains(";MESSAGE:")) {
                            Message message = handler.obtainMessage();
                            message.obj = mstr;
                            mstr = null;
                            // what = -1 marks a push message, and arg1 carries the hashCode of the
                            // main callback, so only that registered callback receives it.
                            message.what = -1;
                            if (work.mainCallBack != null) {
                                message.arg1 = work.mainCallBack.hashCode();
                            }
                            handler.sendMessage(message);
                        }
                    }
                }
                SystemClock.sleep(500);
                // Recomputed after every sleep, so startWork and stopWork only affect the current
                // pass; the push connection lives exactly as long as mainCallBack is set.
                flag = work.mainCallBack != null;
                // With no main callback the socket is closed and nulled, so the next active pass
                // starts from a fresh socket.
                if (!flag) {
                    if (work.client != null) {
                        if (work.client.isConnected()) {
                            try {
                                work.client.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            work.client = null;
                        }
                    }
                }
            }
            // Reached only after onDestroy clears threadFlag; a blocked read can delay this by up
            // to the 30 s timeout.
            if (work.client != null) {
                try {
                    work.client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Runs on the main looper, so every CallBack is called on the UI thread whether the message
     * came from the push thread or from onPostExecute.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            String message = (String) msg.obj;
            if (callBacks != null && callBacks.size() > 0)
            {
                for(CallBack callBack : callBacks){
                    // Routing is by hashCode only: a callback that is not registered gets nothing,
                    // and every registered callback with an equal hashCode gets the message.
                    if (msg.arg1 == callBack.hashCode()){
                        callBack.postMessage(message,msg.what);
                    }
                }
                }
            super.handleMessage(msg);

        }
    };
    private List<CallBack> callBacks = new LinkedList<>();

    /**
     * The thread starts as the service object is built; it idles through 500 ms sleeps until a
     * main callback is set.
     */
    public MjService(){
        threadFlag = true;
        workThread.start();
    }

    // Decodes a hex string XOR-ed with the key; returns "" on a non-hex digit
    public String MjDecode(String TmpStr, byte Key) {
        // Only uppercase hex digits are accepted; a lowercase digit makes the whole decode return
        // "".
        String hexDigits = "0123456789ABCDEF";
        String text = "";
        // Each pair of characters is one byte; with an odd length the last character is ignored.
        byte[] result = new byte[TmpStr.length() / 2];
        String hex;
        for (int i = 0; i < TmpStr.length() / 2; i++) {
            hex = TmpStr.substring(i * 2, i * 2 + 2);
            if (hexDigits.indexOf(hex.substring(0, 1)) != -1 && hexDigits.indexOf(hex.substring(1)) != -1)
            {
                // Example with key 57: "7E" is 126, and 126 ^ 57 = 71, giving the byte 'G'.
                result[i] = (byte) (Integer.valueOf(hex, 16) ^ Key);
            }
            else {
                return "";
            }
        }

        try {
            // The bytes are read as GB2312 text, then re-encoded as UTF-8 and rebuilt with the
            // platform default charset.
            String decoded = new String(result,"GB2312");
            text = new String(decoded.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Converts the text to GB2312 bytes, XORs each byte with Key and writes it as two lowercase
     * hex digits; if that charset is missing, the result is whatever was built before the
     * exception.
     */
    public String MjEncode(String TmpStr, byte Key)
    {
        StringBuffer result = new StringBuffer();

        try {
            byte[] gbBytes =TmpStr.getBytes("gb2312");
            for(int i = 0; i < gbBytes.length; i++)
            {
                // A negative byte gives eight hex digits, e.g. 0xC4 ^ 63 = 0xFB, which as a byte
                // is -5 and prints as "fffffffb"; the next lines keep "fb", and pad a single digit
                // such as "5" to "05".
                String hex = Integer.toHexString((byte)(gbBytes[i]^Key));
                if(hex.length()==1)hex ="0" + hex;
                result.append(hex.substring(hex.length()-2,hex.length()));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Returns the binder, making it again only if the field was cleared.
     */
    private MjWork getWork(){
        if (work == null){
            work = new MjWork();
        }
        return work;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Every client receives the same MjWork instance, so all bound components share one
        // connection state.
        return getWork();
    }



    @Override
    public void onDestroy() {
        // Only stops the loop; the thread closes the push socket itself on its way out.
        threadFlag = false;
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Returns null on end of stream, on a read error or on a read timeout, and never throws; any
     * non-null line is decoded with key 57.
     */
    private String ReadStr()
    {
        String line = null;
        try {
            // No reader yet while the first connection has failed.
            if (work.bufr != null) line = work.bufr.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (line != null) {
            line = MjDecode(line, (byte) 57);
        }
        return line;
    }

    /**
     * Receives the reply text and a code: -1 for a push message, -100 for a failed request,
     * otherwise the what given to SendStr.
     */
    public interface CallBack{
        void postMessage(String responseMsg,int what);
    }

    public void registerCallBack(CallBack callBack){
        // MainActivity registers again in onStart and onActivityResult on the way back from
        // login; a second entry would deliver every reply twice.
        if (callBacks != null && !callBacks.contains(callBack)){
            callBacks.add(callBack);
        }
    }

    /**
     * Returns true only if the callback was present and was removed.
     */
    public boolean unRegisterCallBack(CallBack callBack){
        if (callBacks != null &&callBacks.contains(callBack)){
            return callBacks.remove(callBack);
        }
        return false;
    }

    /**
     * Binder handed to clients; holds the host, port, both sockets and the shared session state
     * that the push thread and request tasks use.
     */
    public class MjWork extends Binder {
        /**
         * Sent as the first line on every new push connection.
         */
        public String loginstr;
        /**
         * While set, the push connection is kept open, and its hashCode tags each push message.
         */
        public CallBack mainCallBack;
        private SocketAddress remoteAddr;
        private BufferedReader bufr;
        /**
         * Monitor guarding hosts, ports, serverSizex and ConnDNAx across the push thread and the
         * AsyncTask threads.
         */
        private String lock ="";
        /**
         * Server buffer size as reported by the server; 0 means it has not been asked yet.
         */
        private int serverSizex = 0;
        /**
         * Session id used by the request path; -1 means no session is held.
         */
        private int ConnDNAx = -1;
        /**
         * client is the push connection owned by the work thread; commandR is the per-request
         * socket used by netSendStr.
         */
        private Socket client, commandR;
        private String hosts;
        private int ports;
        private boolean mConnected = false;

        public boolean Connected(){
            return mConnected;
        }

        public void sethosts(String host){
            synchronized (lock){
                // A new host may report a different buffer size, so the cached size is cleared and
                // asked again on the next request.
                serverSizex = 0;
                hosts = host;
            }
        }

        public void setport(int port){
            synchronized (lock){
            ports =port;
            }
        }

        /**
         * Replaces a null or closed socket before connecting, since a closed socket cannot connect
         * again; on failure a fresh unconnected socket is left so the next pass retries.
         */
        private void Connect() {
            try {
                if (client == null) {
                    client = new Socket();
                }
                if (client.isClosed()){
                    client = new Socket();
                }
                synchronized (lock){
                    remoteAddr = new InetSocketAddress(hosts, ports);
                    if (!mConnected)client.connect(remoteAddr, 30 * 1000);
                }
            } catch (IOException e) {
                e.printStackTrace();
                client = new Socket();
            }
        }

        /**
         * Overridden after the next sleep by the work thread, which sets flag from mainCallBack.
         */
        public void startWork(){
            flag = true;
        }

        public void stopWork(){
            flag = false;
        }

        /**
         * Runs the command in the background and posts the reply to callBack through the handler;
         * callBack must be registered or the reply is dropped.
         */
        public void SendStr(final String msgstr, final CallBack callBack,final int what){
            String instr = msgstr;
            String Ischild = "";
            // These commands go out as plain text and always use the session path.
            if (msgstr.contains("RecClosDNA") || msgstr.contains("RecServer") || msgstr.contains("CONNMJ") ||
                    msgstr.startsWith("LOGINMD5") )
            {
                Ischild = "Child(DbName:";
            }
            else
            {
                if (msgstr.contains("Child(DbName:"))
                {
                    Ischild = "Child(DbName:";
                }
                // Any other command is encoded with key 63 and prefixed; it uses the session path
                // only if the text names a child database.
                instr =  "MJAPPERP:" + MjEncode(msgstr, (byte) 63);
            }

            AsyncTask<String,Integer,String> mTask = new AsyncTask<String,Integer,String>(){
                @Override
                protected String doInBackground(String... instr) {
                    return netSendStr(instr[0],instr[1]);
                }

                @Override
                protected void onPostExecute(String responseStr) {
                    // what = -250 means the caller wants no reply posted.
                    if (what != -250 ) {
                        Message message = handler.obtainMessage();
                        message.obj = responseStr;
                        // The failure text becomes what = -100, except for codes 115 and 116,
                        // which receive it under their own code.
                        if (responseStr.contains("网络连接失败！") &&
                                what != 115 && what != 116) {
                            message.what = -100;
                        }else{
                            message.what = what;
                        }
                        message.arg1 = callBack.hashCode();
                        handler.sendMessage(message);
                        super.onPostExecute(responseStr);
                    }
                }
            };
            mTask.execute(instr,Ischild);
        }

        /**
         * May return null once the service has been collected, because only a weak reference is
         * held.
         */
        public MjService getMjService(){
            return mjService.get();
        }

    /**
     * Leaves commandR connected to the current host and port on a new socket, and learns the
     * server buffer size the first time it is needed.
     */
    private void CommandRConnect() {
        if (commandR == null) {
            commandR = new Socket();
        }
        if (commandR.isConnected()) {
            try {
                commandR.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            commandR = new Socket();
        }
            SocketAddress remoteAddr = new InetSocketAddress(hosts, ports);
            int serverSize;
            synchronized (lock)
            {
                serverSize = serverSizex;
                try {
                    // When the size is known, the socket buffers are sized before the connect
                    // call.
                    if (serverSize != 0) {
                        commandR.setSendBufferSize(serverSize);
                        commandR.setReceiveBufferSize(serverSize);
                    }
                    commandR.connect(remoteAddr, 30 * 1000);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                commandR.setSoTimeout(30 * 1000);
                // With no size known, the server is asked over this same socket, and the parsed
                // reply is cached under the lock; a reply that is not a number leaves the size at
                // 0.
                if (serverSize == 0) {
                    PrintWriter abufw = new PrintWriter(commandR.getOutputStream(), true);
                    BufferedReader abufr = new BufferedReader(new InputStreamReader(commandR.getInputStream()));
                    abufw.println("SERVERSETING;WSARecvBufferSize");
                    serverSize = Integer.valueOf(abufr.readLine());
                    synchronized (lock) {
                        serverSizex = serverSize;
                    }
                }
            } catch (IOException | NumberFormatException e1) {
                e1.printStackTrace();
            }
    }

        /**
         * Sends one command and returns the reply, decoded where it looks encoded; it makes up to
         * three attempts, each on a new commandR connection, and returns the failure text if none
         * gives a line.
         */
        private String netSendStr(final String msgstr, String ischild)
        {
            String line1 = null, line2 ;
            int cc = 0;
            // A command containing "RecServer" skips every attempt, so it returns the failure
            // text.
            while (line1 == null && cc < 3 && !msgstr.contains("RecServer")) {
                cc ++;
                try {
                    if (commandR == null){
                        commandR = new Socket();
                        commandR.setSoTimeout(15*1000);}

                    CommandRConnect();
                    int serverSize, ConnDNA;
                    // Takes a snapshot of the shared size and session id, so the rest of the
                    // attempt works on local copies.
                    synchronized (lock)
                    {
                        serverSize = serverSizex;
                        ConnDNA = ConnDNAx;
                    }
                if (commandR.isConnected()) {
                    PrintWriter abufw = new PrintWriter(commandR.getOutputStream(), true);
                    BufferedReader abufr = new BufferedReader(new InputStreamReader(commandR.getInputStream()));
                // Large messages, child-database commands and close requests must run inside a
                // session.
                if (msgstr.length() > (serverSize -20) ||
                        ischild.contains("Child(DbName:") || msgstr.contains("RecClosDNA")) {
                    // A close request with no session held has nothing to close, so it ends at
                    // once with "Exit".
                    if ((msgstr.contains("RecClosDNA") || msgstr.contains("RecServer")) && ConnDNA == -1){
                        commandR.close();
                        commandR = null;
                        return "Exit";
                    }
                    abufw.println("DataConext");
                    // With no session, a new id is asked for and parsed from the reply after its
                    // first eight characters; line1 is cleared again so the command itself is
                    // still sent.
                    if (ConnDNA == -1) {
                        abufw.println("GetConnDNA");
                        line1 = abufr.readLine();
                        if (line1 != null) {
                            ConnDNA = Integer.valueOf(line1.substring(8));
                            synchronized (lock){
                            ConnDNAx = ConnDNA;
                            line1 = null;
                            }
                        }
                    } else {
                        // With an id held, the session is resumed; a missing reply or an error
                        // reply becomes the failure text.
                        abufw.println("RecConnDNA:" + String.valueOf(ConnDNA));
                        line1 = abufr.readLine();
                        if (line1==null || line1.contains("Result:Error;;"))
                        {
                            line1 = "网络连接失败！";
                        }
                        if (!line1.contains("OK")) {
                            // A "Re:" reply carries a replacement id, which is stored; a close
                            // request then closes that session and returns "Exit".
                            if (line1.contains("Re:")) {
                                ConnDNA = Integer.valueOf(line1.substring(3));
                                synchronized (lock){
                                ConnDNAx = ConnDNA;
                                }
                                if (msgstr.contains("RecClosDNA") || msgstr.contains("RecServer")) {
                                    abufw.println("RecClosDNA");
                                    ConnDNA = -1;
                                    synchronized (lock){
                                    ConnDNAx = ConnDNA;
                                    }
                                    commandR.close();
                                    commandR = null;
                                    return "Exit";
                                }
                            } else {
                                // Any reply other than OK or "Re:" drops the session and is
                                // returned as is, skipping the decoding at the end.
                                synchronized (lock){
                                ConnDNAx = -1;
                                }
                                commandR.close();
                                commandR = null;
                                return line1;
                            }
                            } else {
                                // A confirmed session that was only being closed is released here.
                                if (msgstr.contains("RecClosDNA") || msgstr.contains("RecServer")) {
                                    abufw.println("RecClosDNA");
                                    ConnDNA = -1;
                                    synchronized (lock){
                                    ConnDNAx = ConnDNA;
                                    }
                                    commandR.close();
                                    commandR = null;
                                    return "Exit";
                                }
                            }
                        }
                }
                    // Messages over serverSize - 20 are announced with their length and streamed
                    // in chunks once the server answers GO; e.g. with a size of 8192, a 20000-byte
                    // message goes as 8172, 8172 and 3656 bytes.
                    if (msgstr.length() > (serverSize -20)) {
                        abufw.println("MJBUFF:" + String.valueOf(msgstr.length()));
                        line1 = abufr.readLine();
                        if (line1 != null && line1.contains("GO"))
                        {
                            ByteArrayInputStream fr = new ByteArrayInputStream(msgstr.getBytes());
                            byte[] buf = new byte[serverSize -20];
                            int len;
                            while ((len = fr.read(buf)) != -1) { //读取到的字节数并赋值len
                                commandR.getOutputStream().write(buf,0,len);
                                // The server answers each chunk with one line, which is read and
                                // discarded.
                                line1 = abufr.readLine();
                            }
                            abufw.println("MJBUFFOVER;");
                            line1 = abufr.readLine();
                            // After an ordinary large send, the reply is read with up to five
                            // readLine calls, and then the session is released so the next large
                            // send asks for a new id.
                            if (!msgstr.contains("RecClosDNA"))
                            {
                                line1 = null;
                                for (int c2 = 0; line1 == null && c2 < 5; c2++)
                                {
                                    line1 = abufr.readLine();
                                }
                                if (ConnDNA != -1)
                                {
                                    line2 = "RecClosDNA:" + String.valueOf(ConnDNA);
                                    ConnDNA = -1;
                                    synchronized (lock){
                                    ConnDNAx = ConnDNA;
                                    }
                                    abufw.println(line2);
                                }
                            }
                        } else {
                            // Without GO, line1 stays null and the next attempt, if any, starts
                            // over.
                            line1 = null;
                        }
                    } else {
                        // A short message goes as one line, and its reply is read with up to five
                        // readLine calls.
                        abufw.println(msgstr);
                        line1 = null;
                        for (int c2 = 0; line1 == null && c2 < 5; c2++) {
                            line1 = abufr.readLine();
                        }
                    }
                }
                // commandR is closed after every attempt, so each attempt and each request opens
                // its own connection.
                commandR.close();
                commandR = null;
                } catch (IOException e) {
                    // An I/O error ends this attempt only; the loop retries while attempts remain.
                    try {
                        commandR.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    commandR = null;
                    e.printStackTrace();
                }
            }
            if (line1 == null) line1 = "网络连接失败！";
            // Only a reply without the fixed status or error markers, and of even length, is
            // treated as hex and decoded with key 57.
            if (!line1.contains("连接成功！") && !line1.contains("网络连接失败！") &&
                    !line1.contains("Result:Error;;") && line1.length() % 2 == 0) line1 = MjDecode(line1, (byte) 57);
            // A reply carrying this marker text is reported to the caller as a network failure.
            if (line1.contains("命令无效！")) {
                line1 = "网络连接失败！";
            }
            return line1;
        }

    }
}
