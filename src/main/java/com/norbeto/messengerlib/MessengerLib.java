/*
 * Bridges a host app to sharing targets and to the device gallery. Each public static method takes
 * an Activity plus text or a file path, turns local files into content URIs through getFileUri,
 * and then either calls the Facebook SDK or launches an intent. getFileUri relies on a
 * FileProvider whose authority is the application package followed by ".provider", so every file
 * passed in must lie in a directory that provider exposes. saveMedia copies a file into DCIM
 * through MediaStore on Android Q and later, and GetMp4MaxWidthHeight reads a decoder limit from
 * the system codec list; no state is kept between calls.
 */
package com.norbeto.messengerlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Xml;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;

public class MessengerLib {
	/**
	 * Request code handed to the Messenger share call, so the result reaches the Activity's
	 * onActivityResult with this value; the story intents below use 0 instead.
	 */
	private static final int REQUEST_CODE_SHARE_TO_MESSENGER = 1;

	public static void SendShareMessage(final Activity activity, String text, String url) {
		Log.i("Messenger", "start share" + text + url);
		// Uri.parse accepts any string without validating it, so whether the link is usable is
		// left to canShow below.
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(url))
				.setQuote(text)
				.build();
		// This instance is built only to ask canShow; the share itself goes through the static
		// show call, and when canShow is false nothing happens and nothing is reported.
		MessageDialog dialog = new MessageDialog(activity);
		if (dialog.canShow(content)) {
			MessageDialog.show(activity, content);
		}
	}

	public static void ShareImageToMessenger(final Activity activity, String imagepath) {
		File mediaFile = new File(imagepath);
		// getUriForFile throws if the path lies outside the provider's configured directories, so
		// the existence check below is only logged and never stops the share.
		Uri photoURI = getFileUri(activity, mediaFile);

		Log.e("Messenger", mediaFile.exists() ? "file exist" : "file not exist");
		// The MIME type is fixed to JPEG whatever the file's real format.
		ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(photoURI, "image/jpeg").build();

		// No installed check precedes this call, unlike the video variant, so what happens without
		// Messenger is left to MessengerUtils.
		MessengerUtils.INSTANCE.shareToMessenger(activity, REQUEST_CODE_SHARE_TO_MESSENGER, shareToMessengerParams);
	}

	public static void ShareImageToFacebook(final Activity activity, String imagepath, String APPID) {

		File mediaFile = new File(imagepath);
		Uri uri = getFileUri(activity, mediaFile);

		// The file goes in as the intent's data with a read grant, so the receiving app can open a
		// URI it could not otherwise reach, and APPID travels as the platform application id
		// extra.
		Intent intent = new Intent("com.facebook.stories.ADD_TO_STORY");
		intent.setDataAndType(uri, "image/jpeg");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", APPID);

		// A null resolve result means no installed activity handles the story action, which is
		// treated as the app being absent.
		if (activity.getPackageManager().resolveActivity(intent, 0) != null) {

			activity.startActivityForResult(intent, 0);
		} else {
			// Facebook is not installed: open its store page instead
			try {
				// The market scheme is tried first; if no store app handles it, the
				// ActivityNotFoundException falls back to the web URL, and any failure of that
				// fallback is swallowed by the outer catch so this method does not throw here.
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.katana")));

				} catch (ActivityNotFoundException anfe) {

					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.katana")));
				}
			} catch (Throwable e) {

			}
		}

	}

	/**
	 * Same story intent as ShareImageToFacebook but for MP4 video; true only when an activity
	 * resolved and was started, false otherwise, with no store fallback.
	 */
	public static boolean ShareVideoToFacebook(final Activity activity, String videopath, String APPID) {

		File mediaFile = new File(videopath);
		Uri uri = getFileUri(activity, mediaFile);

		Intent intent = new Intent("com.facebook.stories.ADD_TO_STORY");
		intent.setDataAndType(uri, "video/mp4");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", APPID);

		if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
			activity.startActivityForResult(intent, 0);
			return true;
		}
		return false;
	}

	public static boolean ShareVideoToInstagram(Activity activity, String videopath) {
		File mediaFile = new File(videopath);
		Uri uri = getFileUri(activity, mediaFile);

		// This story action carries no application id extra, unlike the Facebook ones; the boolean
		// result follows the same resolve rule.
		Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
		intent.setDataAndType(uri, "video/mp4");

		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
			activity.startActivityForResult(intent, 0);
			return true;
		}
		return false;
	}

	public static boolean ShareVideoToMessenger(final Activity activity, String videopath) {
		// A false result means the share was never attempted; true only means the share call was
		// made, not that the user finished it.
		if (!MessengerUtils.INSTANCE.hasMessengerInstalled(activity)) {

			return false;
		}
		File mediaFile = new File(videopath);
		Uri videoURI = getFileUri(activity, mediaFile);

		Log.i("Messenger", mediaFile.exists() ? "file exist" : "file not exist");
		ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(videoURI, "video/mp4").build();

		MessengerUtils.INSTANCE.shareToMessenger(activity, REQUEST_CODE_SHARE_TO_MESSENGER, shareToMessengerParams);
		return true;
	}

	public static void SystemShare(Activity activity, String title, String content) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		// createChooser makes the system show the picker every time, with title as its heading,
		// instead of reusing a default app.
		activity.startActivity(Intent.createChooser(intent, title));
	}

	public static void SystemShareImage(Activity activity, String title, String imagepath) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/*");
		// 结果返回后，仍然保留对所分享资源的访问权
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		File mediaFile = new File(imagepath);
		Uri photoURI = getFileUri(activity, mediaFile);
		// The image travels as a content URI in EXTRA_STREAM rather than as a path, so receivers
		// read it through the provider.
		intent.putExtra(Intent.EXTRA_STREAM, photoURI);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	public static void SystemShareVideo(Activity activity, String title, String videopath) {
		File mediaFile = new File(videopath);
		Uri videoURI = getFileUri(activity, mediaFile);

		// ShareCompat assembles the send intent with the video URI and MP4 type and opens a
		// chooser headed by title.
		ShareCompat.IntentBuilder.from(activity)
				.setStream(videoURI)
				.setType("video/mp4")
				.setChooserTitle(title)
				.startChooser();
	}

	/*
	获取一个dcim子文件夹下的绝对路径
	 */
	public static String getDcimDirectory(Activity activity, String directory) {
		// A null name yields null, so callers must check before building paths on the result.
		if (directory == null) {
			return null;
		}
		File dcimFolder;
		// From Q on, the folder is made under the app's external cache, not DCIM; saveMedia with
		// the same folder name then places a copy under DCIM/folder, and DeleteCacheFilesAndroidQ
		// clears this cache folder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			dcimFolder = new File(activity.getExternalCacheDir(), directory);
		} else {
			String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
			dcimFolder = new File(dcimPath, directory);
		}

		// The mkdirs result is not checked, so the absolute path is returned whether or not the
		// folder could be created.
		if (!dcimFolder.exists()) {
			dcimFolder.mkdirs();
		}
		return dcimFolder.getAbsolutePath();
	}

	/**
	 * Authority is the package plus ".provider", e.g. package com.example.game gives
	 * com.example.game.provider; it must match the FileProvider declared in the manifest, or
	 * getUriForFile throws.
	 */
	private static Uri getFileUri(Context context, File file) {
		String packageName = context.getApplicationContext().getPackageName();
		String providerName = packageName + ".provider";
		Log.i("Messenger", providerName);
		return FileProvider.getUriForFile(context,
				providerName,
				file);
	}

	public static void insertImageToMediaStore(Activity activity, String fileAbsolutePath, String SubFolder) {
		// Type 1 selects the image branch of saveMedia; any other value takes the video branch.
		saveMedia(activity, fileAbsolutePath, SubFolder, 1);
	}

	public static void insertVideoToMediaStore(Activity activity, String fileAbsolutePath, String SubFolder) {
		saveMedia(activity, fileAbsolutePath, SubFolder, 2);
	}

	/**
	 * 保存到系统的MediaStore.
	 *
	 * @param activity
	 * @param fileAbsolutePath
	 * @param folderName
	 * @param type 1 for an image, otherwise a video
	 */
	public static void saveMedia(Activity activity, String fileAbsolutePath, String folderName, int type) {
		// Below Android Q the method does nothing; on those releases getDcimDirectory already
		// returns a path inside public DCIM.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Log.i("Messenger", "saveMedia " + folderName + " " + fileAbsolutePath);
			File file = new File(fileAbsolutePath);
			String fileName = file.getName();
			ContentValues values = new ContentValues();
			//设置文件名
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.TITLE, fileName);
			// DATE_ADDED is in seconds, hence the division, while DATE_TAKEN below is in
			// milliseconds; e.g. a clock of 12345678 ms stores 12345.
			values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
			//设置文件插入时间
			values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
			Uri uriTarget = null;
			// The item lands in DCIM/folderName, e.g. folder Shots gives DCIM/Shots.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + folderName);
			// While pending, the row stays hidden from other apps; the flag is cleared only after
			// a full copy.
			values.put(MediaStore.MediaColumns.IS_PENDING, true);
			if (type == 1) {
				// Collection and MIME type follow the type argument and the file extension, never
				// the file content.
				values.put(MediaStore.MediaColumns.MIME_TYPE, getPhotoMimeType(fileAbsolutePath));
				uriTarget = activity.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				values.put(MediaStore.MediaColumns.MIME_TYPE, getVideoMimeType(fileAbsolutePath));
				uriTarget = activity.getContentResolver().insert(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			}
			Log.i("Messenger", "saveMedia " + (uriTarget != null ? uriTarget.getPath() : null));
			// insert returns null when the provider refuses the row, and then nothing is copied.
			if (uriTarget != null) {
				try {
					// WriteFileToStream closes the output stream itself; a false result, like an
					// exception thrown here by openOutputStream or update, deletes the row.
					if (WriteFileToStream(new File(fileAbsolutePath),
							activity.getContentResolver().openOutputStream(uriTarget))) {
						// The same ContentValues is reused, so every column is rewritten together
						// with the cleared pending flag.
						values.put(MediaStore.MediaColumns.IS_PENDING, false);
						activity.getContentResolver().update(uriTarget, values, null, null);
					} else {
						activity.getContentResolver().delete(uriTarget, null, null);
					}
				} catch (Exception e) {
					Log.e("Unity", "Exception:", e);
					activity.getContentResolver().delete(uriTarget, null, null);
				}
			}
		}
	}

	private static String getPhotoMimeType(String path) {
		// Only the lowercased suffix is tested, without a dot, so "PHOTO.PNG" gives image/png, and
		// anything unrecognised, such as webp, stays image/jpeg.
		String name = path.toLowerCase();
		String mime = "image/jpeg";
		if (name.endsWith("jpg")) {
			mime = "image/jpeg";
		} else if (name.endsWith("jpeg")) {
			mime = "image/jpeg";
		} else if (name.endsWith("png")) {
			mime = "image/png";
		} else if (name.endsWith("gif")) {
			mime = "image/gif";
		}
		return mime;
	}

	private static String getVideoMimeType(String path) {
		// Same suffix rule: ".3GP" gives video/3gp, and every other ending, such as mov, stays
		// video/mp4.
		String name = path.toLowerCase();
		String mime = "video/mp4";
		if (name.endsWith("mp4")) {
			mime = "video/mp4";
		} else if (name.endsWith("mpeg4")) {
			mime = "video/mp4";
		} else if (name.endsWith("3gp")) {
			mime = "video/3gp";
		}
		return mime;
	}

	/**
	 * Copies in 1024-byte chunks until read returns a non-positive count, and closes both streams
	 * in finally on every path; true means the whole file was written, false means an exception,
	 * e.g. a missing source file, was logged and swallowed.
	 */
	private static boolean WriteFileToStream(File file, OutputStream out) {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = is.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (Exception e) {
			Log.e("Unity", "Exception:", e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				Log.e("Unity", "Exception:", e);
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				Log.e("Unity", "Exception:", e);
			}
		}
		return false;
	}

	/**
	 * Only files directly inside the cache subfolder are removed; the folder stays, and nested
	 * folders go only if already empty, since File.delete does not recurse; below Q nothing is
	 * touched.
	 */
	public static void DeleteCacheFilesAndroidQ(Activity activity, String sSubDir) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			File file = new File(activity.getExternalCacheDir(), sSubDir);

			if (file.isDirectory())//如果是个文件夹,删除里面的内容,而非文件夹
			{
				String[] children = file.list();//获取文件夹中类容的一个字符串数组
				for (int i = 0; i < children.length; i++) {

					new File(file, children[i]).delete();//删除子文件中的内容
				}
			}
			// Logged even when the path was not a directory and nothing was removed.
			Log.e("Unity", "delete dir " + sSubDir);
		}
	}

	/**
	 * Returns the max attribute of the first Limit found for the video/mp4v-es decoder, as written
	 * in the file, or null when the file cannot be opened or no such Limit appears.
	 */
	public static String GetMp4MaxWidthHeight() {

		String xmlPath = "/system/etc/media_codecs.xml";

		File xmlFile = new File(xmlPath);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(xmlFile);
		} catch (Exception e) {
			// an unreadable codec list leaves fis null
		}
		if (fis != null) {
			// readXML closes the stream, so it is not closed here.
			return readXML(fis, "video/mp4v-es");
		}
		return null;
	}

	/**
	 * Element and attribute names that readXML matches case-insensitively.
	 */
	private static final String XML_DECODERS = "Decoders";
	private static final String XML_MEDIACODEC = "MediaCodec";
	private static final String XML_LIMIT = "Limit";
	private static final String XML_MAX = "max";
	private static final String XML_TYPE = "type";

	private static String readXML(InputStream is, String keyInfo) {

		XmlPullParser parser = Xml.newPullParser();
		String res = null;

		try {
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();

			// The two flags form a small state machine: rightDecoders turns on at a Decoders start
			// tag, rightCodec at a MediaCodec inside it whose type equals keyInfo, and the next Limit
			// then ends the search.
			boolean rightCodec = false;
			boolean rightDecoders = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// getName is null on non-tag events, and equalsIgnoreCase on null returns false,
				// so those events match nothing.
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:

					if (XML_DECODERS.equalsIgnoreCase(name)) {
						rightDecoders = true;
					} else if (XML_MEDIACODEC.equalsIgnoreCase(name) && rightDecoders) {
						String codecType = parser.getAttributeValue(null, XML_TYPE);
						if (keyInfo.equalsIgnoreCase(codecType)) {
							rightCodec = true;
						}
					} else if (XML_LIMIT.equalsIgnoreCase(name) && rightCodec) {
						// The first Limit after the match is taken whatever its name attribute, so
						// the result is whichever limit the file lists first for that codec.
						res = parser.getAttributeValue(null, XML_MAX);
						Log.i("Unity", keyInfo + " supportMax: " + res);

						return res;
					}
					break;

				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			// On a parse error res keeps whatever it held, null unless a Limit was already found.
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return above.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

	/**
	 * Does nothing; the other methods take their Activity directly and need no setup.
	 */
	public static void Init(Activity activity) {}
}
