// Stand-in for the Facebook SDK's FacebookDialog (its share dialog runs in the Facebook app, which is
// not here): only the members the plug-ins call. It asks the package manager for the Facebook app and
// hands the share content to it.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FacebookDialog
{
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final int REQUEST_CODE = 1;

    public enum ShareDialogFeature
    {
        SHARE_DIALOG
    }

    private final Activity m_Activity;
    private final Intent m_Intent;

    private FacebookDialog(Activity activity, Intent intent)
    {
        m_Activity = activity;
        m_Intent = intent;
    }

    private static Intent NewShareIntent()
    {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(FACEBOOK_PACKAGE);
    }

    /**
     * This stub ignores features, unlike the Facebook SDK, which checks that the installed app
     * supports each one.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features)
    {
        return null != NewShareIntent().resolveActivity(context.getPackageManager());
    }

    // Starts the Facebook app's share dialog; its answer comes back to the activity's onActivityResult.
    public void present()
    {
        m_Activity.startActivityForResult(m_Intent, REQUEST_CODE);
    }

    public static class ShareDialogBuilder
    {
        private final Activity m_Activity;
        private final Intent m_Intent = NewShareIntent();

        public ShareDialogBuilder(Activity activity)
        {
            m_Activity = activity;
        }

        public ShareDialogBuilder setDescription(String description)
        {
            m_Intent.putExtra(Intent.EXTRA_TEXT, description);
            return this;
        }

        public ShareDialogBuilder setLink(String link)
        {
            m_Intent.putExtra("link", link);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture)
        {
            m_Intent.putExtra("picture", picture);
            return this;
        }

        public FacebookDialog build()
        {
            return new FacebookDialog(m_Activity, m_Intent);
        }
    }
}
