/*
 * Captures key input from the activity's window by replacing its window callback with a
 * key-logging wrapper that keeps the previous callback, and passes collected text to native code
 * through the call handle. open installs the wrapper and enables key events on the UI thread,
 * waiting for that step when called from another thread. close stops the wrapper and puts the
 * saved callback back. The fields below are shared between those calls and the UI-thread runnable,
 * guarded by syncObject during open.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.os.Looper;
import android.view.Window;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;

public class PKeyboard {
	Activity 					m_Activity = null;
	long            			m_CallObject = 0;	
	Window                      m_window = null;
	
	Window.Callback 			m_savedCallback = null;
	PKeyboardKeyLogWindowCallback 	m_keyLoger = null;
	boolean          isOpenedResult = false;
	
	
	private final Object syncObject = new Object();
	
	PKeyboard (Activity _Activity, long _CallObject)
	{
		PLogger.write ("PKeyboard <init> start");
		m_Activity       = _Activity;
		m_CallObject     = _CallObject;
		m_savedCallback  = null;
		PLogger.write ("PKeyboard <init> end");
		
	}
	
    boolean isValid()
    {
    	return (m_Activity != null && m_CallObject  != 0);
    }
    
    /**
     * True only after open fully succeeded; a failed open can leave the wrapper installed with
     * isOpenedResult false, which close still undoes.
     */
    boolean isOpened ()
	{
		return   (m_savedCallback != null && 
				   m_keyLoger     != null && 
				   isOpenedResult);
	}
	
	
	boolean open(String parameters)	{

		PLogger.write ("PKeyboard::open: start");

		if (!isValid()){
			PLogger.write ("PKeyboard::open: PKeyboard !isValid()");
    		return false;
		}
		

		if (isOpened()){
    		PLogger.write ("PKeyboard::open: PKeyboard isOpened()");
    		return false;
    	}

		// получаем текущее активити
		Activity act = m_Activity;
		m_window = act.getWindow();
		
		if (m_window == null) {
			PLogger.write ("PKeyboard::open: PKeyboard no active ui");
    		return false;
		}

		PLibLoader.loadDelayed();
		
		synchronized (syncObject)
		{
			try
			{
			
				m_savedCallback = m_window.getCallback();

				m_keyLoger = new PKeyboardKeyLogWindowCallback (m_window, act, this, m_savedCallback);

				if (!m_keyLoger.setParams (parameters))
					PLogger.write ("PKeyboard::open: failed to setup parameters");
				
				m_window.setCallback (m_keyLoger);
				
				// takeKeyEvents runs on the UI thread: from the main thread it is called directly,
				// otherwise it is posted and this thread waits for it.
				if (Looper.getMainLooper().getThread() == Thread.currentThread())
				{
					m_window.takeKeyEvents(true); 
					isOpenedResult = true;
				}
				else
				{

					m_Activity.runOnUiThread (new Runnable() {
						@Override
		                public void run() {
							
								synchronized (syncObject) {
									
									try {
		 								m_window.takeKeyEvents(true); 
										isOpenedResult = true;
									} catch (Exception e) {
										PLogger.write ("PKeyboard::open: " + e.getMessage());
									}

									syncObject.notify();
								}
		                }
		            });

					// wait releases syncObject so the posted runnable can enter; because the
					// runnable needs that lock, its notify cannot come before this wait starts.
					syncObject.wait();
				}
	   
				
		   }
		   catch (InterruptedException ie) 
		   {
		       PLogger.write ("PKeyboard::open:  thread interapted");
		   }
			   
		   catch (Exception e) {
			    PLogger.write ("PKeyboard::open: " + e.getMessage());
			}

		} // sync
						
		// проверка результата
		if (isOpenedResult) {
			PLogger.write ("PKeyboard::open: PKeyboard opened");
		} else {
			PLogger.write ("PKeyboard::open: NOT opened ");
			// Undoes a partial open, restoring the saved callback when the wrapper was already
			// installed.
			close();

		}

		PLogger.write ("PKeyboard::open: PKeyboard end");
		return isOpenedResult;
	}
	

	void close() {
		PLogger.write ("PKeyboard::close: close begin");

		// An open that failed after installing the wrapper is closed too.
		if (m_keyLoger == null){
			PLogger.write ("PKeyboard::close: PKeyboard already closed");
    		return;
    	}

		// Stops the wrapper before restoring the previous callback, then clears the fields so
		// isOpened is false and open may run again.
		m_keyLoger.stop();
		
		m_Activity.getWindow().setCallback (m_savedCallback);

		m_savedCallback = null;
		m_keyLoger      = null;
		m_window        = null;
		
		isOpenedResult  = false;
		PLogger.write ("PKeyboard::close: PKeyboard close closed"); 
			
		PLogger.write ("PKeyboard::close: PKeyboard close end");
	}

	void sendData (String data)
	{
		PLogger.write ("PKeyboard::sendData:  start");
		
		try
		{
			PLogger.write ("PKeyboard::sendData: [" + m_CallObject + "] " + data);
			PKeyboardDataSend (m_CallObject, data);
			PLogger.write ("PKeyboard::sendData: PKeyboard data sent");
		}
		catch (Exception e)
		{
			PLogger.write ("PKeyboard::sendData: " + e.getMessage());
		}

		PLogger.write ("PKeyboard::sendData: PKeyboard end");
	}

	// Native methods
    private static native void     PKeyboardDataSend (long callObject, String sValue);

}
