/*
 * Covers MessengerLib's sharing and media helpers. These are shares to Messenger, story shares to
 * the Facebook and Instagram apps, system chooser shares, copies into MediaStore, cache cleanup
 * and the MP4 decoder size query. Test files are written under the folder getDcimDirectory
 * returns, and the shares carry them as content URIs from the app's FileProvider authority. Device
 * installs whichever target apps a test needs. Without its target, a share here starts nothing,
 * returns false or opens a store page.
 */
package com.norbeto.messengerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.FacebookSignatureShadow;

@RunWith(RobolectricTestRunner.class)
public class MessengerLibTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final ShadowActivity started = shadowOf(activity);

    @Before
    public void newDevice() {
        // FileProvider keeps its roots for the process; each test's device has other folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private File file(String name, byte... content) throws Exception {
        // getDcimDirectory creates the folder, so the write succeeds, and the file lies where the
        // provider can build a URI for it.
        File file = new File(MessengerLib.getDcimDirectory(activity, "Shots"), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static void assertContentUri(String name, Uri uri) {
        assertEquals("content", uri.getScheme());
        // The authority is the app package with ".provider" appended, and the URI path keeps the
        // folder and the file name.
        assertEquals("selrevia.ylempire.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Shots/" + name));
    }

    @Test
    @Config(shadows = FacebookSignatureShadow.class)
    public void messengerSharesReachMessenger() throws Exception {
        Device.messengerApp();
        Device.startProviders();
        MessengerLib.ShareImageToMessenger(activity, file("shot.jpg", (byte) 1).getPath());
        assertTrue(MessengerLib.ShareVideoToMessenger(activity, file("clip.mp4", (byte) 2).getPath()));
        // Intents are removed latest first, so the expected shares are listed in reverse call
        // order.
        String[][] latestFirst = {{"video/mp4", "clip.mp4"}, {"image/jpeg", "shot.jpg"}};
        for (String[] share : latestFirst) {
            // These shares are started for a result, so they are read from the for-result list,
            // not from getNextStartedActivity.
            Intent intent = started.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            assertEquals(Device.MESSENGER, intent.getPackage());
            assertEquals(share[0], intent.getType());
            // The stream extra is a content URI, not the file path passed to the method.
            assertContentUri(share[1], intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        MessengerLib.SendShareMessage(activity, "Join me", "https://example.org/invite?c=42");
        Intent dialog = started.getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", dialog.getAction());
        assertEquals(Device.MESSENGER, dialog.getPackage());
        // The message share is a platform action to the Messenger package, with the quote and link
        // in its method arguments bundle rather than in plain extras.
        Bundle arguments = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("Join me", arguments.getString("QUOTE"));
        assertEquals("https://example.org/invite?c=42", arguments.getString("LINK"));
    }

    @Test
    public void messengerSharesEndQuietlyWithoutMessenger() throws Exception {
        Device.startProviders();
        MessengerLib.SendShareMessage(activity, "Join me", "https://example.com/game");
        // Without Messenger, the message share starts nothing at all.
        assertNull(started.getNextStartedActivity());

        MessengerLib.ShareImageToMessenger(activity, file("shot.jpg", (byte) 1).getPath());
        // The image share instead opens the store page for the Messenger package, while the video
        // share only returns false.
        assertEquals("market://details?id=com.facebook.orca", started.getNextStartedActivity().getDataString());
        assertFalse(MessengerLib.ShareVideoToMessenger(activity, file("clip.mp4", (byte) 2).getPath()));
    }

    @Test
    public void storySharesStartTheAppsWithTheContentUri() throws Exception {
        Device.storyApps();
        MessengerLib.ShareImageToFacebook(activity, file("shot.jpg", (byte) 1).getPath(), "1900000000000001");
        // The same app ID is passed to both Facebook story shares and comes back in the
        // APPLICATION_ID extra; the Instagram share carries none.
        assertTrue(MessengerLib.ShareVideoToFacebook(activity, file("clip.mp4", (byte) 2).getPath(), "1900000000000001"));
        assertTrue(MessengerLib.ShareVideoToInstagram(activity, file("clip.mp4", (byte) 2).getPath()));

        String[][] latestFirst = {
                {"com.instagram.share.ADD_TO_STORY", "video/mp4", "clip.mp4", null},
                {"com.facebook.stories.ADD_TO_STORY", "video/mp4", "clip.mp4", "1900000000000001"},
                {"com.facebook.stories.ADD_TO_STORY", "image/jpeg", "shot.jpg", "1900000000000001"}};
        for (String[] story : latestFirst) {
            Intent intent = started.getNextStartedActivityForResult().intent;
            assertEquals(story[0], intent.getAction());
            assertEquals(story[1], intent.getType());
            assertContentUri(story[2], intent.getData());
            // Each story intent grants read access to its URI, so the receiving app can open the
            // file from this app's provider.
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals(story[3], intent.getStringExtra("com.facebook.platform.extra.APPLICATION_ID"));
        }
    }

    @Test
    public void withoutStoryAppsVideosFailAndTheImageOpensTheStore() throws Exception {
        assertFalse(MessengerLib.ShareVideoToFacebook(activity, file("clip.mp4", (byte) 2).getPath(), "1900000000000001"));
        assertFalse(MessengerLib.ShareVideoToInstagram(activity, file("clip.mp4", (byte) 2).getPath()));
        // Without the story apps, both video shares return false and start nothing, not even a
        // store page.
        assertNull(started.getNextStartedActivity());

        MessengerLib.ShareImageToFacebook(activity, file("shot.jpg", (byte) 1).getPath(), "1900000000000001");
        // The image share falls back to the store page for the Facebook package.
        assertEquals("market://details?id=com.facebook.katana", started.getNextStartedActivity().getDataString());
    }

    @Test
    public void systemSharesOpenTheChooser() throws Exception {
        MessengerLib.SystemShare(activity, "Tell a friend", "Come and play");
        MessengerLib.SystemShareImage(activity, "Share picture", file("shot.png", (byte) 1).getPath());
        MessengerLib.SystemShareVideo(activity, "Share video", file("clip.mp4", (byte) 2).getPath());

        String[][] latestFirst = {{"Share video", "video/mp4"}, {"Share picture", "image/*"}, {"Tell a friend", "text/plain"}};
        for (String[] chooser : latestFirst) {
            Intent intent = started.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
            assertEquals(chooser[0], intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
            // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT and carries the title in
            // EXTRA_TITLE.
            Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(chooser[1], send.getType());
            if (chooser[1].equals("text/plain")) {
                assertEquals("Come and play", send.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                assertContentUri(chooser[1].startsWith("image") ? "shot.png" : "clip.mp4",
                        send.getParcelableExtra(Intent.EXTRA_STREAM));
            }
        }
    }

    @Test
    public void galleryCopiesIntoMediaStoreAndCleansTheCache() throws Exception {
        // A null folder name gives null, not the cache root.
        assertNull(MessengerLib.getDcimDirectory(activity, null));
        File folder = new File(activity.getExternalCacheDir(), "Shots");
        // The returned folder lies in the external cache dir, not in DCIM, and is created on
        // demand.
        assertEquals(folder.getAbsolutePath(), MessengerLib.getDcimDirectory(activity, "Shots"));
        assertTrue(folder.isDirectory());

        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The shadow resolver hands out this stream for the first inserted image row, ending in
        // /1, so the copied bytes can be read back.
        media.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), copy);
        // The upper-case name SHOT.PNG still yields image/png, and the display name keeps the name
        // as given.
        MessengerLib.insertImageToMediaStore(activity, file("SHOT.PNG", (byte) 7, (byte) 8).getPath(), "Shots");
        // The source file does not exist, yet a video row is still inserted and left pending.
        MessengerLib.insertVideoToMediaStore(activity, new File(folder, "missing.mp4").getPath(), "Shots");

        assertArrayEquals(new byte[] {7, 8}, copy.toByteArray());
        List<ShadowContentResolver.InsertStatement> inserts = media.getInsertStatements();
        assertEquals(2, inserts.size());
        ContentValues image = inserts.get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("SHOT.PNG", image.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", image.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // RELATIVE_PATH puts the copy under DCIM/ followed by the folder name.
        assertEquals("DCIM/Shots", image.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(1).getUri());
        assertEquals("video/mp4", inserts.get(1).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(inserts.get(1).getContentValues().getAsBoolean(MediaStore.MediaColumns.IS_PENDING));
        // only the full copy is finished
        assertEquals(1, media.getUpdateStatements().size());
        // The one update clears IS_PENDING on the image row; the video row is never updated.
        assertFalse(media.getUpdateStatements().get(0).getContentValues().getAsBoolean(MediaStore.MediaColumns.IS_PENDING));

        MessengerLib.DeleteCacheFilesAndroidQ(activity, "Shots");
        assertTrue(folder.isDirectory());
        // DeleteCacheFilesAndroidQ empties the folder but keeps the folder itself.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void codecLimitIsTheFirstMp4DecoderLimit() {
        // The limit comes back as width x height text, here 352x288 for the first MP4 decoder
        // Robolectric lists.
        assertEquals("352x288", MessengerLib.GetMp4MaxWidthHeight());
    }
}
