/*
 * Bridges a Unity game to Android and Google services through static methods that act on
 * UnityPlayer.currentActivity, so a live activity is needed for nearly every call. Results go back
 * to Unity by UnitySendMessage to the "MyApplication" object, as plain strings or small JSON
 * payloads. The static block registers the class through Common.addActivityHandler, and the
 * lifecycle-named methods handle activity results, resume, permission results and configuration
 * changes. ARCore install progress is kept in three static fields that RequestInstall and onResume
 * share, so an install left pending is requested again when the activity resumes. Play Games and
 * map work is posted to Common's handler and is skipped when no Google account is signed in.
 */
package com.zalvovan.monster;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nmss.app.NmssSa;

import org.json.JSONException;
import org.json.JSONObject;

public class NativePlugin {
	/**
	 * Runs once when the class is initialised, so the registration is done before any static
	 * method here can run.
	 */
	static
	{
		Common.addActivityHandler(NativePlugin.class);
	}
	/**
	 * Tag for every Log call in this class except the media scan listener, which logs under
	 * "ExternalStorage".
	 */
	public static final String logtag = "NativePlugin";
	
	// true while an ARCore install requested from RequestInstall is pending
	public static boolean installingARCoreService = false;
	/**
	 * Callback waiting for the outcome of an install started by installAR; it is cleared right
	 * after being called, so it is answered at most once.
	 */
	private static OnResultAvailabilityAR onResultAvailabilityAR = null;
	/**
	 * Passed to ArCoreApk.requestInstall as its user-requested flag; only installAR sets it, and
	 * each handled result resets it, so a retry from onResume passes false.
	 */
	private static boolean userRequestedInstall = false;
	/**
	 * Request code given to the Play services error dialog in showGooglePlayServiceError.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	// AR Enum
	private enum ResultAvailabilityAR
	{
		/**
		 * Sent to callers only as the int in value: 0 means ready, the negatives mean install
		 * needed or unsupported, and 1 means no result yet.
		 */
		None(1),
		Ready(0),
		NeedsInstall(-1),
		Unsupported(-2);
		
		/**
		 * The initializer 1 is always replaced by the constructor argument.
		 */
		private int value = 1;
		
