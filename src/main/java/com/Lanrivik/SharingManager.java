/*
 * Bridges calls from Unity scripts to Android sharing: saving an image to the gallery or media
 * store, starting the email and Facebook share activities, and checking whether those are
 * available. Results go back through UnityPlayer.UnitySendMessage to the object named in
 * m_CallbackName, as "SharingSuccess" or "SharingFailed" with a status string, so InitCallback
 * must run before any other call. The static fields m_Scanner, m_File and m_ImagePath hold one
 * pending scan between ScanImage and its scanner callbacks, so each new scan replaces the previous
 * one's references.
 */
package com.Lanrivik;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import com.facebook.widget.FacebookDialog;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;

public class SharingManager
{
    /**
     * Name of the Unity GameObject that receives every result; it stays empty until InitCallback
     * sets it.
     */
    public static String m_CallbackName = "";
    /**
     * Kept static so the anonymous client can call scanFile and disconnect on the same connection
     * that ScanImage opened.
     */
    public static MediaScannerConnection m_Scanner = null;
    public static File m_File = null;
    public static String m_ImagePath = null;

    public static void InitCallback(String callback)
    {
        m_CallbackName = callback;
    }

    public static String GetPhotoGalleryPath()
    {
        File photoLibrary = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The trailing slash lets callers append a file name directly, e.g. ".../DCIM/Camera/" +
        // "shot.png".
        return photoLibrary.getAbsolutePath() + "/Camera/";
    }

    /**
     * Indexes an existing file so the gallery shows it, and reports asynchronously: connect
     * triggers onMediaScannerConnected, which starts the scan, and onScanCompleted reports and
     * disconnects.
     */
    public static void ScanImage(String absolutePath)
    {
        m_File = new File(absolutePath);
        m_ImagePath = absolutePath;

        m_Scanner = new MediaScannerConnection(UnityPlayer.currentActivity,
                new MediaScannerConnection.MediaScannerConnectionClient()
                {
                    @Override
                    public void onMediaScannerConnected()
                    {
                        // A null MIME type lets the scanner infer the type from the file
                        // extension.
                        m_Scanner.scanFile(m_ImagePath, null);
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri)
                    {
                        // Success is judged by whether the file exists, not by whether the scanner
                        // returned a uri.
                        if(m_File.exists())
                        {
                            UnityPlayer.UnitySendMessage(m_CallbackName, "SharingSuccess", "IMAGE_SAVED");
                            Log.i("ExternalStorage", " Scanned " + m_ImagePath + ":");
                            Log.i("ExternalStorage", " -> uri=" + uri);
                        }
                        else
                        {
                            UnityPlayer.UnitySendMessage(m_CallbackName, "SharingFailed", "FILE_DOESNT_EXIST");
                        }

                        // Disconnects after reporting in either branch, so each ScanImage opens
                        // and closes one connection.
                        m_Scanner.disconnect();
                    }
                });

        m_Scanner.connect();
    }

    /**
     * Copies the image into the MediaStore with an empty title and description; insertImage
     * returns the new entry's URL or null, and the result is reported before this method returns.
     */
    public static void SaveImageToLibrary(String absolutePath)
    {
        try
        {
            String url = android.provider.MediaStore.Images.Media.insertImage(
                    UnityPlayer.currentActivity.getContentResolver(), absolutePath, "", "");

            if(null != url)
            {
                UnityPlayer.UnitySendMessage(m_CallbackName, "SharingSuccess", "IMAGE_SAVED");
            }
            else
            {
                UnityPlayer.UnitySendMessage(m_CallbackName, "SharingFailed", "IMAGE_NOT_SAVED");
            }
        }
        catch (FileNotFoundException e)
        {
            UnityPlayer.UnitySendMessage(m_CallbackName, "SharingFailed", "FILE_DOESNT_EXIST");
            e.printStackTrace();
        }
    }

    /**
     * Sends nothing itself; it packs the arguments into a Bundle for EmailSharingManager and
     * passes the callback name along so that activity can report back.
     */
    public static void SendEmail(String receivers, String subject, String body, boolean attachPhoto, String path, String caption, String tags, boolean isHTML)
    {
        Intent emailPage = new Intent(UnityPlayer.currentActivity, EmailSharingManager.class);

        Bundle data = new Bundle();
        data.putString("receivers", receivers);
        data.putString("subject", subject);
        data.putString("body", body);
        data.putBoolean("hasAttachment", attachPhoto);
        data.putString("attachmentPath", path);
        data.putString("callbackName", m_CallbackName);
        data.putBoolean("isHTML", isHTML);

        emailPage.putExtras(data);

        UnityPlayer.currentActivity.startActivity(emailPage);
    }

    /**
     * Builds an intent that is never sent, only to ask the PackageManager whether any activity
     * handles an HTML send; resolveActivity returns null when none does.
     */
    public static boolean CanSendEmail()
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("body"));

        ComponentName emailActivity = emailIntent.resolveActivity(UnityPlayer.currentActivity.getPackageManager());

        return null != emailActivity;
    }

    public static boolean CanFBPost()
    {
        return FacebookDialog.canPresentShareDialog(UnityPlayer.currentActivity,
                                                    FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
    }

    /**
     * The title is stored under the "url" key, and "image_url" is added only for a non-null,
     * non-empty path, so otherwise the key is absent for FBSharingManager.
     */
    public static void SendFBPost(String message, String title, String imagePath)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, FBSharingManager.class);

        Bundle data = new Bundle();
        data.putString("callbackName", m_CallbackName);
        data.putString("text", message);
        data.putString("url", title);
        if(imagePath != null && imagePath.length() > 0)
        {
            data.putString("image_url", imagePath);
        }

        intent.putExtras(data);
        UnityPlayer.currentActivity.startActivity(intent);
    }
}
