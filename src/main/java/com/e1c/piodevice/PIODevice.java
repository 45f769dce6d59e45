/*
 * Holds the state shared by the device classes: the activity and native call handle given at
 * construction, the open flags, a connection state, and the last error code and text. A device
 * counts as valid only when the activity is set and the handle is nonzero. Subclasses move the
 * state between NONE, CONNECTING and CONNECTED.
 */
package com.e1c.piodevice;

import android.app.Activity;

import com.e1c.player.PLogger;

public class PIODevice {
	
	public static final int STATE_NONE       = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CLOSING    = 2;
	public static final int STATE_CONNECTED  = 3;

	public static final long OF_READ_ONLY   = 1;
	public static final long OF_WRITE_ONLY  = 2;
	
	protected long 		m_CallObject = 0;
	protected Activity	m_Activity   = null;
	
	protected long		m_openFlags  = 0;


	private   int       m_State;
	
	private   int    	m_lastErrorCode = 0;
	private   String 	m_lastErrorText = "";
	
	/**
	 * Leaves the activity null and the handle zero, so isValid returns false for an instance built
	 * this way.
	 */
	PIODevice ()
	{
		PLogger.write ("PIODevice <init> 0 start");
		PLogger.write ("PIODevice <init> 0 end");
		
	}
	
	PIODevice (Activity _Activity, long _CallObject)
	{
		PLogger.write ("PIODevice <init> start");
		m_Activity       = _Activity;
		m_CallObject     = _CallObject;
		m_State          = STATE_NONE;
		PLogger.write ("PIODevice <init> end");
		
	}


	public synchronized void setLastError (int code, String text)
	{
		m_lastErrorCode = code;
		m_lastErrorText = text;
			
		PLogger.write ("PIODevice::setLastError: " + code + ":" + text);
	}

	
	public int getLastErrorCode ()
	{
		return m_lastErrorCode;
	}


	public String getLastErrorMessage ()
	{
		return m_lastErrorText;
	}


	public boolean isValid(){
		return (m_Activity != null && m_CallObject  != 0);
	}

	public synchronized void setState(int state) {
		m_State = state;
	}

	public int getState() {
		return m_State;
	}

	
}
