/*
 * Queues key/value parameters posted by the app and sends each batch as one HTTP GET through an
 * IntervalExecutor, retrying failed requests later. Each handler call rebuilds the base URLs from
 * the send mode and joins the batch into a trigger URL. It adds app status (orientation, date,
 * time, resend flag) either as URL parameters or as headers, and attaches header parameters
 * collected by addParamInfoHeader. failToExecute stores a failed fresh batch in the executor's
 * resend queue as its final URL, keyed by a date-time string, and copies its headers under the
 * same key. Runs with no new messages retry the oldest stored URL and, on success, drop it and its
 * headers.
 */
package com.dorsarix.myrt.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Time;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyrtDataSender {
    private static final String TAG = "AqActionTracker";
    private static final String REQUEST_URL_BASE = "http://t7.tracking.example/cgi-bin/asp/tagx/h/";
    /**
     * Owns the worker thread; every request is built and sent inside its Task on that thread.
     */
    private IntervalExecutor<KeyValue> mExecutor;
    /**
     * Rebuilt on every handler call in MYRTMODE; the other mode doesn't use it.
     */
    private String mRequestUrl;
    private String mTriggerUrlBase;
    // AppLog parameters
    private String mAqId;
    private String mUid;
    /**
     * When true, each key and value is URL-encoded before joining, so an & or = inside a value
     * doesn't split the pair.
     */
    private boolean encodingFlag = false; // encodingFlag == true will encode parameters
    /**
     * failToExecute stores a failed batch only while the resend queue holds fewer entries than
     * this.
     */
    private int maxCount = 100; // max count of the resend queue
    private String userAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; ja-jp; " + Build.MODEL + " Build/CDB72) AppleWebKit/528.5+ (KHTML, like Gecko) Version/4.0"; // useragent
    private boolean isIntoHeaderFlag = false; // send the app status in headers instead of URL parameters
    private boolean isAddAppStatus = true; // whether the app status is sent at all
    /**
     * Filled by addParamInfoHeader and sent with the next fresh batch; cleared when that batch
     * succeeds or once failToExecute has handled it.
     */
    private ConcurrentLinkedQueue<KeyValue> httpHeaderParam = new ConcurrentLinkedQueue<KeyValue>();  // header params of the HttpRequest, kept for resending on failure
    /**
     * Each entry pairs a snapshot of httpHeaderParam with the date-time key of the resend URL it
     * belongs to.
     */
    private ConcurrentLinkedQueue<KeyObject> httpHeaderParamSend = new ConcurrentLinkedQueue<KeyObject>();
    public static final int MYRTMODE = 0; // for Myrt server
    public static final int POCKETCAPTUREMODE = 1; // for PocketCapture
    /**
     * Alias of POCKETCAPTUREMODE; any value other than MYRTMODE takes the same path.
     */
    public static final int PACKETCAPTUREMODE = POCKETCAPTUREMODE;
    private int sendMode = MYRTMODE;
    private String mAppName;
    private String mDomainName;
    private Context mContext;

    public int getSendMode() {
        return sendMode;
    }
    /**
     * Read on each handler call and in failToExecute, so a change applies to the next batch;
     * stored resend URLs keep the form they were built with.
     */
    public void setSendMode(int sendMode) {
        this.sendMode = sendMode;
    }

    public MyrtDataSender(Context context, String aqid, String domainName, String appName) {
        mAqId = aqid;
        // get uid (device id)
        mUid = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        mAppName = appName;
        mDomainName = domainName;
        mContext = context;

        mExecutor = new IntervalExecutor<KeyValue>(new IntervalExecutor.Task<KeyValue>(){
            @Override
            public boolean handleMessages(List<KeyValue> messages, ConcurrentLinkedQueue<KeyValue> queueSend ) {
                // build the base URLs depending on the send mode
                if(sendMode == MYRTMODE) {
                    try {
                        // Aq id and uid are encoded as path parts; the whole trigger URL is
                        // appended after "/2=" in encoded form.
                        mRequestUrl = REQUEST_URL_BASE +
                        URLEncoder.encode(mAqId, "UTF-8") + "/1=" + URLEncoder.encode(mUid, "UTF-8") + "/2=";
                        mTriggerUrlBase = "http://" + mDomainName + "/" + mAppName + "/?";
                    }catch(UnsupportedEncodingException  e) {
                    }
                }
                else {
                    // In this mode uid and app name go into the query unencoded.
                    mTriggerUrlBase = "http://" + mDomainName + "?uid=" + mUid + "&app=" + mAppName + "&";                    
                }
                // Computed only when a fresh batch or header-mode status needs them; otherwise
                // they stay empty.
                String strDate = "", strTime = "";
                if(!messages.isEmpty() || (getIsIntoHeaderFlag() && getAddAppStatusFlag())){
                    // get current time
                    Time t = new Time();
                    t.setToNow();
                    int year = t.year;
                    // Time.month is zero-based, so one is added; the formats below give eight
                    // digits for year, month and day, and HH:MM:SS for the time.
                    int month = t.month + 1;
                    int date = t.monthDay;
                    int hour = t.hour;
                    int minute = t.minute;
                    int second = t.second;

                    strDate = String.format("%04d%02d%02d" , year, month, date);
                    strTime = String.format("%02d:%02d:%02d" , hour, minute, second);
                }
                String url = "";
                if(!messages.isEmpty()) {
                    // create URL
                    StringBuffer triggerUrl = new StringBuffer(mTriggerUrlBase);

                    Iterator<KeyValue> iter = messages.iterator();
                    // Pairs are joined in posting order as key=value separated by &.
                    while(iter.hasNext()){
                        KeyValue kv = iter.next();
                        // encode key and value so that special characters do not break the URL
                        if(isEncodingFlag()){
                            try {
                                triggerUrl.append(URLEncoder.encode(kv.key, "UTF-8")).append("=").append(URLEncoder.encode(kv.value, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {

                            }                            
                        }
                        else {
                            // Without encoding the pairs are copied as given, and the mode's
                            // encoding step below deals with characters a URL can't hold.
                            triggerUrl.append(kv.key).append("=").append(kv.value);
                        }

                        if(iter.hasNext()){
                            triggerUrl.append("&");
                        }
                    }
                    // append the application status as URL parameters
                    if(!getIsIntoHeaderFlag() && getAddAppStatusFlag())
                    {
                        // The batch is nonempty in this branch, so an & always separates the
                        // status parameters from the last pair.
                        if(messages.size() != 0) {
                            triggerUrl.append("&");
                        }
                        String strAngle = "";

                        ContextWrapper cw = new ContextWrapper(mContext);
                        Configuration config = cw.getResources().getConfiguration();
                        // Any other orientation value leaves the angle empty, giving "angle=".
                        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            strAngle = "h";
                        } else if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            strAngle = "v";
                        }                                                
                        triggerUrl.append("angle=").append(strAngle);
                        triggerUrl.append("&time=").append(strTime).append("&date=").append(strDate);
                        // failToExecute rewrites this marker to on before storing the URL for a
                        // resend.
                        triggerUrl.append("&resendStatus=off");
                    }
                    if(sendMode == MYRTMODE) {
                        try {
                            // The whole trigger URL becomes one encoded component, so "a=b&c=d" is
                            // appended as "a%3Db%26c%3Dd".
                            url = mRequestUrl + URLEncoder.encode(triggerUrl.toString(), "UTF-8");
                        }catch(UnsupportedEncodingException  e) {
                        }
                    }
                    else {
                        // quote what a URL can't hold (a space, a lone %, a #) and keep the rest as it is
                        url = Uri.encode(triggerUrl.toString().replaceAll("%(?![0-9A-Fa-f]{2})", "%25"), ";/?:@&=+$,[]%");
                    }
                }
                else {
                    // Get resend url when handleMessages have no message to send.
                    if(queueSend.size() > 0) {
                        synchronized(queueSend) {
                            // The stored URL is already final and marked resendStatus=on, so it is
                            // sent without rebuilding; the executor removes the entry only after
                            // success.
                            url = queueSend.peek().value;                            
                        }
                    }
                }
                
                // dispatch request
                HttpClient client = new DefaultHttpClient();
                // configure URL and parameter
                HttpGet request = new HttpGet(url);
                // set header params
                request.setHeader("User-Agent", userAgent);
                // Remembers which header snapshot a resend used, so only that one is removed on
                // success.
                KeyObject kvRemove = null;
                if(!messages.isEmpty())
                {                        
                    // Current header parameters go only with fresh batches; a resend uses the
                    // snapshot saved with it.
                    synchronized (httpHeaderParam) {
                    	if(httpHeaderParam.size() > 0) {
                            Iterator<KeyValue> iterSend = httpHeaderParam.iterator();
                            while(iterSend.hasNext()) {
                                KeyValue kvSend = iterSend.next();
                                request.setHeader(kvSend.key, kvSend.value);
                            }
                    	}
                    }
                }
                else {
                    if(queueSend.size() > 0) {
                        synchronized (httpHeaderParamSend) {
                            if(httpHeaderParamSend.size() > 0) {
                                Iterator<KeyObject> iterSend = httpHeaderParamSend.iterator();
                                while(iterSend.hasNext()) {
                                    KeyObject kvSend = iterSend.next();
                                    // Snapshots are matched by the resend entry's date-time key;
                                    // two failures in the same second share a key, and the first
                                    // matching snapshot is taken.
                                    if(kvSend.key.equals(queueSend.peek().key)) {
                                        Iterator<KeyValue> iter = kvSend.value.iterator();
                                        while(iter.hasNext()){
                                            KeyValue kv = iter.next();
                                            request.setHeader(kv.key, kv.value);
                                        }
                                        kvRemove = kvSend;
                                        break;
                                    }                                    
                                }
                            }
                        }
                    }                    
                }
                // send the application status in headers
                if(getIsIntoHeaderFlag() && getAddAppStatusFlag()) 
                {
                    String strAngle = "";
                    ContextWrapper cw = new ContextWrapper(mContext);
                    Configuration config = cw.getResources().getConfiguration();
                    if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        strAngle = "h";
                    } else if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        strAngle = "v";
                    }                    
                    request.setHeader("ANGLE", strAngle);
                    request.setHeader("TIME", strTime);
                    request.setHeader("DATE", strDate);
                    if(!messages.isEmpty()) {
                        request.setHeader("RESENDSTATUS", "off");                        
                    }
                    else {
                        // messages is empty
                        if(queueSend.size() > 0) {
                            request.setHeader("RESENDSTATUS", "on");
                        }
                    }
                }
                HttpResponse response = null;                    
                // send request to server and store HTTP response
                try {
                    // A network or protocol failure is handled like a non-200 reply and ends the
                    // call before the response is read.
                    response = client.execute(request);
                } catch(ClientProtocolException ce) {
                    failToExecute(messages, queueSend, url, strDate, strTime);
                    return false;
                } catch(IOException ie) {
                    failToExecute(messages, queueSend, url, strDate, strTime);
                    return false;
                }
                int status = response.getStatusLine().getStatusCode();
                client.getConnectionManager().shutdown();
                // On success a fresh batch clears the current headers and a resend drops its
                // snapshot; the executor then polls the resend head because this call returns true
                // with an empty batch.
                if(status == HttpStatus.SC_OK)
                {
                    if(!messages.isEmpty()) {
                        synchronized (httpHeaderParam) {
                    	    if(httpHeaderParam.size() > 0) {
                                httpHeaderParam.clear();
                    	    }
                        }
                    }
                    else {
                        synchronized (httpHeaderParamSend) {
                            if(httpHeaderParamSend.size() > 0) {
                                // With no matching snapshot kvRemove is null and nothing is
                                // removed.
                                httpHeaderParamSend.remove(kvRemove);
                            }
                        }
                    }
                }
                else {
                    // Any status other than 200, including other 2xx codes, counts as a failure.
                    failToExecute(messages, queueSend, url, strDate, strTime);
                }
                if(status == HttpStatus.SC_OK) {
                    return true;
                }
                else {
                    return false;
                }
            }
        });
    }

    static class KeyValue {
        public KeyValue(String key,String value){
            this.key=key;
            this.value=value;
        }
        public String key;
        public String value;
    }

    static class KeyIntValue{
        public KeyIntValue(String key,int value){
            this.key=key;
            this.value=value;
        }
        public String key;
        public int value;
    }
    static class KeyObject{
        public KeyObject(String key, ConcurrentLinkedQueue<KeyValue> value) {
            this.key = key;
            this.value = value;
        }
        public String key;
        public ConcurrentLinkedQueue<KeyValue> value;
    }
    /**
     * Only fresh batches are stored; a failed resend needs nothing here, because the executor
     * keeps the head entry when the handler returns false and retries it on a later run.
     */
    public void failToExecute(List<KeyValue> messages, ConcurrentLinkedQueue<KeyValue> queueSend, String url, String strDate, String strTime) {
        // queue the failed request for resending
        if(!messages.isEmpty()) {
            // Example: with maxCount 100 and 100 stored URLs, the batch is dropped and only its
            // headers are cleared.
            if(queueSend.size() < getMaxCount()) {
                // mark the request as a resend
                if(sendMode == MYRTMODE) {
                    try {
                        // In MYRTMODE the marker sits inside the encoded component, so its encoded
                        // form is replaced, turning "resendStatus%3Doff" into "resendStatus%3Don".
                        url = url.replace(URLEncoder.encode("resendStatus=off", "UTF-8"), URLEncoder.encode("resendStatus=on", "UTF-8"));
                    }catch(UnsupportedEncodingException  e) {
                    }
                }
                else {
                    url = url.replace("resendStatus=off", "resendStatus=on");
                }
                synchronized(queueSend) {
                    // The key is "date time" in the formats above, the same key given to the
                    // header snapshot below, which is how a resend finds its headers.
                    queueSend.offer(new KeyValue(strDate + " " + strTime, url));
                }
                // keep the header params for the resend
                if(httpHeaderParam.size() > 0) {
                    synchronized(httpHeaderParamSend) {
                        // A copy is stored and the live queue cleared, so parameters added
                        // afterwards go with the next fresh batch.
                        httpHeaderParamSend.offer(new KeyObject(strDate + " " + strTime, new ConcurrentLinkedQueue<KeyValue>(httpHeaderParam)));
                    }
                    synchronized(httpHeaderParam) {
                        httpHeaderParam.clear();
                    }
                }
            }
            else {
                // if resend data is over the max setting, the header parameters need to be cleared.
                synchronized(httpHeaderParam) {
                    if(httpHeaderParam.size() > 0) {
                        httpHeaderParam.clear();
                    }
                }
            }
        }
    }
    /**
     * Insert a parameter into the URL to notify.
     * @param key
     * @param value
     */
    public void post(String key, String value){
        // Added to the next batch; if the interval has passed since the last send, the batch runs
        // at once.
        mExecutor.post(new KeyValue(key, value));
    }

    /**
     * Dispatch all contents of messages at once
     * @param timeout     Time in milliseconds.
     */
    public void dispatch(long timeout){
        // The executor's result is not returned; the call only blocks for up to timeout
        // milliseconds.
        mExecutor.dispatch(timeout);
    }

    /**
     * Start dispatching messages.
     */
    public void start(){
        mExecutor.start();
    }

    /**
     * Stop dispatching messages.
     */
    public void stop(){
        // Posted parameters stay queued and are sent after start.
        mExecutor.stop();
    }

    /**
     * Destroy the resources.
     */
    public void destroy(){
        // After this, posting or starting fails, as the executor no longer accepts tasks.
        mExecutor.destroy();
    }

    /**
     * Configure the interval between messages dispatches.
     * Messages will be handled every 15 minutes when you specify "15 * 60 * 1000" ms.
     * 
     * @param interval  The interval time in milliseconds
     */
    public void setInterval(long interval){
        mExecutor.setInterval(interval);
    }
    /**
     * The header goes with the next fresh batch and stays pending until that batch succeeds or is
     * stored for resend.
     */
    public void addParamInfoHeader(String key, String value){
        synchronized(this) {
            httpHeaderParam.offer(new KeyValue(key, value));
        }
    }
    /**
     * Returns the live queue, so changes made by the caller affect the next request.
     */
    public ConcurrentLinkedQueue<KeyValue> getHeaderParam() {
        return httpHeaderParam;
    }
    /**
     * Returns the live queue of stored snapshots that resends read and remove from.
     */
    public ConcurrentLinkedQueue<KeyObject> getHeaderParamSend() {
        return httpHeaderParamSend;
    }
    // control whether the app status goes into headers or URL parameters
    public void enableAppStatus(boolean isIntoHeader){
        isIntoHeaderFlag = isIntoHeader;
    }
    public void disableAppStatus(){
        isAddAppStatus = false;
    }
    public boolean getIsIntoHeaderFlag() {
        return isIntoHeaderFlag;
    }
    public boolean getAddAppStatusFlag() {
        return isAddAppStatus;
    }
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        // Applied to every request built afterwards, resends included.
        this.userAgent = userAgent;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        // Compared with the resend queue size at failure time; 0 means no failed batch is stored.
        this.maxCount = maxCount;
    }

    public boolean isEncodingFlag() {
        return encodingFlag;
    }

    public void setEncodingFlag(boolean encodingFlag) {
        // Affects only how pairs are joined into the trigger URL of later batches; stored resend
        // URLs stay as they are.
        this.encodingFlag = encodingFlag;
    }
}
