/*
 * Reads the mail fields from the starting intent's extras, builds an ACTION_SEND intent from them,
 * and either opens a matching email app or reports to Unity that there is none. Unity is told
 * through the game object named by the callbackName extra, and EMAIL_OPENED is sent as soon as the
 * email app is started, not after the mail goes out. The activity finishes inside onCreate in both
 * cases.
 */
package com.Lanrivik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.unity3d.player.UnityPlayer;

import java.io.File;

// Started by SharingManager.SendEmail: hands the mail to an email app and tells Unity how it went.
public class EmailSharingManager extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle data = getIntent().getExtras();
        String callbackName = data.getString("callbackName");
        String body = data.getString("body");

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The receivers string is split on commas with the whitespace around them dropped, so
        // "a@x, b@x" becomes the two addresses "a@x" and "b@x".
        emailIntent.putExtra(Intent.EXTRA_EMAIL, data.getString("receivers").split("\\s*,\\s*"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, data.getString("subject"));
        if(data.getBoolean("isHTML"))
        {
            emailIntent.setType("text/html");
            // Html.fromHtml turns the markup into styled text, so "<b>Score</b>" arrives as the
            // characters "Score" carrying a bold span.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }
        else
        {
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if(data.getBoolean("hasAttachment"))
        {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(data.getString("attachmentPath"))));
        }

        // resolveActivity gives null when no installed activity takes this action and type;
        // checking first avoids the ActivityNotFoundException that startActivity would throw.
        if(null == emailIntent.resolveActivity(getPackageManager()))
        {
            UnityPlayer.UnitySendMessage(callbackName, "SharingFailed", "NO_EMAIL_APP");
        }
        else
        {
            startActivity(emailIntent);
            UnityPlayer.UnitySendMessage(callbackName, "SharingSuccess", "EMAIL_OPENED");
        }

        finish();
    }
}
