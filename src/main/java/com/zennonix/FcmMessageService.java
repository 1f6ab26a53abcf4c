/*
 * Messaging service with two jobs: on a new push token it sends the token and the stored member id
 * to the server, and on each incoming data message it shows a local notification. The token path
 * matches the instance-id service: getMe loads and caches the member map, turning numeric values
 * into int, and onNewToken stops unless both the token and the id are present. onMessageReceived
 * reads title, body and customer_id from the data payload and passes them to
 * Common.showNotification.
 */
package com.zennonix;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import common.Common;
import common.ListHttpResponseHandler;
import common.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FcmMessageService extends FirebaseMessagingService implements ICommon {

    public static String TAG = "FCM";
    
	private HashMap<String, Object> me = null;
    
    public HashMap<String, Object> getMe(){
		if (me == null) {
			me = (HashMap<String, Object>) Utils.loadObject(this, "me", "me", new HashMap<String, Object>().getClass());
			if (me != null) {
				// stored numbers come back as Double; turn them into Integer
				Set keys = me.keySet( );
				for (Iterator i = keys.iterator();i.hasNext();) {
					String key = (String)i.next( );
					try {
						// Same Double-to-int cast; non-numeric values throw and stay as stored.
						int value = (int) (double) me.get(key);
						me.put(key, value);
					} catch (Exception e) {
					}
				}
			}
		}
		
		return me;
	}
    
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
  
         String refreshedToken = token;
         System.out.println("onNewToken token = " + refreshedToken);
         
         if (refreshedToken == null) {
             return;
         }
 
         int mid = -1;
         try {
             // The cast to int works only because getMe has already turned the id into an Integer;
             // a null map or missing key throws and leaves -1.
             mid = (int) getMe().get("id");
         } catch (Exception e) {
             e.printStackTrace();
         }
         
         System.out.println("onTokenRefresh mid = " + mid);
         
         if (mid == -1) {
                 return;
         }
         
         ListHttpResponseHandler baseHttpResponseHandler = new ListHttpResponseHandler("data") {
             @Override
             public void onSuccess(List<HashMap<String, Object>> datas) {
                 System.out.println("Login: data = " +datas);
                 if (!datas.isEmpty()) {
                     HashMap<String, Object> data = datas.get(0);
                     
                     int success = (int) data.get("success");
                 }
             }
         };
         
         String url = "http://203.0.113.18/zennonix/UpdateMemberRegistrationIdServlet"+"?member_type="+0+"&device_type="+0+"&id="+mid+"&registration_id="+refreshedToken;
         
         System.out.println("onTokenRefresh url = " + url);
         Utils.getDataSync(url, baseHttpResponseHandler);
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try{
        String from = remoteMessage.getFrom();
        System.out.println("onMessageReceived from = "+from);
        
        // A missing key gives null, which is passed on to showNotification unchanged.
        String title = remoteMessage.getData().get("title");
        System.out.println("onMessageReceived title = "+title);
        
        String body = remoteMessage.getData().get("body");
        System.out.println("onMessageReceived body = "+body);
        
        String customerId = remoteMessage.getData().get("customer_id");
        System.out.println("onMessageReceived customer_id = "+customerId);

            // Any exception while reading or showing is swallowed, so a malformed message never
            // escapes this callback.
            Common.showNotification(getApplicationContext(), title, body, customerId, true);
        }catch(Exception ex){
            
        }
    }
}
