/*
 * Sends and receives UDP datagrams for native code through the call handle, accepting only the
 * address BROADCAST, which resolves to the Wi-Fi subnet's broadcast address. open parses address,
 * port and flags and calls connect, which creates a socket on a system-chosen local port with
 * broadcast enabled and passes it with the computed endpoint to setConnected. That wraps the
 * socket in a ConnectedThread, starts it only in read mode, and marks the device connected.
 * Received datagrams go through storeData, while write sends each array as one datagram to the
 * stored endpoint on the caller's thread. close sets NONE, closes the socket and joins the thread.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.e1c.player.PBase64;
import com.e1c.player.PError;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

public class PUdpSocket extends PIODevice
{
	
	private DatagramSocket                m_socket = null;
	private InetSocketAddress             m_ActualAddress = null;
	private String               m_Address = "";
	private int                  m_port = 0;
	private ConnectedThread      m_ConnectedThread;
	
	private static final int STOP_CONNECTING_TIMEOUT_MS = 10000;
	
	
	public PUdpSocket(Activity _Activity, long _CallObject)
	{
		super (_Activity, _CallObject);
		PLogger.write ("PUdpSocket <init> start");
		PLogger.write ("PUdpSocket <init> end");
		
	}
	
    
    private static native void     PUdpSocketStoreData  (long callObject, byte[] sValue);
    private static native void     PUdpSocketStoreError (long callObject, int code, String text);
    

    /**
     * Records the error and also forwards it to native code when the handle is valid, after
     * loading the delayed library.
     */
    @Override
    public synchronized void setLastError (int code, String text)
    {
    	super.setLastError (code, text);

    	PLogger.write ("PUdpSocket setLastError start");

    	if (isValid())
    	{
    		PLibLoader.loadDelayed();
        	PUdpSocketStoreError (m_CallObject, code, text);
    	}	
		
    	PLogger.write ("PUdpSocket setLastError end");
    }

	
    public boolean isOpen(){
    	return (isValid() && this.getState() == PIODevice.STATE_CONNECTED);
	  }

    /**
     * Synchronized so datagrams from the reading thread reach native code one at a time; null,
     * empty arrays and data arriving once the state has left CONNECTED are dropped.
     */
    public synchronized void storeData (byte [] values)
    {   
    	if(values == null)
    		return;
    	
    	PLogger.write ("PUdpSocket::storeData" + " start: data size=" + values.length + "; base64 = " + PBase64.encodeToString(values, false));
    	try
    	{
        	if (isOpen() && values.length > 0) {
				PUdpSocketStoreData (m_CallObject, values);
        	}
		}
    	catch (Exception e) 
    	{
			PLogger.write ("PUdpSocket::sendData: " + e.getMessage());
		}
    	
    	PLogger.write ("PUdpSocket::sendData" + " end");
    }
	
	
	/**
	 * Cancelling a previous reader closes its socket. The thread is created even when not started,
	 * because write sends through its socket; only the OF_READ_ONLY bit starts reading, e.g. flags
	 * 1 or 3 but not 2. The endpoint is stored before the state turns CONNECTED.
	 */
	public synchronized  void setConnected(DatagramSocket socket, InetSocketAddress actualEndpoint) {
				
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
		
		m_ActualAddress = actualEndpoint;
		
		super.setState(PIODevice.STATE_CONNECTED);
		
	}
	
	
	// Send a datagram to the current endpoint.
    public boolean write (byte [] values)
    {
    	PLogger.write ("PUdpSocket::write" + " start: " + PBase64.encodeToString(values, false) );
		
    	if(!isOpen())
    		return false;
    	
    	if (m_ConnectedThread != null)
		{
    		// Every write goes to m_ActualAddress, the endpoint computed at connect; the result is
    		// also true when the socket has already been cancelled and nothing was sent.
    		boolean result = m_ConnectedThread.write(values, m_ActualAddress);
			PLogger.write ("PUdpSocket::write" + " end");
        	return result;
		}

		return false;
    }



	public boolean open(String openParams) {
		
		PLogger.write ("PUdpSocket::open" + " start: " + openParams);
		
		if (!isValid()){
			PLogger.write ("PUdpSocket::open !isValid()");
			return false;
		}
				
		if (getState() == PIODevice.STATE_CONNECTING) {
			// we have some connect/disconnect action in progress now
			PLogger.write ("PUdpSocket::open we are already connecting");
			return false;
		}

		if (getState() == PIODevice.STATE_CONNECTED) {
			PLogger.write ("PUdpSocket::open we are already connected");
			return true;
		}

		PParameters params = PParameters.fromStringList(openParams);
		
		String deviceAddress = params.getValue("address").toStringVal();
		// flags and port are parsed as decimal with 0 as default, so a missing port is passed on
		// as 0; only an empty address is rejected here.
		m_openFlags          = params.getValue("flags").toLong(10, 0L);
		int devicePort       = params.getValue("port").toInt(10, 0);

		if (deviceAddress.length() == 0) {
			PLogger.write ("PUdpSocket::open: address not set");
			return false;
		}
		PLogger.write ("PUdpSocket::open: device address obtained  " + deviceAddress + ":" + devicePort);

		return connect (deviceAddress, devicePort);
		
	}
	
    
    
    InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifiMan = (WifiManager) m_Activity.getSystemService(Activity.WIFI_SERVICE);
        if (wifiMan == null) {
            throw new IOException("Failed to get Android Wi-Fi manager");
        }
        
        DhcpInfo dhcp       = wifiMan.getDhcpInfo();
        if (dhcp == null) {
           throw new IOException("Failed to get DHCP info");
        }
        
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];

        for (int k = 0; k < 4; k++) {
        	quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }

        return InetAddress.getByAddress(quads);
    }
    
    
    public boolean connect (String address, int port)
    {
    	PLogger.write ("PPUdpSocket::connect: " + address);
		
    	
		// Refuses while connected or mid-connect; CONNECTING is set before the socket is created
		// so a concurrent open or connect backs off.
		if (isOpen() || getState() == PIODevice.STATE_CONNECTING) {
			return false;
		}
		
		this.setState(PIODevice.STATE_CONNECTING);
		
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();

			// Only the literal BROADCAST, in any letter case, is accepted; any other address lands
			// in the catch and connect returns false.
			if(address.equalsIgnoreCase("BROADCAST"))
		    {
			
		        // Broadcast must be enabled on the socket before datagrams can be sent to a
		        // broadcast address; address reuse is set alongside it.
		        socket.setReuseAddress(true);
		        socket.setBroadcast(true);
		        
		        // getBroadcastAddress can throw here, after the socket exists, which is why the
		        // catch closes it.
		        setConnected(socket, new InetSocketAddress(getBroadcastAddress(), port));
		        
		        PLogger.write ("PUdpSocket::connect:run connected");
		        
		    } else {
		    	throw new Exception("Not yeat implemented");
		    }
		      
		} catch (Exception e) {
			// Any failure, including an unsupported address, returns the state to NONE and closes the socket.
			setState(PIODevice.STATE_NONE);
			if (socket != null) socket.close();
			PLogger.write ("PUdpSocket::connect: " + e.getMessage());
		}
		
	    
	    boolean result = (this.getState() == PIODevice.STATE_CONNECTED);

	    if(result) {
	    	// Stored in upper case, so an address given as broadcast is kept as BROADCAST.
	    	m_Address = address.toUpperCase();
	    	m_port    = port;
	    }
	    	
	    PLogger.write ("PPUdpSocket::connect: end");
		
	    return result;
    }

    void    close ()
    {
    	//stop
    	PLogger.write ("PUdpSocket::close begin");
    	// NONE goes first so the reader, woken when cancel closes the socket, sees NONE in its
    	// catch and reports no error; join then waits for it, returning at once if it never
    	// started.
    	setState (PIODevice.STATE_NONE);
    	
    	if(m_ConnectedThread != null) {
    		m_ConnectedThread.cancel();
    		try {
				m_ConnectedThread.join();
			} catch (InterruptedException e) {
				
			}
			m_ConnectedThread = null;
    	}
    	
		PLogger.write ("PUdpSocket::close end");
    }
    
    
    /**
     * Null until a connect succeeds; afterwards the broadcast endpoint, which close leaves in
     * place.
     */
    public InetSocketAddress getEndpointAddress() {
    	return m_ActualAddress;
    }
    
    
    // This thread runs during a connection with a remote device.
    private class ConnectedThread extends Thread {
    	
    	private PUdpSocket mOwner              = null;
        private DatagramSocket mmSocket        = null;

        public ConnectedThread(DatagramSocket socket, PUdpSocket owner) {
            mOwner    = owner;
            mmSocket  = socket;
            
        }

 
        @Override
        public void run() {	
            
			PLogger.write ("ConnectedThread::run" + " start");
            
            try {
            	
            	if (mmSocket == null) {
            		throw new IllegalStateException();
            	}

            	byte[] buffer             = new byte[4096];
            	DatagramPacket receiveDP  = new DatagramPacket(buffer, buffer.length);
            	
				byte[] data       = buffer;
				int    bytesRead = 0;
            	
	            // receive blocks until a datagram arrives; cancel closing the socket makes it
	            // throw, ending the loop through the catch.
	            while (!isCancelled() && mOwner.getState() != PIODevice.STATE_NONE) {
	            		
	            		mmSocket.receive(receiveDP);
	            		// getData returns the packet's backing buffer, so a datagram filling all
	            		// 4096 bytes is passed uncopied while shorter ones are copied, e.g. 60
	            		// bytes into a 60-byte array; a longer datagram is cut to 4096 bytes by
	            		// receive.
	            		data      = receiveDP.getData();
		                bytesRead = receiveDP.getLength();
		                
			            if (bytesRead > 0) {
			            		if(bytesRead < buffer.length) {
			            			data = Arrays.copyOfRange(data, 0, bytesRead);
			                	}
			            		storeData(data);
	                		} else
	                			if (bytesRead < 0) {
	                				throw new Exception ("io eroor - possible connection lost");
	            			}

	            }  
            } catch (Exception e) {
				PLogger.write ("ConnectedThread::run:exeption: " + e.getMessage() + "; disconnected;");
				// Only an unexpected failure is reported: after close the state is already NONE.
				if (mOwner.getState() != PIODevice.STATE_NONE) {
		    		PLogger.write ("ConnectedThread::run: report and set error state");
					mOwner.setState (PIODevice.STATE_NONE);
					mOwner.setLastError (PError.PVKE_IO, e.getMessage());
				}
            }
        }

        
        public boolean write (byte[] mmOutBuffer, SocketAddress endpoint) {
			try {
				if (mmSocket != null) {
					DatagramPacket sendDP  = new DatagramPacket(mmOutBuffer, mmOutBuffer.length, endpoint);
	            	mmSocket.send(sendDP);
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
            	// Closing also marks the thread cancelled, as isCancelled tests for a null socket;
            	// a second call does nothing.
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
