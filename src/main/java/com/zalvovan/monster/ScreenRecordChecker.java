package com.zalvovan.monster;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * 스크린 녹화 확인 Class
 */
public abstract class ScreenRecordChecker {

    /**
     * 스크린샷 or 녹화 확인 Listener 인터페이스
     */
    public interface ScreenshotDetectionListener {
        /**
         * 스크린 녹화로 인해서 스크린샷 파일 생성됨
         * @param path 파일 경로(또는 파일명)
         */
        void onScreenRecordScreenshot(String path);

        /**
         * 스크린 녹화로 인해서 동영상 파일 생성됨
         * @param path 파일 경로(또는 파일명)
         */
        void onScreenRecordMovie(String path);
    }

    private static final String TAG = "ScreenRecordChecker";

    private ScreenshotDetectionListener listener = null;
    private ContentObserver contentObserver = null;

    /**
     * Activity 구해오기
     * @return Activity 객체
     */
    abstract Activity getActivity();

    /**
     * 스크린샷 or 녹화 확인 Listener 설정
     * @param listener Listener 인터페이스
     */
    public void setListener(ScreenshotDetectionListener listener) {
        Log.v(TAG, "setListener : " + listener);
        this.listener = listener;
    }

    /**
     * 스크린샷 or 녹화 확인 시작 (단, Listener 가 있어야 한다.)<br>
     * 확인을 끝낼 때는 stopCheck 호출 필요.
     */
    public void startCheck() {
        Log.v(TAG, "startCheck");

        // Observer callbacks are delivered on the main looper, so the listener methods run on the
        // UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        contentObserver = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                Log.v(TAG, "deliverSelfNotifications");
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                Log.v(TAG, "onChange : " + selfChange);
                super.onChange(selfChange);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.v(TAG, "onChange : " + selfChange + ", uri : " + uri);
                super.onChange(selfChange, uri);

                String scheme = uri.getScheme();
                if (!scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    return;
                }

                ContentResolver contentResolver = getActivity().getContentResolver();
                String mimeType = contentResolver.getType(uri);
                Log.v(TAG, "mimeType : " + mimeType);
                if (mimeType == null) {
                    return;
                }

                // Only the top-level type before the slash is compared. For example, "image/png"
                // gives "image" and "video/mp4" gives "video"; every other type is ignored.
                String[] split = mimeType.split("/");
                String type = split[0];
                boolean isImage = type.equals("image");
                boolean isVideo = type.equals("video");

                // 이미지 또는 비디오인 경우가 아니면 돌아간다.
                if (!(isImage || isVideo)) {
                    return;
                }

                // The listener may receive either form. With read permission it gets a display
                // name, or null if the query finds no row for a video; an image whose name does
                // not contain "screenshot" is no screenshot and is ignored. Without read
                // permission it gets the content URI string.
                String filePath = null;
                // Read Permission 이 있을때는 파일명을 구한다.
                if (isReadExternalStoragePermissionGranted()) {
                    filePath = getFilePathFromContentResolver(getActivity(), uri);
                    if (isImage && !isScreenshotPath(filePath)) {
                        return;
                    }

                // Read Permission 이 없을때는 URI 값으로 넣는다.
                } else {
                    filePath = uri.toString();
                }

                Log.v(TAG, "path : " + filePath);
                if (isImage) {
                    onScreenRecordScreenshot(filePath);

                } else if (isVideo) {
                    onScreenRecordMovie(filePath);
                }
            }
        };

        // One observer watches both the image and the video collections, including descendant
        // URIs, so a change to any single item arrives in onChange.
        Activity activity = getActivity();
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        activity.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    /**
     * 스크린샷 or 녹화 확인 종료
     */
    public void stopCheck() {
        Log.v(TAG, "stopCheck");

        // If startCheck has never run, there is no observer to unregister.
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    /**
     * 스크린 녹화로 인해서 스크린샷 파일 생성됨
     * @param path 파일 경로(또는 파일명)
     */
    private void onScreenRecordScreenshot(String path) {
        Log.v(TAG, "onScreenRecordScreenshot : " + path);
        // Events that arrive before setListener are dropped, not queued.
        if (listener != null) {
            listener.onScreenRecordScreenshot(path);
        }
    }

    /**
     * 스크린 녹화로 인해서 동영상 파일 생성됨
     * @param path 파일 경로(또는 파일명)
     */
    private void onScreenRecordMovie(String path) {
        Log.v(TAG, "onScreenRecordMovie : " + path);
        if (listener != null) {
            listener.onScreenRecordMovie(path);
        }
    }

    /**
     * 경로에 "screenshot" 이 포함되어 있는지 여부
     * @param path path
     * @return boolean
     */
    private boolean isScreenshotPath(String path) {
        return (path != null && path.toLowerCase().contains("screenshot"));
    }

    /**
     * Uri 값으로부터 파일명 구하기
     * @param context Context 객체
     * @param uri Uri 객체
     * @return file name
     */
    private String getFilePathFromContentResolver(Context context, Uri uri) {
        String result = null;
        // Only DISPLAY_NAME is requested, so the result is a file name rather than a full
        // path.
        try (Cursor cursor = context.getContentResolver()
                .query(uri, new String[] { MediaStore.Images.Media.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                result = cursor.getString(column_index);
            }
        } catch (IllegalStateException e) {
        }
        return result;
    }

    /**
     * Read Permission 이 있는지 여부
     * @return boolean
     */
    private boolean isReadExternalStoragePermissionGranted() {
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
}
