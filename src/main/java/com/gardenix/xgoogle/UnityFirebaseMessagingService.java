/*
 * Forwards each refreshed Firebase registration token to a server whose URL is kept in
 * preferences. onNewToken reads a uid from the private preferences file xgoogle.xml. Only when
 * that uid is non-empty does it start a thread that builds URL-encoded uid and token pairs and
 * requests a URL made from the stored firebase_refresh_url. Only the HTTP status code decides what
 * is logged; the response body is never read.
 */
package com.gardenix.xgoogle;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class UnityFirebaseMessagingService extends FirebaseMessagingService
{

    private static final String TAG = "Firebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getData().size();
        remoteMessage.getNotification();
    }
    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token");
        sendRegistrationToServer(s);
    }
    /**
     * When no uid is stored, the method only logs. Otherwise the request runs on a new thread so
     * the HTTP call does not block the caller.
     */
    private void sendRegistrationToServer(String token) {

        SharedPreferences sp = getSharedPreferences("xgoogle.xml", MODE_PRIVATE);
        String uid = sp.getString("uid", null);

        if(uid != null && !uid.equals("")) {
            Log.d(TAG, uid);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap< String, String> params = new HashMap<>();
                    params.put("uid", uid);  //string 用户ID
                    params.put("android_device_token",token);  //string token 值
                    requestPost(params);
                }
            }).start();
        }
        else
        {
            Log.d(TAG, "uid is null");
        }
    }
    /**
     * Requests the trimmed URL with the default method. It returns an empty string on HTTP 200,
     * and null on any other status or on an IOException. The connection is disconnected in every
     * case once it has been opened.
     */
    public String getJsonByInternet(String wurl) {
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(wurl.trim());
            httpURLConnection = (HttpURLConnection) url.openConnection();
            int code = httpURLConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == code) {
                return "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return null;
    }
    /**
     * Does nothing when the stored URL is missing or empty. The pairs are appended to that URL
     * with no separator, so the stored value must already end where the query begins. Any
     * exception is only logged.
     */
    private void requestPost(HashMap< String, String> params)
    {
        try
        {
            SharedPreferences sp = getSharedPreferences("xgoogle.xml", MODE_PRIVATE);
            String appUrl = sp.getString("firebase_refresh_url", null);
            if(appUrl != null && !appUrl.equals("")) {
               
                StringBuilder postData = new StringBuilder();
                int pos = 0;
                for ( String key : params.keySet())
                {
                    // pos counts the pairs already written, so "&" goes only before the second and
                    // later pairs, in HashMap iteration order.
                    if(pos > 0)
                    {
                        postData.append("&");
                    }
                    // Only the value is URL-encoded as UTF-8; the key is used as is. Example: a
                    // token "a:b" becomes android_device_token=a%3Ab.
                    postData.append(String.format( "%s=%s",  key, URLEncoder.encode( params.get(key), "utf-8") ));
                    pos++;
                }
                Log.d(TAG, appUrl);

                String response = getJsonByInternet(appUrl + postData.toString());
                if(response != null) {
                    Log.d(TAG, "response : " + response);
                }
            }

        }catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }
    /*
     *获取网页信息 把输入流转换成字符串
     */
    public String streamToString(InputStream is)
    {
        // 1 ByteArrayOutputStream相当于内存输出流
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 将输入流转移到内存输出流中
            byte[] buffer = new byte[1024];
            int temp = -1;
            while ((temp = is.read(buffer)) != -1) {
                baos.write(buffer, 0, temp);
            }
            // 将内存流转换为字符串
            baos.close();
            is.close();
            byte[] byteArray = baos.toByteArray();
            return new String(byteArray);
        }catch (Exception e)
        {
            Log.e(TAG, e.toString());
            return null;
        }
    }
}
