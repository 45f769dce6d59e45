/*
 * Connects to a TCP endpoint named in an open-parameter string and passes received bytes and
 * errors to native code through the call handle. open parses address, port and flags and calls
 * connect, which blocks for up to the timeout and hands the socket to setConnected. That wraps it
 * in a ConnectedThread, starts the thread only in read mode, and marks the device connected. The
 * thread forwards each chunk it reads through storeData until the socket closes or the state
 * returns to NONE, while write uses its output stream on the caller's thread. close sets NONE,
 * closes the socket and joins the thread.
 */
package com.e1c.piodevice;

import android.app.Activity;

import com.e1c.player.PBase64;
import com.e1c.player.PError;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class PTcpSocket extends PIODevice
{
	
	private Socket               m_socket = null;
	private String               m_Address = "";
	private int                  m_port = 0;
	private ConnectedThread      m_ConnectedThread;
	
	private static final int STOP_CONNECTING_TIMEOUT_MS = 10000;
	
	
	PTcpSocket (Activity _Activity, long _CallObject)
	{
		super (_Activity, _CallObject);
		PLogger.write ("PTcpSocket <init> start");
		PLogger.write ("PTcpSocket <init> end");
		
	}
	
    
    private static native void     PTcpSocketStoreData  (long callObject, byte[] sValue);
    private static native void     PTcpSocketStoreError (long callObject, int code, String text);
    

    /**
     * Besides recording the error, forwards it to native code when the handle is valid, loading
     * the delayed library first.
     */
    @Override
    public synchronized void setLastError (int code, String text)
    {
    	super.setLastError (code, text);

    	PLogger.write ("PTcpSocket setLastError start");

    	if (isValid())
    	{
    		PLibLoader.loadDelayed();
        	PTcpSocketStoreError (m_CallObject, code, text);
    	}	
		
    	PLogger.write ("PTcpSocket setLastError end");
    }

	
    public boolean isOpen(){
    	return (isValid() && this.getState() == PIODevice.STATE_CONNECTED);
	  }

    /**
     * Synchronized so chunks from the reading thread reach native code one at a time; null, empty
     * arrays and data arriving after the state leaves CONNECTED are dropped.
     */
    public synchronized void storeData (byte [] values)
    {   
    	if(values == null)
    		return;
    	
    	PLogger.write ("PTcpSocket::storeData" + " start: data size=" + values.length + "; base64 = " + PBase64.encodeToString(values, false));
    	try
    	{
        	if (isOpen() && values.length > 0) {
				PTcpSocketStoreData (m_CallObject, values);
        	}
		}
    	catch (Exception e) 
    	{
			PLogger.write ("PTcpSocket::sendData: " + e.getMessage());
		}
    	
    	PLogger.write ("PTcpSocket::sendData" + " end");
    }
	
	
	/**
	 * A previous reader is cancelled first, which closes its socket. A thread is always created so
	 * write has a stream, but it only reads when the OF_READ_ONLY bit is set: flags 1 or 3 start
	 * it, flags 2 does not. The state becomes CONNECTED last.
	 */
	public synchronized  void setConnected(Socket socket) {
				
		if (m_ConnectedThread != null)
		{
			m_ConnectedThread.cancel();
			m_ConnectedThread = null;
    	}
		
		m_ConnectedThread = new ConnectedThread(socket, this);
		
		if((m_openFlags & OF_READ_ONLY) > 0) {
			// this is open in read mode, lets start worker thread
			PLibLoader.loadDelayed();
			m_ConnectedThread.start();
		}
		
		super.setState(PIODevice.STATE_CONNECTED);
		
	}
	
	
	// Write to the connected OutStream.
    public boolean write (byte [] values)
    {
    	PLogger.write ("PTcpSocket::write" + " start: " + PBase64.encodeToString(values, false) );
		
    	if(!isOpen())
    		return false;
    	
    	// Returns ConnectedThread.write's result, which is also true when the socket gave no
    	// output stream.
    	if (m_ConnectedThread != null)
		{
    		boolean result = m_ConnectedThread.write(values);
			PLogger.write ("PTcpSocket::write" + " end");
        	return result;
		}

		return false;
    }



	public boolean open(String openParams) {
		
		PLogger.write ("PTcpSocket::open" + " start: " + openParams);
		
		if (!isValid()){
			PLogger.write ("PTcpSocket::open !isValid()");
			return false;
		}
				
		if (getState() == PIODevice.STATE_CONNECTING) {
			// we have some connect/disconnect action in progress now
			PLogger.write ("PTcpSocket::open we are already connecting");
			return false;
		}

		if (getState() == PIODevice.STATE_CONNECTED) {
			PLogger.write ("PTcpSocket::open we are already connected");
			return true;
		}

		// flags and port are read as decimal with 0 as default, so a missing port is passed on as
		// 0; only an empty address is rejected here.
		PParameters params = PParameters.fromStringList(openParams);
		
		String deviceAddress = params.getValue("address").toStringVal();
		m_openFlags          = params.getValue("flags").toLong(10, 0L);
		int devicePort       = params.getValue("port").toInt(10, 0);

		if (deviceAddress.length() == 0) {
			PLogger.write ("PTcpSocket::open: address not set");
			return false;
		}
		PLogger.write ("PTcpSocket::open: device address obtained  " + deviceAddress + ":" + devicePort);

		return connect (deviceAddress, devicePort);
		
	}
	
    
    public boolean connect (String address, int port)
    {
    	PLogger.write ("PPTcpSocket::connect: " + address);
		
    	
		// Refuses while connected or mid-connect. CONNECTING is set before the connect, which
		// blocks the caller for up to 10000 ms, so a concurrent open or connect backs off.
		if (isOpen() || getState() == PIODevice.STATE_CONNECTING) {
			return false;
		}
		
		this.setState(PIODevice.STATE_CONNECTING);
		
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, port), STOP_CONNECTING_TIMEOUT_MS);	
			
		    setConnected(socket);
		    
		    PLogger.write ("PTcpSocket::connect:run connected");
		      
		} catch (Exception e) {
			// Any failure, including the timeout, returns the state to NONE and closes the socket.
			setState(PIODevice.STATE_NONE);
			try { socket.close(); } catch (Exception ce) { }
			PLogger.write ("PTcpSocket::connect: " + e.getMessage());
		}
		
	    
	    boolean result = (this.getState() == PIODevice.STATE_CONNECTED);

	    if(result) {
	    	m_Address = address;
	    	m_port    = port;
	    }
	    	
	    PLogger.write ("PPTcpSocket::connect: end");
		
	    return result;
    }

    void    close ()
    {
    	//stop
    	PLogger.write ("PTcpSocket::close begin");
    	// NONE is set before cancelling so the reading thread, woken by the socket close, finds
    	// the state already NONE and reports no error.
    	setState (PIODevice.STATE_NONE);
    	
    	if(m_ConnectedThread != null) {
    		m_ConnectedThread.cancel();
    		try {
				// Waits for the reader to exit; if the thread was never started, join returns at
				// once.
				m_ConnectedThread.join();
			} catch (InterruptedException e) {
				
			}
			m_ConnectedThread = null;
    	}
    	
		PLogger.write ("PTcpSocket::close end");
    }
    
    
    // This thread runs during a connection with a remote device.
    private class ConnectedThread extends Thread {
    	
    	private PTcpSocket mOwner              = null;
        private Socket mmSocket                = null;
        private InputStream mmInStream         = null;
        private OutputStream mmOutStream       = null;

        public ConnectedThread(Socket socket, PTcpSocket owner) {
            mOwner    = owner;
            mmSocket  = socket;
            
        	// If the streams cannot be obtained they stay null: run then fails at once, and write
        	// returns true without sending.
        	try {
        		if(mmSocket != null) {
        			mmInStream  = mmSocket.getInputStream();
                    mmOutStream = mmSocket.getOutputStream();
        		}
                
            } catch (Exception e) {
				PLogger.write ("ConnectedThread::init: streams not created " + e.getMessage());
			}
        }

 
        @Override
        public void run() {	
            
			PLogger.write ("ConnectedThread::run" + " start");
            
            try {
            	
            	if (mmInStream == null) {
            		throw new IllegalStateException();
            	}

				byte[] buffer       = new byte[4096];
				int bytesRead = 0;
            	
	            // Reads block until data arrives; cancel closes the socket, making the blocked
	            // read throw so the loop ends through the catch.
	            while (!isCancelled() && mOwner.getState() != PIODevice.STATE_NONE) {
	            		
		                bytesRead = mmInStream.read (buffer);
			            
			            if (bytesRead > 0) {
			            		// A full 4096-byte read is passed as the buffer itself, shorter
			            		// reads as a copy; e.g. 100 bytes become a 100-byte array.
			            		byte[] data = buffer;
			            		if(bytesRead < buffer.length) {
				            		data = Arrays.copyOfRange(buffer, 0, bytesRead);
			                	}
			            		storeData(data);
	                		} else
	                			if (bytesRead < 0) {
	                				throw new Exception ("io eroor - possible connection lost");
	            			}

	            }  
            } catch (Exception e) {
				PLogger.write ("ConnectedThread::run:exeption: " + e.getMessage() + "; disconnected;");
				// Only an unexpected end is reported: after close the state is already NONE, so no
				// error reaches native code.
				if (mOwner.getState() != PIODevice.STATE_NONE) {
		    		PLogger.write ("ConnectedThread::run: report and set error state");
					mOwner.setState (PIODevice.STATE_NONE);
					mOwner.setLastError (PError.PVKE_IO, e.getMessage());
				}
            }
        }

        
        public boolean write (byte[] mmOutBuffer) {
			try {
				if (mmOutStream != null) {
	            	mmOutStream.write (mmOutBuffer);
					PLogger.write ("ConnectedThread::write data writen");
				}
		
				return true;

			} catch (Exception e) {
				PLogger.write ("ConnectedThread::write:" + ":" + e.getMessage());
			} 	
			
			return false;
		}
        
        public void cancel() {
            try {
            	// Closing also marks the thread cancelled, since isCancelled tests for a null
            	// socket; a second call does nothing.
            	if(mmSocket != null) {
            		mmSocket.close();
            		mmSocket = null;
            	}
            } catch (Exception e) {
				PLogger.write ("ConnectedThread::write:: of connect socket failed " + e.getMessage());
			}
        }
        
        public boolean isCancelled() {
        	return mmSocket == null;
        }
        
    }


}