		ResultAvailabilityAR(int value)
		{
			this.value = value;
		}
	};

	/**
	 * Receives one of the ResultAvailabilityAR values as an int.
	 */
	private interface OnResultAvailabilityAR {
		void onResult(int val);
	}
	
	// onActivityResult
	public static void onActivityResult(int requestCode, int resultCode) {
		// Only result code 10001 is acted on, and only for the achievements and leaderboard
		// screens launched with these request codes; Unity then gets OnChannelLogout with an empty
		// payload, and every other result is ignored.
		if(10001 == resultCode) {
			if(RC_ACHIEVEMENT_UI == requestCode || RC_LEADERBOARD_UI == requestCode) {
				UnityPlayer.UnitySendMessage("MyApplication", "OnChannelLogout", "");
			}
			return;
		}		
	}
		
	// OnResume
	public static void onResume(){
		// Resuming after an INSTALL_REQUESTED outcome asks again with userRequestedInstall false,
		// which lets the stored callback receive the final result.
		if (installingARCoreService) {
			RequestInstall();			
		}
	}
	// Permmision
	public static boolean checkPermissionGranted(String permission) {
		return NativePermission.checkPermissionGranted(UnityPlayer.currentActivity, permission);
	}

	public static void requestPermission(String permission, int requestCode, NativePermission.OnRequestPermissionCallback callback) {
		NativePermission.requestPermission(UnityPlayer.currentActivity, permission, requestCode, callback);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// NativePermission handles its stored callback first, then each permission is also sent to
		// Unity as OnRequestPermission; grantResults is read at the same index, so both arrays
		// must be the same length.
		NativePermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for(int i = 0; i < permissions.length; ++i){
			Log.d(logtag,"onRequestPermissionsResult : "+ permissions[i] +", result : "+grantResults[i]);
			// A granted permission yields {"permission": name, "error":
			// NativePermission.RESULT_SUCCESS}, any other result RESULT_FAILED.
			UnityPlayer.UnitySendMessage("MyApplication", "OnRequestPermission", getPermissionResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? NativePermission.RESULT_SUCCESS : NativePermission.RESULT_FAILED));
		}
	}
	
	/**
	 * A JSONException is swallowed and whatever was put so far is still returned, so the result is
	 * never null.
	 */
	private static String getPermissionResult(String permission, int error) {
		JSONObject param = new JSONObject();
		try {
			param.put("permission", permission);
			param.put("error", error);
		}
		catch(JSONException e) {}
		return param.toString();
	}
	// AR
	private static int checkAvailabilityAR()
	{
		// Below API 24 ARCore counts as unsupported without asking ArCoreApk.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return ResultAvailabilityAR.Unsupported.value;
		}
		
		ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(UnityPlayer.currentActivity);

		ResultAvailabilityAR result = ResultAvailabilityAR.None;
		
		// Any availability other than the three listed, including the UNKNOWN states, maps to
		// Unsupported (-2).
		switch(availability)
		{
			case SUPPORTED_INSTALLED:
				result = ResultAvailabilityAR.Ready;
			break;
			
			case SUPPORTED_NOT_INSTALLED:
			case SUPPORTED_APK_TOO_OLD:
				result = ResultAvailabilityAR.NeedsInstall;
			break;
			
			default:
				result = ResultAvailabilityAR.Unsupported;
			break;
		}
		
		return result.value;
	}
	
	private static void installAR(OnResultAvailabilityAR installDel)
	{
		// Below API 24 the callback is answered at once with Unsupported and no shared state
		// changes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			installDel.onResult(ResultAvailabilityAR.Unsupported.value);
			
			return;
		}
		
		// Stored before RequestInstall because the answer may come now or only after a later
		// onResume.
		onResultAvailabilityAR = installDel;
		
		// Only this first request passes true; the retry from onResume passes false.
		userRequestedInstall = true;
		
		RequestInstall();
	}
	
	private static void RequestInstall() {
		try {
			// INSTALLED answers the callback with Ready; INSTALL_REQUESTED leaves it stored so the
			// retry can answer it.
			switch (ArCoreApk.getInstance().requestInstall(UnityPlayer.currentActivity, userRequestedInstall)) {
			case INSTALLED:						// Success
				if (onResultAvailabilityAR != null) {
					onResultAvailabilityAR.onResult(ResultAvailabilityAR.Ready.value);
					onResultAvailabilityAR = null;
				}
				
				userRequestedInstall = false;
				installingARCoreService = false;
				break;
			case INSTALL_REQUESTED:				// checked again in onResume
				userRequestedInstall = false;
				installingARCoreService = true;				
				// Returning here skips the reset below, which would drop the pending callback.
				return;
			}
		} catch (UnavailableUserDeclinedInstallationException e) {						// User Cancel			
			// A declined install reports NeedsInstall.
			if (onResultAvailabilityAR != null) {
				onResultAvailabilityAR.onResult(ResultAvailabilityAR.NeedsInstall.value);
				onResultAvailabilityAR = null;
			}
		} catch (UnavailableDeviceNotCompatibleException e) {							// Device Incompatible
			// An incompatible device is only logged; the reset below then drops the callback
			// without calling it.
			Log.e(logtag, e.getMessage());
		}

		// Reached after INSTALLED and both caught exceptions, so a finished attempt leaves no
		// pending state.
		userRequestedInstall = false;
		installingARCoreService = false;
		onResultAvailabilityAR = null;
	}
 
	// Screen Orientation change
	public static void onConfigurationChanged(Configuration newConfig) {
		// Unity receives the new size as "width|height", or an empty string when it cannot be
		// read.
		UnityPlayer.UnitySendMessage("MyApplication", "OnConfigurationChanged", getDeviceResolution());
	}
	
	/**
	 * A 1080 by 2340 panel gives "1080|2340"; without an activity, or on any exception, the result
	 * is "".
	 */
	private static String getDeviceResolution() {
		Context context = UnityPlayer.currentActivity;
		if(context != null) {
			try {
				Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();		
				Point deviceResolution = new Point();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// includes screen decorations (status bar bar/menu bar) - screen size in pixels(real height and width)
					display.getRealSize(deviceResolution);
					Log.d(logtag, "[SCREEN:NATIVE getRealSize width = " + deviceResolution.x + " height = " + deviceResolution.y);
				} 
				else {
					// Before API 17 getSize is used, which leaves out the system bars, so the
					// numbers can be smaller than on newer devices.
					display.getSize(deviceResolution);
					Log.d(logtag, "[SCREEN:NATIVE getScreenResolution width = " + deviceResolution.x + " height = " + deviceResolution.y);
				}
				return deviceResolution.x + "|" + deviceResolution.y;
			}
			catch(Exception ex) {}
		}
		return "";
	}
	
	// AvailableDataSize
	private static long CalculateAvailableStorageSize(String path) {
		// Free space is available blocks times block size, as longs; 250000 blocks of 4096 bytes
		// give 1024000000 bytes.
		StatFs statFs = new StatFs(path);
		
		long blockSize;
		long availableBlocks;

		Log.d(logtag, String.format("api level: %d, JELLY_BEAN_MR2:%d", Build.VERSION.SDK_INT,
				Build.VERSION_CODES.JELLY_BEAN_MR2));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			availableBlocks = statFs.getAvailableBlocksLong();
			blockSize = statFs.getBlockSizeLong();
		} else {
			availableBlocks = statFs.getAvailableBlocksLong();
			blockSize = statFs.getBlockSizeLong();
		}

		return availableBlocks * blockSize;
	}

	public static long GetAvailableInternalStorageSize() {
		// Measures the partition that holds Environment.getDataDirectory().
		return CalculateAvailableStorageSize(Environment.getDataDirectory().getAbsolutePath());
	}

	public static long GetAvailableExternalStorageSize() {
		String state = Environment.getExternalStorageState();
		
		// An unmounted external volume reports 0 rather than an error.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return CalculateAvailableStorageSize(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		
		return 0;
	}
	
	public static long GetAvailableStorageSize(String path) {
		// A path under the data directory counts as internal and any other path as external; only
		// the chosen volume root is measured, so "/storage/emulated/0/x" reports the whole
		// external volume.
		boolean isInternal = path.startsWith(Environment.getDataDirectory().getAbsolutePath());
		long size = isInternal ? GetAvailableInternalStorageSize() : GetAvailableExternalStorageSize();
		Log.d(logtag, String.format("%s available size: %d", isInternal ? "internal" : "external", size));
		return size;
	}
	
	// 클립보드 복사
	public static void CopyClipboard(String val)
	{
		// Stores val as an unlabelled plain-text clip, replacing the current clipboard content.
		ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, val);

        clipboard.setPrimaryClip(clip);
	}
	
	// 클립보드 읽어오기
	public static String GetClipboard()
	{
		ClipboardManager clipboardManager = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Returns "" when the clipboard is empty or its primary clip is not plain text; only the
		// first item is read.
		if(!(clipboardManager.hasPrimaryClip()))
			return "";
		
		if(clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
		{
			ClipData clip = clipboardManager.getPrimaryClip();
			if(null != clip)
			{
				ClipData.Item item = clip.getItemAt(0);
				return item.getText().toString();	
			} 
		}
		
		return "";
	}

	// 패키지 설치 여부 확인
	public static boolean isPackageInstalled(String packagename) {
		PackageManager pm = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
		boolean installed = false;
		try {
			// Any found package counts as installed; NameNotFoundException is the only
			// not-installed signal.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	// Share text
	public static void ShareText(String title, String content)
	{
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_SEND);
	    Intent chooser = Intent.createChooser(intent, title);
	
	    intent.putExtra(Intent.EXTRA_TEXT, content);
	    intent.setType("text/plain");
	    
	    Log.d(logtag, content);
	    
	    // When no app handles the send intent nothing is started and nothing is reported.
	    if(intent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) != null)
	    {
	        UnityPlayer.currentActivity.startActivity(chooser);
	    }
	}
	
	// Share image or video file
	public static void ShareImage(String title, String content, String filePath)
	{
		File file = new File(filePath);
		// The extension is the text after the last dot; with no dot lastIndexOf gives -1 and the
		// whole path is used.
		String extention = filePath.substring(filePath.lastIndexOf(".") + 1);

		// A missing file returns quietly, with no share sheet and no log.
		if(file.exists()) {
			Log.d(logtag, String.format("ShareImage : %s file exists", filePath));

			// getUriForFile needs a FileProvider declared with this authority whose paths include
			// the file, otherwise it throws.
			String authority = UnityPlayer.currentActivity.getApplicationContext().getPackageName() + ".fileprovider";
			Log.d(logtag, String.format("ShareImage : authority (%s)", authority));
			
			Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity.getApplicationContext(), authority, file);

			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.putExtra(Intent.EXTRA_TEXT, content);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType(extention.contains("mp4") ? "video/*" : "image/*");
			// Lets the receiving app read the content URI for this share.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Intent chooser = Intent.createChooser(intent, title);
			if(intent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) != null) {
				UnityPlayer.currentActivity.startActivity(chooser);
				Log.d(logtag, "ShareImage : startActivity");
			}
			else {
				Log.d(logtag, "ShareImage : startActivity failed");
			}
		}
	}

	/**
	 * Saves sourceFile to shared media and returns true on success. From API 29 it inserts a
	 * pending MediaStore row, writes through a file descriptor, then clears IS_PENDING; earlier
	 * versions copy into the public Pictures or Movies directory and ask the media scanner to
	 * index it. The collection is chosen differently: from API 29 mimeType must contain "jpeg" or
	 * "mp4", before that "image" or "video"; anything else returns false, so "image/png" fails
	 * only on newer versions.
	 */
	@RequiresApi(Build.VERSION_CODES.KITKAT)
	public static boolean CopyImage(String title, String description, String sourceFile, String targetFileName, String mimeType) {

		boolean isOverQ = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);

		if(isOverQ) {
			// Find the appropriate insertion point and insert the file into the MediaStore.

			ContentResolver context = UnityPlayer.currentActivity.getApplicationContext().getContentResolver();

			ContentValues values = new ContentValues();

			values.put(MediaStore.Images.ImageColumns.TITLE, title);
			values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, targetFileName);
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
			// IS_PENDING 1 keeps the row hidden from other apps until the write is finished.
			values.put(MediaStore.Video.Media.IS_PENDING, 1);

			Uri collection = null;

			if(mimeType.contains("jpeg")) {
				collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			}
			else if(mimeType.contains("mp4")) {
				collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
			}
			else {
				return false;
			}

			// insert returns null when no row can be created; that ends with false and nothing to
			// remove.
			Uri itemUri = context.insert(collection, values);

			if(itemUri == null) {
				return false;
			}

			try {
				ParcelFileDescriptor pfd = context.openFileDescriptor(itemUri, "w");

				if (pfd == null) {
					return false;
				}

				// try-with-resources closes the descriptor on every path, including a failed copy.
				try (ParcelFileDescriptor descriptor = pfd) {
					if(!copyFile(sourceFile , descriptor.getFileDescriptor())) {
						// The inserted entry is removed, so no pending entry is left behind.
						context.delete(itemUri, null, null);
						return false;
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				// An IOException, such as from openFileDescriptor, removes the inserted row as
				// well.
				context.delete(itemUri, null, null);
				return false;
			}

			// Now that we're finished, release the "pending" status, and allow other apps
			// to play the image.

			values.clear();
			// Only IS_PENDING is updated; the other values were already stored by insert.
			values.put(MediaStore.Video.Media.IS_PENDING, 0);
			context.update(itemUri, values, null, null);

		} else {
			File imagePath = null;

			if(mimeType.contains("image")) {
				File imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				imagePath = new File(imagesDir, targetFileName);
			}
			else if(mimeType.contains("video")) {
				File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
				imagePath = new File(moviesDir, targetFileName);
			}
			else {
				return false;
			}

			File targetParentDir = imagePath.getParentFile();

			// The mkdirs result is ignored; if the directory can't be made, the copy fails and
			// false is returned.
			targetParentDir.mkdirs();
			if(!copyFile(sourceFile, imagePath)) {
				return false;
			}

			// The scan runs asynchronously, so true is returned before it finishes; the listener
			// only logs the path and URI.
			MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[]{imagePath.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					Log.i("ExternalStorage", "Scanned " + path + ":");
					Log.i("ExternalStorage", "-> uri=" + uri);
				}
			});
		}

		return true;
	}
	// File Copy

	private static boolean copyFile(String source, FileDescriptor targetDescriptor) {
		// Closes both streams when done; any IOException, including a missing source, gives false.
		try (InputStream in = new FileInputStream(source);
			 OutputStream out = new FileOutputStream(targetDescriptor)) {
			copyFile(in, out);
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean copyFile(String source, File target) {
		// FileOutputStream creates or truncates target; a partly written file stays in place after
		// a failure.
		try (InputStream in = new FileInputStream(source);
			 OutputStream out = new FileOutputStream(target)) {
			copyFile(in, out);
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the callers
	 * close them.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException

	{
		// For a 3000-byte file, full reads give 1024, 1024 and 952 bytes before the loop stops.
		byte[] buffer = new byte[1024];

		int read;

		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
	}
	
	/**
	 * Public and not assigned in this class except by GetOpenURL's reset; it starts null, so a
	 * read before any assignment returns null.
	 */
	public static String openUrl_;
	// unity call
	public static String GetOpenURL()
	{
		// Read-and-clear: each value is handed over once, and later calls get "" until a new URL
		// is stored.
		String output = openUrl_;
		
		openUrl_ = "";
		
		return output;
	}
	
	// external call
	public static boolean OpenURL(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		// The URL opens only if some activity matches with MATCH_DEFAULT_ONLY, so the result tells
		// the caller whether anything opened.
		boolean res = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()>0;
		if(res)
			UnityPlayer.currentActivity.startActivity(intent);
		
		return res;
	}
		
	// =====================================================      Certification 
	// 인증: 초기화 - Initialize
	public static void Nmss_Initialize(String licenseKey) {
		// Hands the key unchanged to the NmssSa instance's run.
		NmssSa.getInstObj().run(licenseKey);
	}
	// 인증 정보 요청
	public static void Nmss_GetCertification(String needToSignData) {
		// getCertValue runs on a new thread and its result reaches Unity later as
		// OnApplicationCertValue; on an exception nothing is sent, so the caller gets no reply.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String certValue = NmssSa.getInstObj().getCertValue(needToSignData);
					
					UnityPlayer.UnitySendMessage("MyApplication", "OnApplicationCertValue", certValue);
				}
				catch(Exception e)
				{
					Log.d(logtag, e.getMessage());
				}
			}
		}).start();
	}
	
	// Certification Check Parameter = 공식 릴리즈 = true, 테스트 = false
	public static void Nmss_DetectCertificationError(boolean isRelease, boolean buseIntgCheck) {
		// Passes both flags unchanged to detectApkIntgError.
		NmssSa.getInstObj().detectApkIntgError(isRelease,buseIntgCheck);
	}
	
	// =====================================================      GooglePlay Game Service / SignIn
	
	private static GoogleSignInAccount getGoogleSignInAccount()
	{
		// Returns null when nobody is signed in; each Play Games method here then does nothing.
		return GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);
	}
	
	public static boolean isGoogleSignInAccount()
	{
		return (getGoogleSignInAccount()!=null);
	}
	
	/**
	 * Returns true only when Play services is unavailable and the error has a user fix, in which
	 * case the resolution dialog is shown; success and unfixable errors both return false, so
	 * false alone doesn't mean services work.
	 */
	public static boolean showGooglePlayServiceError()
	{ 
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		
		int result = googleAPI.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
		Log.d(logtag, "showGooglePlayServiceError : statusCode : "+result);
		if(result != ConnectionResult.SUCCESS)
		{
			if(googleAPI.isUserResolvableError(result))
	        {
				Dialog dialog = googleAPI.getErrorDialog(UnityPlayer.currentActivity, result, PLAY_SERVICES_RESOLUTION_REQUEST);
				dialog.show();
				
	            return true;
	        }
			
			return false;
		}
		return false;
	}

	public static void OpenGoogleMap(final String mapUri) {
		// Runs on Common's handler; a bad URI or a missing map app is swallowed, so failure is not
		// reported.
		Common.getHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					Uri uri = Uri.parse(mapUri);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
					UnityPlayer.currentActivity.startActivity(mapIntent);
				} catch(Exception e) {}
			}
		});
	}

	// =====================================================      GooglePlay Game Service / Achievement

	private static final int RC_ACHIEVEMENT_UI = 9003;
	
	/**
	 * Builds a new client from the current account on each call, or returns null when nobody is
	 * signed in.
	 */
	private static AchievementsClient getAchievementClient()
	{
		GoogleSignInAccount account = getGoogleSignInAccount();
		if(account!=null)
		{
			return Games.getAchievementsClient(UnityPlayer.currentActivity, account);
		}
		
		return null;
	}
	
	public static void achievement_show()
	{
		Common.getHandler().post(new Runnable() {
			@Override
			public void run() {
				try
				{
					AchievementsClient client = getAchievementClient();
					if(client==null)
						return;
					
					// The intent is fetched asynchronously and started with RC_ACHIEVEMENT_UI so
					// onActivityResult can match this screen's result.
					client.getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
			            @Override
			            public void onComplete(@NonNull Task<Intent> task) 
			            {
			            	if(task.isSuccessful())
			            	{
			            		Intent intent = task.getResult();
			            		UnityPlayer.currentActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
			            	}
			            	else
			            	{
			            		Log.d(logtag,"achievement_show : failed : "+task.getException().toString());
			            	}
			            }
					});
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void achievement_unlock(final String id)
	{
		Common.getHandler().post(new Runnable() {
			@Override
			public void run() {
				try
				{
					AchievementsClient client = getAchievementClient();
					if(client==null)
						return;
					
					// The returned Task is not observed, so a failed unlock goes unnoticed; only
					// exceptions thrown here are printed.
					client.unlock(id);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void achievement_unlockImmediate(final String id)
	{ 
		Common.getHandler().post(new Runnable() {
			@Override
			public void run() {
				try
				{
					AchievementsClient client = getAchievementClient();
					if(client==null)
						return;
					
					// Same guard as achievement_unlock; the unlockImmediate Task is not checked
					// either.
					client.unlockImmediate(id);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void achievement_increment(final String id, final int numSteps)
	{ 
		Common.getHandler().post(new Runnable() {
			@Override
			public void run() {
				try
				{
					AchievementsClient client = getAchievementClient();
					if(client==null)
						return;
					
					// Adds numSteps to an incremental achievement under the same signed-in guard;
					// the Task is not observed.
					client.increment(id, numSteps);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void achievement_incrementImmediate(final String id, final int numSteps)
	{
		Common.getHandler().post(new Runnable() {
			@Override
			public void run() {
				try
				{
					AchievementsClient client = getAchievementClient();
					if(client==null)
						return;
					
					// Same as achievement_increment but through incrementImmediate.
					client.incrementImmediate(id, numSteps);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	// =====================================================      GooglePlay Game Service / leaderboard
	private static final int RC_LEADERBOARD_UI = 9004;
	
	/**
	 * Like getAchievementClient, a new client per call, or null without an account.
	 */
	private static LeaderboardsClient getLeaderboardClient()
	{
		GoogleSignInAccount account = getGoogleSignInAccount();
		if(account!=null)
		{
			return Games.getLeaderboardsClient(UnityPlayer.currentActivity, account);
		}
		return null;
	}
	
	public static void leaderboard_show(String id)
	{
		Common.getHandler().post(new Runnable() {
			@Override
			public void run() {
				try
				{
					LeaderboardsClient client = getLeaderboardClient();
					if(client==null)
						return;
					
					// Opens the list of all leaderboards, started with RC_LEADERBOARD_UI so
					// onActivityResult can match it.
					client.getAllLeaderboardsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
			            @Override
			            public void onComplete(@NonNull Task<Intent> task) 
			            {
			            	if(task.isSuccessful())
			            	{
			            		Intent intent = task.getResult();
			            		UnityPlayer.currentActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
			            	}
			            	else
			            	{
			            		Log.d(logtag,"leaderboard_show : failed : "+task.getException().toString());
			            	}
			            }
					});
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void leaderbard_submitScore(final String id, final int score)
	{
		Common.getHandler().post(new Runnable() {
			@Override
			public void run() {
				try
				{
					LeaderboardsClient client = getLeaderboardClient();
					if(client==null)
						return;
					
					// The int score is widened to the long that submitScore takes; no completion
					// is observed.
					client.submitScore(id, score);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void leaderbard_submitScoreImmediate(final String id, final int score)
	{
		Common.getHandler().post(new Runnable() {
			@Override
			public void run() {
				try
				{
					LeaderboardsClient client = getLeaderboardClient();
					if(client==null)
						return;
					
					// Same as leaderbard_submitScore but through submitScoreImmediate.
					client.submitScoreImmediate(id, score);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	// For Notch Set to Screen
	public static boolean setNotch()
    {
		// Below API 28 nothing changes and false is returned.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            return false;
        }
		
        // true is returned at once, before the posted UI-thread change is applied.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        	@Override
	        public void run() {
        		WindowManager.LayoutParams lp = UnityPlayer.currentActivity.getWindow().getAttributes();
        		// SHORT_EDGES lets the window draw into the cutout area along the short screen
        		// edges.
        		lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        		UnityPlayer.currentActivity.getWindow().setAttributes(lp);
	        }
	    });

        return true;
    }

	public static void registerScreenCaptureCallback() {
		// Screen capture callbacks exist from API 34; older versions register nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			return;
		}
		Activity activity = UnityPlayer.currentActivity;
		// The callback runs on the main executor and sends OnScreenCaptured with an empty payload
		// per screenshot; each call adds one more callback.
		activity.registerScreenCaptureCallback(activity.getMainExecutor(), new Activity.ScreenCaptureCallback() {
			@Override
			public void onScreenCaptured() {
				UnityPlayer.UnitySendMessage("MyApplication", "OnScreenCaptured", "");
			}
		});
	}
}
