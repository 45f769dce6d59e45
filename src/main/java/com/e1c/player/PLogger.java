/*
 * Sends each log message to up to three sinks: the Android log under a tag, a text file opened for
 * appending, and a native function called with an object handle. Each sink stays off until its
 * setter supplies a non-empty tag, a non-empty path or a handle above zero.
 */
package com.e1c.player;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class PLogger {
    static String mTag = "";
    static long mObject;
    static String mLogFilePath  = "";

    static public void setTag(String tag){
        mTag = tag;
    }

    static public void setObject(long object){
        // Queued native libraries are loaded before the handle is stored, so they are in place
        // before native writes begin.
        PLibLoader.loadDelayed();
        mObject = object;
    }

    static public void setLogFile(String path) {
        mLogFilePath = path;
    }

    static private void writeToLogFile(String message) {
        if (!mLogFilePath.isEmpty()) {
            // The file is reopened for every message, and any write error is silently dropped.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(mLogFilePath, true))) {
                out.append(message);
                out.append("\n");
            }
            catch (Exception e) {}
        }
    }
    static public void write(String message){
        if (!mTag.isEmpty())
            Log.v(mTag, message);

        if (!mLogFilePath.isEmpty())
            writeToLogFile(message);

        if (mObject > 0) {
            try{
                PLoggerWrite(mObject, mTag + ": " + message);
            }catch (Exception e){
                Log.v("", "PLogger::write: PLoggerWrite failed to load");
            }
        }
    }

    private static native void PLoggerWrite(long object, String message);
}
