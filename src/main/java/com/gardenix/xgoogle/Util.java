/*
 * Helpers for an Android activity: opening the app's system details screen for permission
 * settings, reading the device language, building a JSON report of the app's signing certificate
 * digests, and checking Google Play services. getSignInfo gathers the signers from the package
 * manager and hashes each with SHA-1, MD5 and SHA-256 through getSignatureByteString. It collects
 * the results under those three keys. The settings helpers all open the same application details
 * screen with NEW_TASK set, and they log failures rather than rethrow them.
 */
package com.gardenix.xgoogle;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public class Util {
    private static String TAG = "et-Util";


    public static String getDeviceLanguageCode()
    {
        return Locale.getDefault().getLanguage();
    }

    public static void toPermissionSetting(Activity context)
    {
        Log.d(TAG, "toPermissionSetting 1");
        try {
            // 알림 권한 포함하여 모든 권한은 설정창에서 획득토록 가이드 함
            Log.d(TAG, "toPermissionSetting 3");
            // Permissions, notification included, are reached through the app details screen;
            // toSystemConfig is the fallback if this call throws.
            toApplicationInfo(context);
        }catch(Exception k ){
            Log.e(TAG, "toPermissionSetting 4");
            toSystemConfig(context);
        }
    }


    public static void toApplicationInfo(Activity context)
    {
        try {
            Log.e(TAG, "toApplicationInfo 1 ");

            Intent intent = new Intent();
                      // NEW_TASK lets the screen start in its own task. Failures are logged and
                      // swallowed, so the caller sees no exception.
                      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                      intent.setData(Uri.fromParts("package", context.getPackageName(),null));
                      context.startActivity(intent);

        }catch( Exception ee)
        {
            Log.e(TAG, "toApplicationInfo error "+ee.toString());
        }
    }


    public static void toSystemConfig(Activity context)
    {
        try {
            Log.e(TAG, "toSystemConfig 1 ");

            // Builds the same app-details intent as toApplicationInfo.
            Intent intent = new Intent();
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                  intent.setData(Uri.fromParts("package", context.getPackageName(),null));
                  context.startActivity(intent);
        }catch( Exception ee)
        {
            Log.e(TAG, "toSystemConfig error "+ee.toString());
        }
    }

    public static String getSignInfo(Activity context){
        // Returns null for a null activity, a null package name, a missing signer array, or any
        // exception while reading or hashing.
        if(context == null)
        {
            Log.d(TAG, "context is null");
            return null;
        }
        String packageName = context.getPackageName();
        if(packageName == null)
        {
            Log.d(TAG, "packageName is null");
            return null;
        }
        JSONObject sign_items = new JSONObject();
        try{
            Signature[] signs = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // GET_SIGNATURES can return no signers. On API 28 and newer, GET_SIGNING_CERTIFICATES
            // is queried and getApkContentsSigners is read from its signingInfo; older versions
            // only log.
            if (signs == null || signs.length == 0) {
                Log.d(TAG, "warning signs");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                            PackageManager.GET_SIGNING_CERTIFICATES);
                    if (packageInfo != null) {
                        if (packageInfo.signingInfo != null) {
                            signs = packageInfo.signingInfo.getApkContentsSigners();
                        }
                    }
                }
                else
                {
                    Log.e(TAG, "Sign Check error");
                }
            }
            if( signs != null)
            {
                String sha1 = "";
                String md5 = "";
                String key_hash_256 = "";
                // Each signer appends one digest and a trailing semicolon to each of the three
                // lists, so two signers give a SHA1 value of the form "first;second;".
                for( Signature sign : signs)
                {
                    sha1 += getSignatureByteString(sign, "SHA1"); sha1 += ";";
                    md5 += getSignatureByteString(sign, "MD5"); md5 += ";";
                    key_hash_256 += getSignatureByteString(sign, "SHA256"); key_hash_256 += ";";
                }
                sign_items.put("SHA1", sha1);
                sign_items.put("MD5", md5);
                sign_items.put("SHA256", key_hash_256);

                // The result is a JSON object with string values under the keys SHA1, MD5 and
                // SHA256.
                return sign_items.toString();

            }
        }catch( Exception e)
        {
            Log.e(TAG, e.toString());
        }

        return null;
    }

    private static String getSignatureString(Signature sig, String type) {
        byte[] signatureBytes = sig.toByteArray();
        String hashString = "";
        try {
            // type is a MessageDigest algorithm name such as SHA1, MD5 or SHA256. An unsupported
            // name throws, and the method returns the text "error!" instead of a digest.
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest == null) {
                return "error!";
            }

            byte[]  digestBytes = digest.digest(signatureBytes);
            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : digestBytes) {
                // OR-ing with 0x100 forces three hex digits, and substring(1, 3) keeps the last
                // two, which zero-pads each byte. For example, 0x0A becomes "10a" and then "0a",
                // and 0xFF becomes "1ff" and then "ff"; the result is lowercase with no
                // separators.
                hexString.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1, 3));
            }
            hashString = hexString.toString();
        }  catch (Exception e) {
            Log.e(TAG, e.toString());
            return "error!";
        }
        return hashString;
    }

    private static String getSignatureByteString(Signature sig, String type) {
        byte[] signatureBytes = sig.toByteArray();
        String hashString = "";
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest == null) {
                return "error!";
            }
            byte[]  digestBytes = digest.digest(signatureBytes);
            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : digestBytes) {
                // Same padding as getSignatureString, but uppercase with a colon after every byte.
                // The final colon is cut below, so the bytes 0x0A and 0xFF give "0A:FF".
                hexString.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1, 3).toUpperCase());
                hexString.append(":");
            }
            hashString = hexString.substring(0, hexString.length() - 1);
        }  catch (Exception e) {
            Log.e(TAG, e.toString());
            return "error!";
        }
        return hashString;
    }

    private void onCheckGooglePlayServices(Activity context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        // For any status other than SUCCESS, makeGooglePlayServicesAvailable asks the user to
        // install, update or enable Play services. The task it returns is not observed here.
        if(result != ConnectionResult.SUCCESS) {
            googleAPI.makeGooglePlayServicesAvailable(context);
        }
    }


}
