/*
 * Manages one RFCOMM connection to a Bluetooth device and exposes it as blocking writes and polled
 * reads. open() closes any live link and calls connect2Device(), which tries a secure socket and,
 * after a 2 second pause, one fallback socket through ReTryConnect(), then fetches the streams.
 * setState() reports 101 (connected) and 102 (connection failed) to the Handler, while close() and
 * disConn() reset the socket and streams directly. The streams are static, so all instances share
 * one pair.
 */
package com.dornetro.bluetoothprint;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothPort {

	private BluetoothAdapter   mAdapter;
	private BluetoothDevice    mDevice;
	private int                mState;
	private BluetoothSocket    mSocket;
	private Handler            mHandler;
	private final UUID  PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	
	private  static InputStream  inputStream;
	private  static OutputStream outputStream;
	
	public BluetoothPort(BluetoothDevice device,  Handler mHandler)
	{		
		this.mHandler=  mHandler;
		this.mDevice   = device;
		this.mAdapter = BluetoothAdapter.getDefaultAdapter();	
		mState = 103; // disconnected
	}
	
	public BluetoothPort(String deviceAddress,  Handler mHandler)
	{		
		this.mHandler=  mHandler;
		this.mAdapter = BluetoothAdapter.getDefaultAdapter();	
		// getRemoteDevice throws IllegalArgumentException for a malformed address; the device
		// found here is reused by every later open().
		mDevice =   mAdapter.getRemoteDevice(deviceAddress);
		mState = 103; // disconnected
	}

  public boolean open()
   {	  	   
       // Any state but 103, including 102, tears down the old socket first so connect2Device()
       // starts from nothing.
       if(mState != 103)
           close();
       
       return connect2Device();
   }
  
  public boolean ChangeDevice(String deviceAddress)
  {
	  // disConn() drops mDevice without touching mState, so the state is reset here before the new
	  // device is set and open() runs.
	  disConn();
	   mState = 103;
	   mDevice =   mAdapter.getRemoteDevice(deviceAddress);
	   return  open();
  }
	
    @SuppressLint("NewApi")
    private boolean connect2Device()
    {
    	  boolean  bError = false;

        if (mAdapter.isDiscovering()) 
        {mAdapter.cancelDiscovery();}   
        
        //create connect socket
        try 
        {      	   
            mSocket  =  mDevice.createRfcommSocketToServiceRecord(PRINTER_UUID); 
            mSocket.connect();         	     	
        } catch (IOException e) 
        {
            e.printStackTrace();
            
            try        
            { 
            	if(mSocket != null)
            	    mSocket.close(); 	
            	// The failed socket is closed and the thread waits 2 seconds before the single
            	// fallback attempt, so this method blocks its caller for that long.
            	Thread.sleep(2000);
            } catch (IOException e1) { e1.printStackTrace();
            } catch (InterruptedException e1) { e1.printStackTrace(); }
            // ReTryConnect() returns true when the fallback also failed, so its result becomes the
            // error flag directly.
            bError = ReTryConnect();
        	
        }catch(Exception e)
        {
        	try 
            {
            	if(mSocket != null)
            	   mSocket.close();
            	Thread.sleep(2000);
            } catch (IOException e1)        { e1.printStackTrace(); 
            } catch (InterruptedException e1) { e1.printStackTrace(); }
        	bError = ReTryConnect();
        }
        
        if(bError  == false)
        {// get  inputStream/outputStream
        	try 
            {
              inputStream = mSocket.getInputStream();
              outputStream = mSocket.getOutputStream();
        	} catch (IOException e) { bError = true; e.printStackTrace();  }
        }  
        
        if(bError == true)
        {  
        	// setState(102) notifies the Handler, then close() sets mState to 103 without sending
        	// a second message.
        	setState(102); // connection failed
            close();
        }
        else
        	setState(101); // connected
        
   	    return !bError;
   }
    
    public void close()
    {
        try
        {
             if(mSocket   != null) { mSocket.close(); }
             if(outputStream  != null) { outputStream.close(); }
           if(inputStream  != null)  { inputStream.close(); }  
        }catch(IOException e){ e.printStackTrace();}
         
        mState = 103; // disconnected; the device stays for the next open()
        mSocket = null;
        outputStream = null;
        inputStream = null;
    }

    
    /**
     * Same teardown as close() but it also forgets the device and leaves mState unchanged; a later
     * open() needs a new mDevice, which ChangeDevice() supplies.
     */
    public void disConn()
    {
        try
        {
           if(mSocket   != null) { mSocket.close(); }
           if(outputStream  != null) { outputStream.close(); }
           if(inputStream  != null)  { inputStream.close(); }  
        }catch(IOException e){ e.printStackTrace();}
         
        mDevice = null;
        mSocket = null;
        outputStream = null;
        inputStream = null;
        
    }
    
    /**
     * Returns the byte count on success, -3 when no stream is open, -1 on an I/O error and -2 on
     * any other exception.
     */
    public int write(byte[] srcData)
    {       
        try 
        {
        	if(outputStream == null)
        	{
        		return -3;
        	}
        	
 	    	 outputStream.write(srcData);
 	    	 outputStream.flush();
         } catch (IOException e) {  e.printStackTrace();  return -1;	
         } catch(Exception e1) { e1.printStackTrace();    return -2;	}
	
       return srcData.length;
    } 
	
    /**
     * Reads only when bytes are already available, so it never waits: -1 with no stream or on
     * error, 0 when nothing is pending, otherwise the count read into inbyte.
     */
    public int read(byte[] inbyte)
    {
    	int readLen = -1;

    	try 
        {
          if(inputStream != null)
          {   
        	  readLen = inputStream.available();
        	  if(readLen > 0)
        	  {
                  readLen = inputStream.read(inbyte);
        	  } 
          }
          
          return readLen;
         } catch (IOException e)  {  e.printStackTrace();
         } catch(Exception e1) {  e1.printStackTrace();  }
    	
    	return -1;
    }

    /**
     * Polls every 50 ms until data arrives or Timeout runs out, then reads once; Timeout 200 gives
     * at most four polls and returns 0 on expiry, and Timeout 0 still polls once.
     */
    public int read(final int Timeout,byte[] inbyte)
    {
    	int readLen = -1;
    	try 
        {
        	int time = Timeout;
        	while(true)
        	{
        	   try 
        	   {Thread.sleep(50);} 
        	   catch (InterruptedException e) { e.printStackTrace(); }
        	   
        	   readLen = inputStream.available();
        	   if(readLen > 0)    break;	   
    		   time-=50;
    		   if(time <= 0)      break;
        	}
        	
        	if(readLen > 0)
        	{
                readLen = inputStream.read(inbyte);
        	}
          
           return readLen;
         } catch (IOException e){  e.printStackTrace();  }
    	
    	return readLen;
    }
    
    
    
    /**
     * Returns true on failure and false on success; from API level 10 it uses an insecure RFCOMM
     * socket, below that it calls createRfcommSocket(int) by reflection with channel 1.
     */
    @SuppressLint("NewApi")
    private boolean ReTryConnect()
    {
        boolean result = false;
        try 
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
            {
                 mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(PRINTER_UUID);
                 
            }else
            {
                 Method method = mDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
                 mSocket = (BluetoothSocket) method.invoke(mDevice, Integer.valueOf(1));
            }
            mSocket.connect(); 
            

        } catch (Exception e) {
           if(mSocket != null)
           {
              try { mSocket.close();
              } catch (IOException e1) { e1.printStackTrace(); }
           }
           e.printStackTrace();
           result = true;
        }
      
       return result; 
    }
    
  
	/**
	 * Sends a message whose what is the new state only when it differs from the current one, so a
	 * repeated state sends nothing.
	 */
	private synchronized void setState(int state) 
	{
		if (mState != state)
		{
			mState = state ;
			if(mHandler != null)
			   mHandler.obtainMessage(mState).sendToTarget();
		}
	}
}
