/*
 * Wraps one BluetoothPort as a process-wide printer object and turns drawing calls into text
 * command lines (SIZE, CLS, TEXT, QRCODE, BITMAP, PRINT) or raw byte queries written to it.
 * Callers get the instance from getPrinterInstance(), call openConnection(), then build a label as
 * page setup, clear, draw calls and a print command, as drawTextAndQRTSPL() and PrintBitmap() do.
 * Status methods write a query, wait, and poll the port's non-blocking read for a reply byte. A
 * failed openConnection() and closeConnection() clear the shared instance, so the next
 * getPrinterInstance() builds a new port.
 */
package com.dornetro.bluetoothprint;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

public class PrinterInstance { 
	/**
	 * Static, so constructing a new PrinterInstance replaces the port that every caller uses.
	 */
	private static BluetoothPort  myPrinterPort;
	public String ConndeviceAddress;
	public static PrinterInstance mPrinter=null;
	private String  charsetName ="";
	
	/**
	 * Bounds for draw start positions: x and y must lie in 0..383.
	 */
	int paperWidthTSPL = 384;
	int paperHeightTSPL = 384;
	
	private PrinterInstance(BluetoothDevice device, Handler mHandler)
	{
		this.ConndeviceAddress = device.getAddress();
		myPrinterPort = new BluetoothPort(device, mHandler);
	}
	
	private PrinterInstance(String deviceAddress, Handler mHandler)
	{
		this.ConndeviceAddress =deviceAddress;
		myPrinterPort = new BluetoothPort(deviceAddress, mHandler);
		
	}
	
	public void ChangeDevice(String deviceAddress)
	{
		this.ConndeviceAddress = deviceAddress;
		if(myPrinterPort!=null)
		{
			myPrinterPort.ChangeDevice(deviceAddress);
		}
	}
	
	public static synchronized PrinterInstance getPrinterInstance(BluetoothDevice bthDevice,  Handler mHandler)
	{
		// An existing instance is returned as is, ignoring the given device and handler;
		// ChangeDevice() is the way to switch devices.
		if (mPrinter == null)
		{
			mPrinter = new PrinterInstance(bthDevice, mHandler);
		
		}		
		
		return  mPrinter;
	}
	
	
	public static PrinterInstance getPrinterInstance(String deviceAddress,  Handler mHandler)
	{
		if (mPrinter == null)
		{
			mPrinter = new PrinterInstance(deviceAddress, mHandler);
		
		}		
		
		return  mPrinter;
	}
	

	public boolean openConnection()
	{	
		boolean bRet = false;
		if(myPrinterPort == null)
			return bRet;
		
		bRet =  myPrinterPort.open();
		// Clearing the shared instance makes the next getPrinterInstance() call create a fresh
		// port.
		if(bRet == false)
			mPrinter = null;
		
		return bRet;
	}
	
	public void closeConnection()
	{
		
		if(myPrinterPort != null)
		  myPrinterPort.close();
		
		mPrinter = null;
	}
	
	
	// write send byte data to printer
      int sendBytesData(byte[] srcData)
	 {	   
	   // Returns srcData.length on success, -1 with no port, -2 for null or empty data and -3 when
	   // the port write fails; getPrinterStatusTSPL maps these codes onward.
	   if(myPrinterPort == null)
	     return -1;
	   else if(srcData == null || srcData.length == 0)
         return -2;
	   
	   int ret = myPrinterPort.write(srcData);
	   if(ret < 0)
	    return -3;
	
	   return  srcData.length; //success
    }
	
	  int read(byte[]  inbyte)
	  {
		  if(myPrinterPort == null)
			    return -1;
			  else if(inbyte == null || inbyte.length == 0)
		         return -2;
		  
		 return myPrinterPort.read( inbyte);
	  }
	
	  //set  page's width and height 
	  int pageSetupTSPL(int width, int height)
	  {
		  // Sizes are in millimetres; 48, 48 sends SIZE 48 mm,48 mm.
		  String cmd = "SIZE "+width+" mm,"+height+" mm\r\n";
		  return this.sendBytesData(cmd.getBytes());
	  }
	  
	 //set text's X0,Y0 and TextName
	  int drawTextTSPL(int start_x, int start_y,boolean bsimplifiedChinese, int x_multiplication, int y_multiplication, int rotate, String Text)
	  {
		  // Starts outside 0..383 and multipliers outside 1..4 return -2; the font is "TSS24.BF2"
		  // when bsimplifiedChinese is set, else "3".
		  if(start_x  <  0  ||  start_y  <  0  ||  x_multiplication < 1  ||  y_multiplication < 1  || start_x > paperWidthTSPL || start_x == paperWidthTSPL ||  start_y > paperHeightTSPL || start_y ==paperHeightTSPL || x_multiplication > 4 || y_multiplication > 4)
			  return -2;
		    String TextCommand = "TEXT ";
		    
		    String sfont = "\"3\"";
		    if(bsimplifiedChinese)
		    {
		      sfont = "\"TSS24.BF2\"";
		    }

		    // For (0, 344, true, 1, 1, 0, "Hi") this builds TEXT 0,344,"TSS24.BF2",0,1,1,"Hi" and
		    // a newline.
		    TextCommand = TextCommand+start_x+","+start_y+","+sfont+","+rotate+","+x_multiplication+","+y_multiplication+",\""+Text+"\"\n";
		  
		    return printText( TextCommand);
	  }
	  
