/*
 * Checks whether Facebook's share dialog can be shown, builds it from the text, url and optional
 * image_url extras, and reports the dialog's result to Unity. The callback name is kept in a field
 * because onCreate receives it but onActivityResult needs it later. If the dialog can't be shown,
 * the activity reports FB_UNAVAILABLE and finishes at once; otherwise it stays open until the
 * result arrives.
 */
package com.Lanrivik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;
import com.unity3d.player.UnityPlayer;

// Started by SharingManager.SendFBPost: shows Facebook's share dialog and tells Unity how it went.
public class FBSharingManager extends Activity
{
    private String m_CallbackName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle data = getIntent().getExtras();
        m_CallbackName = data.getString("callbackName");

        if(!FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
        {
            UnityPlayer.UnitySendMessage(m_CallbackName, "SharingFailed", "FB_UNAVAILABLE");
            finish();
            // Returning here keeps the builder from running once the activity is finishing.
            return;
        }

        FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(this)
                .setDescription(data.getString("text"))
                .setLink(data.getString("url"));
        if(data.containsKey("image_url"))
        {
            builder.setPicture(data.getString("image_url"));
        }
        builder.build().present();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a dismissed dialog, is reported as
        // POST_CANCELLED.
        if(RESULT_OK == resultCode)
        {
            UnityPlayer.UnitySendMessage(m_CallbackName, "SharingSuccess", "POST_SENT");
        }
        else
        {
            UnityPlayer.UnitySendMessage(m_CallbackName, "SharingFailed", "POST_CANCELLED");
        }

        finish();
    }
}
