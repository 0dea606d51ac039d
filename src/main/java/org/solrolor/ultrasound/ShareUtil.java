/*
 * Turns file paths into content URIs and launches share or view intents for them. getFileUri picks
 * a MediaStore table by file extension; each get*ContentUri looks up the row whose DATA column
 * equals the absolute path, returns that row's URI, inserts a new row if the file exists, and
 * returns null otherwise. shareFiles, shareFile and playVideoFile instead use FileProvider URIs
 * under the authority "<package>.fileprovider" and take a QtActivity to start the intent. The two
 * share methods set a MIME type from the extensions and grant read and write access to each
 * package that queryIntentActivities returns for the chooser intent.
 */
package org.solrolor.ultrasound;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtil {
    public static Uri getFileUri(Context ctx, File file) {
        Uri uri = null;
        String filePath = file.getAbsolutePath();
        // Extension checks are case-sensitive: "clip.MP4" or "photo.jpeg" goes to the generic
        // files table.
        if(filePath.endsWith(".mp4"))
            uri = getVideoContentUri(ctx, file);
        else if(filePath.endsWith(".png") || filePath.endsWith(".jpg"))
            uri = getImageContentUri(ctx, file);
        else if(filePath.endsWith(".wav") || filePath.endsWith(".mp3"))
            uri = getAudioContentUri(ctx, file);
        else
            uri = getFileContentUri(ctx, file);
        return uri;
    }

    public static Uri getFileContentUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        // Looks up the row by exact absolute path in the DATA column; only the _ID column is
        // fetched.
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] { MediaStore.Files.FileColumns._ID }, MediaStore.Files.FileColumns.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            // _ID is in the projection, so getColumnIndex finds it.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
            // Unlike the typed lookups below, this one builds the URI through
            // getContentUri(volume, id) rather than by appending the id to a fixed path.
            Uri baseUri = MediaStore.Files.getContentUri("external", id);
            cursor.close();
            return baseUri;
        } else {
            if (cursor != null)
                cursor.close();
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.DATA, filePath);
                // insert returns the new row's URI, or null if the provider rejects the row.
                return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            } else {
                // Neither an existing row nor the file on disk, so there is nothing to point to.
                return null;
            }
        }
    }

    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null)
                cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    public static Uri getVideoContentUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/video/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null)
                cursor.close();
            if (videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    public static Uri getAudioContentUri(Context context, File audioFile) {
        String filePath = audioFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/audio/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null)
                cursor.close();
            if (audioFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * files holds paths joined by '|'. For example, "/a/1.png|/a/2.png" gives two URIs with type
     * image/png. Entries that are not regular files are skipped and do not affect the type, so if
     * none exist, an empty list is shared as image/png.
     */
    public static void shareFiles(final String title, final String files, final org.qtproject.qt.android.bindings.QtActivity activity) {
        String[] filePaths = files.split("\\|");
        boolean bAllPNG = true, bAllMp4 = true;
        Intent it = new Intent();
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < filePaths.length; i++) {
            File file = new File(filePaths[i]);
            if (file.isFile()) {
                Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file);
                if(!filePaths[i].endsWith(".png"))
                    bAllPNG = false;
                if(!filePaths[i].endsWith(".mp4"))
                    bAllMp4 = false;
                uris.add(uri);
            }
        }
        it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (bAllPNG)
            it.setType("image/png");
        else if (bAllMp4)
            it.setType("video/mp4");
        else
            it.setType("application/*");
        Intent shareIntent = Intent.createChooser(it, title);
        // Every package that queryIntentActivities returns for the chooser intent gets both read
        // and write access to each URI.
        int flag = PackageManager.MATCH_DEFAULT_ONLY;
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> shareResolveInfos = pm.queryIntentActivities(shareIntent, flag);
        for (ResolveInfo resolveInfo : shareResolveInfos) {
            String pkgName = resolveInfo.activityInfo.packageName;
            for (Uri uri : uris) {
                activity.grantUriPermission(pkgName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // The activity is started with a fresh chooser built from the same intent, not the one
        // used for the query above.
        activity.startActivity(Intent.createChooser(it, title));
    }

    /**
     * Shares one file with the same type rule and permission grants as shareFiles; if the path is
     * not a regular file, it returns without doing anything.
     */
    public static void shareFile(final String title, final String filePath, final org.qtproject.qt.android.bindings.QtActivity activity) {
        File file = new File(filePath);
        boolean isPNG = filePath.endsWith(".png"), isMp4 = filePath.endsWith(".mp4");
        if (file.isFile()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file);
            if (uri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                if (isPNG)
                    shareIntent.setType("image/png");
                else if (isMp4)
                    shareIntent.setType("video/mp4");
                else
                    shareIntent.setType("application/*");
                Intent shareTo = Intent.createChooser(shareIntent, title);
                int flag = PackageManager.MATCH_DEFAULT_ONLY;
                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> shareResolveInfos = pm.queryIntentActivities(shareTo, flag);
                for (ResolveInfo resolveInfo : shareResolveInfos) {
                    String pkgName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(pkgName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                activity.startActivity(shareTo);
            }
        }
    }

    /**
     * Opens the file in a viewer, always as video/mp4 whatever its extension, and gives the viewer
     * read access through the intent flag; the file's existence is not checked first.
     */
    public static void playVideoFile(final String filePath, final org.qtproject.qt.android.bindings.QtActivity activity) {
        File file = new File(filePath);
        Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file);
        if (uri != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/mp4");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        }
    }
}