	  public void drawTextAndQRTSPL(String Title,String QRText,int Number){
		    // Return codes of each step are ignored, so a failed send does not stop the later
		    // commands.
		    pageSetupTSPL(48, 48);
		    clearCanvas();
	    	drawTextTSPL(0, 344,true, 1, 1, 0, Title);
	    	draw2DBarCodeTSPL(30, 10,1, 8, 0, QRText);
	    	beginPrintf(1, Number);
	    }
	  
	  //set 2D bar code X0,Y0 
	  int draw2DBarCodeTSPL(int start_x, int start_y, int eccLevel,int width,int rotate, String text)
	  {
		if(start_x  <  0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL ||  start_y < 0 || start_y > paperHeightTSPL || start_y == paperHeightTSPL)
		    return -2;  
		  
		String barcodeCommand;
		String eccMode = "";
		// Levels 0 to 3 map to L, M, Q, H; any other value leaves the field empty in the command.
		if(eccLevel == 0)
		eccMode = "L";
		else if(eccLevel ==1)
		eccMode = "M";
		else if(eccLevel ==2)
		eccMode = "Q";
		else if(eccLevel ==3)
		eccMode = "H";
		
		// For (30, 10, 1, 8, 0, "abc") this builds QRCODE 30,10,M,8,A,0,"abc" and a newline.
		barcodeCommand = "QRCODE "+start_x+","+start_y+","+eccMode+","+width+",A,"+rotate+",\""+text+"\"\n";
		return printText(barcodeCommand);
	  }
	  
	  public void PrintBitmap(int width,int height,byte[] bytes,int Number)
	  {
		  pageSetupTSPL(48, 48);
	      clearCanvas();
		  drawBitmapTSPL(0,0,1,width,height,bytes);
		  beginPrintf(1, Number);
	  }
	
	   int drawBitmapTSPL(int start_x, int start_y, int bitmapmod,int widthBytes,int height,byte[] imagebytes)
       {
		 if(start_x  <  0 || start_x > paperWidthTSPL || start_x == paperWidthTSPL ||  start_y < 0 || start_y > paperHeightTSPL || start_y == paperHeightTSPL || bitmapmod <  0 ||  bitmapmod > 2 )  
		 	return -2;
		 
		 String imageCommand;
		 // The width field is widthBytes/8 with integer division, so 384 becomes 48 and 100
		 // becomes 12; PrintBitmap passes its width here unchanged.
		 imageCommand = "BITMAP "+start_x+","+start_y+","+(widthBytes/8)+","+height+","+bitmapmod+",";
		 
		 // Header, image bytes and closing newline go out as three separate writes whose results
		 // are not checked; the method returns 1 whenever the bounds pass.
		 this.sendBytesData(imageCommand.getBytes());
		 this.sendBytesData(imagebytes);
		 imageCommand = "\n";
		 
		 this.sendBytesData(imageCommand.getBytes());
		 
		 return 1;
	   }
	   
	   public void beginPrintf(int Number,int PrintNumber){
       	String cmd = "PRINT "+Number+","+PrintNumber+"\r\n";
       	this.sendBytesData(cmd.getBytes());
       }
	   
	   
	    public void clearCanvas(){
	    	String cmd = "CLS\r\n";
	    	this.sendBytesData(cmd.getBytes());
	    }
	    
	    
	    
	/**
	 * Returns 0, -2, -1 or -3 from the reply byte, -1 when there is no reply or no port, and -6
	 * when the write fails.
	 */
	public int  getPrinterStatusTSPL()
	{
		int nStatus = -3;
		
		byte[] myBuffer = new byte[20];
        // Reads and discards up to 20 bytes already waiting, so an earlier reply is not taken as
        // the answer.
        int readlen = this.read(  myBuffer);
        
		byte[] sendByte = new byte[]{0x1b,0x21,0x3f};
		int nRet = this.sendBytesData(sendByte);
		if(nRet == -1)
	    {
	          nStatus = -1;
	          return nStatus;
	     }else if(nRet == -3)
		 {
        	nStatus = -6;
        	return nStatus;
		 }
		 
		 try {
			    Thread.sleep(100);
		     } catch (InterruptedException e) {e.printStackTrace();} 

		byte[] inbyte = new byte[16];

		readlen = -1;
		// Three reads with no delay between them; the loop ends early only on a one-byte reply.
		for(int i =0; i < 3; i++)
		{
			readlen  = this.read(inbyte);
			if(readlen == 1)
				break;	
		}

		if(readlen <= 0)
		{
        	nStatus = -1;
        	return nStatus;
		}
		
		// Only the first byte decides: 0x00 gives 0, 0xC1 gives -2, 0x84 gives -1, anything else
		// -3.
		byte retByte = inbyte[0];
			
		if(retByte == 0x00)
		{
		    nStatus = 0;	
		}
		else if(retByte == (byte)0xC1)
		{
			nStatus = -2;
		}
		else if(retByte == (byte)0x84)
		{
			nStatus = -1;
		}
		else
		{
			nStatus = -3;
		}
						
		return nStatus;
	}


	
	
