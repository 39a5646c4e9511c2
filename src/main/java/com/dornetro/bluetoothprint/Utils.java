/*
 * Bridges Java code to Unity: each forwarding method passes one string to a fixed method name on
 * the Unity game object named in UnityGameObjectName, and a helper formats bytes as hex text.
 */
package com.dornetro.bluetoothprint;

import com.unity3d.player.UnityPlayer;

public class Utils {
	 /**
	  * Must be set before any forwarding method runs; every message targets the game object with
	  * this name.
	  */
	 public static String UnityGameObjectName;
	 
	 public static void UnityMessage(String Message) {
		UnityPlayer.UnitySendMessage(UnityGameObjectName, "Message", Message);
	 }
	 
	 public static void UnityUguiNoticeBox(String Message) {
			UnityPlayer.UnitySendMessage(UnityGameObjectName, "NoticeBox", Message);
		 }
			 
	public static void UnityMessageBox(String Message) {
				UnityPlayer.UnitySendMessage(UnityGameObjectName, "MessageBox", Message);
			 }	
	
	public static void UnityGetBlueLists(String BlueLists) {
		UnityPlayer.UnitySendMessage(UnityGameObjectName, "GetBlueLists", BlueLists);
	 }
	
	
	public static void SeachBlueResult(String BlueLists) {
			UnityPlayer.UnitySendMessage(UnityGameObjectName, "SeachBlueResult", BlueLists);
		 }
	
	public static void ConnPrinterResult(String resultstr) {
			UnityPlayer.UnitySendMessage(UnityGameObjectName, "ConnPrinterResult", resultstr);
		 }
	

	public static void BlueConnState(String resultstr) {
				UnityPlayer.UnitySendMessage(UnityGameObjectName, "BlueConnStateResult", resultstr);
			 }
		
	//bytes to hex String
    public static String bytesToHexString(byte[] src,int datalength){  
        // Returns null for a null or empty array; otherwise it writes the first datalength bytes,
        // which must not exceed src.length, as two-digit lowercase hex each followed by a space,
        // so {0x0A, 0xFF} with 2 gives "0a ff ".
        StringBuilder stringBuilder = new StringBuilder("");  
        if (src == null || src.length <= 0) {  
            return null;  
        }  
        for (int i = 0; i < datalength; i++) {  
            int v = src[i] & 0xFF;  
            String hv = Integer.toHexString(v);  
            if (hv.length() < 2) {  
                stringBuilder.append(0);  
            }  
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }  
        return stringBuilder.toString();  
    }
	 
}
