/*
 * Starts the camera, gallery and crop activities from an Activity and turns their output into
 * local files. The result arrives later in onActivityResult, so callers keep the File returned by
 * doTakePhoto or doCropPhoto: the other app writes into it. When a permission is missing, the
 * method asks for it and returns null or does nothing, so the call has to be repeated after the
 * grant. Gallery results become paths through getNoCropPath, and compress shrinks any image into a
 * new JPEG.
 */
package cc.raldebex.raldebex.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Camera, gallery and crop for result codes 168, 169 and 170; permission requests 171 (camera)
 * and 172 (storage). Files go to the external cache's download/ folder, which the FileProvider
 * exposes.
 */
public class PhotoUtil {

    /**
     * Upper bound in pixels for the longer side of a compressed image.
     */
    private static final int MAX_SIDE = 1280;

    public static File doTakePhoto(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 171 lets onRequestPermissionsResult recognise this request; no file is
            // created until the permission is granted.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 171);
            return null;
        }
        File file = newFile(activity, "photo_");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size picture to this file through a content URI instead of
        // returning a thumbnail.
        putOutput(activity, intent, file);
        activity.startActivityForResult(intent, 168);
        return file;
    }

    public static void doPickPhotoFromGallery(Activity activity) {
        // Reading a gallery image needs storage read permission; request code 172 marks the
        // callback.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 172);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 169);
    }

    public static File doCropPhoto(Activity activity, Uri uri) {
        File file = newFile(activity, "crop_");
        if ("file".equals(uri.getScheme())) {
            try {
                uri = providerUri(activity, new File(uri.getPath()));
            } catch (IllegalArgumentException e) {
                // outside the provider's paths: the crop app gets the file address
            }
        }
        // If no installed activity answers this action, startActivityForResult throws
        // ActivityNotFoundException.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Asks for a square crop scaled to 300x300.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        // With return-data false the result goes to the output file, not into a bitmap in the
        // result extras.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        putOutput(activity, intent, file);
        activity.startActivityForResult(intent, 170);
        return file;
    }

    /** The gallery result as a file path: the file itself, the media store's path, or a cached copy. */
    public static String getNoCropPath(Context context, Intent data) {
        Uri uri = data.getData();
        // A result with no data URI leaves nothing to resolve.
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            // For media store rows the DATA column holds a file path; other providers may lack the
            // column or give null, which falls through to the copy.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getString(0) != null) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // a provider without a path column: copy the stream instead
        }
        File file = newFile(context, "pick_");
        try {
            // openInputStream can return null, which ends in the catch and returns null.
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return file.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    /** A JPEG copy whose longer side is at most MAX_SIDE, or null when the file is no image. */
    public static File compress(File file, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions without allocating pixels; a file that is not
        // an image leaves them non-positive.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample size doubles until the longer side fits: 4000 px needs a sample size of 4,
        // giving 1000 px.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        // The decoder works in powers of two, which is why the sample size doubles.
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        File out = newFile(context, "compress_");
        try {
            FileOutputStream fos = new FileOutputStream(out);
            // The output is JPEG at quality 80, whatever the source format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            // Recycling in finally frees the pixels on success and on failure alike; only the file
            // is returned.
            bitmap.recycle();
        }
    }

    private static File newFile(Context context, String prefix) {
        File dir = new File(context.getExternalCacheDir(), "download");
        // The mkdirs result is not checked; a folder that already exists is fine.
        dir.mkdirs();
        // Names use the current millisecond, so two calls with the same prefix in the same
        // millisecond share a file.
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }

    private static void putOutput(Context context, Intent intent, File file) {
        Uri uri = providerUri(context, file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Grant flags apply to the intent's data and ClipData URIs, not to extras, so the output
        // URI also goes into ClipData to let the receiving app write it.
        intent.setClipData(ClipData.newRawUri(null, uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private static Uri providerUri(Context context, File file) {
        // The authority must match a registered FileProvider; a file outside its configured paths
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".UpdateFilePrivider.provider", file);
    }
}
