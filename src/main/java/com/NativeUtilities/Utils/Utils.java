package com.NativeUtilities.Utils;

import android.app.ProgressDialog;

import com.unity3d.player.UnityPlayer;

public class Utils
{
    /**
     * Read and written only inside runOnUiThread, so there is no race on it.
     */
    private static ProgressDialog m_Spinner = null;

    // Shows or hides the one progress spinner over the host activity, on its UI thread.
    // cancelable lets the user dismiss it with back.
    public static void ShowSpinner(final boolean show, final boolean cancelable, final String callbackName)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Any earlier spinner is dismissed first, so at most one shows; show false only
                // hides it.
                if(null != m_Spinner)
                {
                    m_Spinner.dismiss();
                    m_Spinner = null;
                }

                if(show)
                {
                    m_Spinner = ProgressDialog.show(UnityPlayer.currentActivity, null, null, true, cancelable);
                }
            }
        });
    }
}
