// Stand-in for Unity's UnityPlayer (the host engine is not here): only the members the plug-ins use.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;

    // Each message Unity was sent, as "gameObject.method(message)", so a run can read it back.
    public static final List<String> m_Messages = new ArrayList<String>();

    /**
     * This stub only records the call, unlike Unity, which delivers it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        m_Messages.add(gameObject + "." + method + "(" + message + ")");
    }
}
