/*
 * Checks that xgoogle.Util.getSignInfo returns JSON holding the SHA-1, MD5 and SHA-256 digests of
 * the app's signing certificate, and null for a null context.
 */
package com.gardenix.xgoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SignInfoTest {
    private static String digest(String algorithm, byte[] data) throws Exception {
        // Builds the expected text: uppercase hex bytes joined by colons, with a trailing
        // semicolon; bytes 0xAB and 0x01 give "AB:01;".
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(data)) + ";";
    }

    @Test
    public void digestsOfTheAppsSigner() throws Exception {
        byte[] certificate = "ylempire release certificate".getBytes("UTF-8");
        // Makes these bytes the app's signing certificate, so each digest is computed over known
        // input.
        Device.signer(certificate);
        JSONObject info = new JSONObject(Util.getSignInfo(Robolectric.setupActivity(Activity.class)));
        assertEquals(digest("SHA-1", certificate), info.getString("SHA1"));
        assertEquals(digest("MD5", certificate), info.getString("MD5"));
        assertEquals(digest("SHA-256", certificate), info.getString("SHA256"));
        assertNull(Util.getSignInfo(null));
    }
}