	public int printText(String Text){
		byte[] contentbyte;
		  try{
				// charsetName is never assigned after its initializer, so text is encoded as GBK;
				// if that charset is unsupported the platform default encoding is used.
				if(charsetName != "") 
				{
					contentbyte = Text.getBytes(charsetName);  
				}
				else 
				{contentbyte = Text.getBytes("GBK");}
				    } catch (Exception e) {contentbyte = Text.getBytes();}
						
				
				
				return sendBytesData( contentbyte);
	}

 public void initPrinter()
  {
	   byte[] buf = new byte[]{0x1b,0x40};
	   this.sendBytesData(buf);
  }
 
 //方法:当前打印机是否缺纸
 public boolean isPaperOut()
 {
	  	 if(this.getCurrentStatus() == -2)
	        return true;
	 	else 
	        return false;
 }
 
 //方法:当前打印机是否缺纸将要
 public boolean isPaperWillOut()
 {

	  	 if(this.getCurrentStatus() == -3)
	        return true;
	 	else 
	        return false;
 }
 
 
 //获取当前打印机
 public int getCurrentStatus()
 {
	 
	   // The three-byte query is sent five times 50 ms apart, so several reply bytes may be
	   // waiting when reading starts.
	   for(int i=0;i<5;i++){
        byte[] buf = new byte[]{0x10,0x04,0x04};
        this.sendBytesData(buf);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		}
	  
	 byte[] inbyte = new byte[16]; 
	 int readlen = -1;
	 byte retbyte = -1;
	 // Up to ten reads: a one-byte reply is kept and ends the loop if nonzero, no data waits 100
	 // ms and tries again, and a longer reply keeps its last nonzero byte and ends the loop; the
	 // length from the last read decides success below.
	 for( int i =0 ;i<10; i++){
         inbyte = new byte[16];
		 readlen = this.read( inbyte);
		 if(readlen <=1 || readlen >= 65535)
		 { 
			 
			if(readlen == 1)
			{
				 retbyte = inbyte[0];
				 if(inbyte[0] != 0)
				 {
					 break;
				 }
			}
			else
			{
                if(readlen == 65535)
					return -1;
                
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
			}
		}
		 else
		 {
			 for(int j =0 ; j<readlen;j++){
					
				 if(inbyte[j] != 0)
					 retbyte = inbyte[j];
				 }
			 
             break;
		}
     }
	 
    // retbyte starts as -1 (0xFF), so a multi-byte reply of all zeros still has both 0x60 bits set
    // and yields -2.
    if(readlen <= 0) {
    	return -1;
    }
    // For 0x72, 0x72 & 0x60 = 0x60 gives -2; 0x0C gives -3; 0x12 matches neither mask and leads to
    // the second query.
    if((retbyte&0x60)==96){
    	return -2;
    }else if((retbyte&0x0c)==12){
    	return -3;
    }else{
    	// Second query with the same send-and-poll pattern; only bit 0x04 of its reply is tested.
    	for(int i=0;i<5;i++){
            byte[] buf = new byte[]{0x10,0x04,0x02};
            this.sendBytesData(buf);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    		}
   	 
   	 byte[] inbyte2 = new byte[16]; 
   	 int readlen2 = -1;
  	 // keeps the status byte of the first query if no new one arrives
  	 byte retbyte2 = retbyte;
  	 for( int i =0 ;i<10; i++){
           inbyte2 = new byte[16];
  		 readlen2 = this.read(inbyte2);
  		 if(readlen2 <=1 || readlen2 >= 65535)
  		 { 
  			 
  			if(readlen2 == 1)
  			{
  				 retbyte2 = inbyte2[0];
  				 if(inbyte2[0] != 0)
  				 {
  					 break;
  				 }
  			}
  			else
  			{
                  if(readlen2 == 65535)
  					return -1;
                  
                  try {
                      Thread.sleep(100);
                  } catch (InterruptedException e) {
                      e.printStackTrace();
                  }
  			}
  		}
  		 else
  		 {
  			 for(int j =0 ; j<readlen2;j++){
  					
  				 if(inbyte2[j] != 0)
  					 retbyte2 = inbyte2[j];
  				 }
  			 
               break;
  		}
      }
    // A set 0x04 bit gives -4, so 0x04 returns -4 and 0x00 returns 0.
    if(readlen2 <= 0) {
    	return -1;
    }else if((retbyte2&0x04)== 4){
    	return -4;
    }else{
    	return 0;
    }
  }
 }
}
