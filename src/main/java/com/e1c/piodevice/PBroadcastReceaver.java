/*
 * Listens for one configurable Android broadcast and forwards each matching intent to native code.
 * open parses ";"-separated key=value pairs (action_name, action_category_name, fields), fills the
 * field map, and registers a PBroadcastReceaverWraper on the activity for that action and
 * category. The wrapper turns each intent into XML and calls sendData, which hands the text to
 * native code identified by m_CallObject. close unregisters the receiver, and the error code and
 * text left by open stay readable through getLastErrorCode and getLastError.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.content.IntentFilter;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;

import java.util.HashMap;

public class PBroadcastReceaver {

    public static final int ERR_OK = 0;
    public static final int ERR_NOT_INITIALIZED = 1; // PBroadcastReceaver::ERR_NOT_INITIALIZED
    public static final int ERR_ALREADY_OPENED = 2; // PBroadcastReceaver::ERR_ALREADY_OPENED
    public static final int ERR_BAD_PARAMETER = 3; // PBroadcastReceaver::ERR_BAD_PARAMETER
    public static final int ERR_BAD_FORMAT = 4; // PBroadcastReceaver::ERR_BAD_FORMAT
    public static final int ERR_UNKNOWN = 256; // PBroadcastReceaver::ERR_UNKNOWN


    private Activity m_Activity = null;
    /**
     * A zero value makes isValid false, so open refuses to run.
     */
    private long m_CallObject = 0;

    private boolean isOpenedResult = false;
    private String m_ActionName = "";
    private String m_ActionCategoryName = "";
    private HashMap<String,PBroadcastReceaverDataField> m_fields = new HashMap<>();
    private PBroadcastReceaverWraper m_Receaver = null;
    /**
     * Starts at 0, the same value as ERR_OK, and is never reset when a later call succeeds.
     */
    private long m_LastErrorCode = 0;
    private String m_LastError = "";

    PBroadcastReceaver(Activity activity, long CallObject) {
        PLogger.write("PBroadcastReceaver <init> start");
        m_Activity = activity;
        m_CallObject = CallObject;
        PLogger.write("PBroadcastReceaver <init> end");
    }


    public boolean isValid(){
        return m_Activity != null && m_CallObject != 0;
    }

    public boolean isOpened(){
        return isValid() && isOpenedResult;
    }

    /**
     * Example: "action_name=my.app.SCAN;action_category_name=my.app.CAT;fields=code(9),len(5)"
     * gives the action my.app.SCAN, the category my.app.CAT, and two fields: code of type 9 and
     * len of type 5.
     */
    public boolean open(String params){
        PLogger.write("PBroadcastReceaver::open: start " + params);

        if(!isValid()) {
            PLogger.write("PBroadcastReceaver::open: PBroadcastReceaver !isValid()");
            setLastError(ERR_NOT_INITIALIZED,"Object is not initialized");
            return false;
        }
        if(isOpened()) {
            PLogger.write("PBroadcastReceaver::open: PBroadcastReceaver isOpened()");
            setLastError(ERR_ALREADY_OPENED,"already opened");
            return false;
        }

        // Cleared before parsing so that values from an earlier failed open do not carry over.
        m_ActionName = "";
        m_ActionCategoryName = "";
        m_fields.clear();
        // An empty params string splits into one empty part, which fails the two-part check with
        // ERR_BAD_FORMAT; a value containing "=" fails the same way. Unknown keys are ignored.
        String[] dataPars = params.split(";");
        for(int i = 0; i < dataPars.length; i++) {
            PLogger.write("PBroadcastReceaver::open:::setParams: " + dataPars[i]);
            String[] param = dataPars[i].split("=");
            if(param.length != 2) {
                PLogger.write("PBroadcastReceaver::open:::setParams: " + "format error");
                setLastError(ERR_BAD_FORMAT,"Bad parameters format");
                return false;
            }
            PLogger.write("PBroadcastReceaver::open:::setParams: " + param[0]);
            PLogger.write("PBroadcastReceaver::open:::setParams: " + param[1]);
            if(param[0].equalsIgnoreCase("action_name")){
                m_ActionName = param[1];
            } else if(param[0].equalsIgnoreCase("action_category_name")){
                m_ActionCategoryName = param[1];
            } else if (param[0].equalsIgnoreCase("fields")) {
                // field1(type),field2(type),..,fieldN(type) /() must ogligatory
                String[] fields = param[1].split(",");
                for (int i1 = 0; i1 < fields.length; i1++) {
                    try {
                        // "code(9)" splits into "code" and "9)", and removing ")" leaves 9. An
                        // entry without "(" or with a non-numeric type is skipped silently, and a
                        // repeated name overwrites the earlier one.
                        String[] fieldInfo = fields[i1].split("\\(");
                        if (fieldInfo.length != 2)
                            throw new Exception("bad format");
                        String name = fieldInfo[0];
                        int type = Integer.parseInt(fieldInfo[1].replaceAll("\\)",""));
                        m_fields.put(name, new PBroadcastReceaverDataField(name, type));
                    } catch (Exception e ) {
                        // nothing to do
                    }
                }
            }
        }
        // The category may be empty, but the action name and at least one valid field are both
        // required.
        if(m_ActionName.isEmpty() || m_fields.size() == 0){
            setLastError(ERR_NOT_INITIALIZED,"Bad paramters. Not initialized properly.");
            return false;
        }

        PLibLoader.loadDelayed();

        // The wrapper keeps this same map object, so the fields may only change through the next
        // open, which can run only after close.
        m_Receaver = new PBroadcastReceaverWraper(this, m_fields);

        IntentFilter my_filter = new IntentFilter(m_ActionName);
        my_filter.addCategory(m_ActionCategoryName);
        m_Activity.registerReceiver(m_Receaver, my_filter);

        // Set only after registration succeeds, so every early return leaves the object closed.
        isOpenedResult = true;
        return isOpened();
    }

    /**
     * m_Receaver is not released here; the next open replaces it.
     */
    public void close(){
        PLogger.write("PBroadcastReceaver::close: close begin");
        if(!isOpened()) {
            PLogger.write("PBroadcastReceaver::close: PBroadcastReceaver already closed");
            return;
        }

        m_Activity.unregisterReceiver(m_Receaver);
        isOpenedResult = false;
    }

    public String actionName(){
        return m_ActionName;
    }
    public String actionCategoryName(){
        return m_ActionCategoryName;
    }

    public void setLastError(long ErrorCode, String LastError){
        m_LastErrorCode = ErrorCode;
        m_LastError = LastError;
    }
    public String getLastError(){
        return m_LastError;
    }

    public long getLastErrorCode(){
        return m_LastErrorCode;
    }

    /**
     * Called from the wrapper's onReceive, which runs on the activity's main thread because no
     * handler is given at registration; failures are only logged.
     */
    void sendData(String data){
        PLogger.write("PBroadcastReceaver::sendData:  start");
        try{
            PLogger.write("PBroadcastReceaver::sendData: [" + m_CallObject + "] " + data);
            PBroadcastReceaverSendString(m_CallObject, data);
            PLogger.write("PBroadcastReceaver::sendData: " + "PBroadcastReceaver data sent");
        }catch(Exception e){
            PLogger.write("PBroadcastReceaver::sendData: " + e.getMessage());
        }
        PLogger.write("PBroadcastReceaver::sendData: " + "PBroadcastReceaver end");
    }


    private static native void PBroadcastReceaverSendData(long a_CallObject, byte[] data);
    private static native void PBroadcastReceaverSendString(long a_CallObject, String data);
}
