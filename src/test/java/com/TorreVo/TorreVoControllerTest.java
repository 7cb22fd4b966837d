/*
 * Tests TorreVoController, which loads a page in a WebView inside a dialog and passes page
 * commands to Unity as HandleCommand messages. setUp opens it under the callback name "Web" and
 * loads URL; the tests then read private fields by reflection and play the browser engine's part
 * by calling the WebViewClient, the WebChromeClient, the key listener and the "TorreVo" JavaScript
 * interface directly. Messages take the form Web.HandleCommand(command/Name) and are checked in
 * order.
 */
package com.TorreVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.NativeUtilities.Utils.Utils;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TorreVoControllerTest
{
    private static final String URL = "https://example.test/page";

    private TorreVoController m_Controller;
    private WebView m_WebView;

    @Before
    public void setUp()
    {
        UnityPlayer.m_Messages.clear();
        // the spinner of an earlier test's activity is gone with it
        ReflectionHelpers.setStaticField(Utils.class, "m_Spinner", null);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        m_Controller = new TorreVoController();
        m_Controller.Open("Web");
        m_Controller.LoadUrl(URL);
        m_WebView = ReflectionHelpers.getField(m_Controller, "m_WebView");
    }

    private Dialog Dialog()
    {
        return ReflectionHelpers.getField(m_Controller, "m_Dialog");
    }

    private View CloseButton()
    {
        return ReflectionHelpers.getField(m_Controller, "m_DialogButton");
    }

    private WebViewClient Client()
    {
        return shadowOf(m_WebView).getWebViewClient();
    }

    private TorreVoController.TorreVoJs Page()
    {
        // The cast to the controller's TorreVoJs lets the tests call its methods directly.
        return (TorreVoController.TorreVoJs) shadowOf(m_WebView).getJavascriptInterface("TorreVo");
    }

    private void PressBack()
    {
        // the browser engine's part: the key reaches the view's OnKeyListener
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(m_WebView, "mListenerInfo"), "mOnKeyListener");
        listener.onKey(m_WebView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static boolean SpinnerShowing()
    {
        // Only a ProgressDialog that is the latest dialog and still showing counts as the spinner.
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof ProgressDialog && latest.isShowing();
    }

    @Test
    public void loadedPageShowsTheDialog()
    {
        // While the page loads, the dialog is hidden, the spinner is up, and the close button has
        // a state-list image.
        assertEquals(URL, shadowOf(m_WebView).getLastLoadedUrl());
        assertFalse(Dialog().isShowing());
        assertTrue(SpinnerShowing());
        assertTrue(((ImageButton) CloseButton()).getDrawable() instanceof StateListDrawable);

        Client().onPageFinished(m_WebView, URL);
        // On finish, the controller loads a javascript: URL that hands the page to
        // window.TorreVo.setHTML.
        assertTrue(shadowOf(m_WebView).getLastLoadedUrl().startsWith("javascript:window.TorreVo.setHTML("));

        // A body with the "<!-- OK -->" marker hides the spinner, shows the dialog and sends
        // WebViewLoaded.
        Page().setHTML("<html><body><!-- OK --></body></html>");
        assertFalse(SpinnerShowing());
        assertTrue(Dialog().isShowing());
        assertEquals(Arrays.asList("Web.HandleCommand(command/WebViewLoaded)"), UnityPlayer.m_Messages);
    }

    @Test
    public void pageWithoutOkOrLoadErrorSendsError()
    {
        // A page without the marker and a load error each send WebViewError, giving two messages.
        Page().setHTML("<html><body>Not found</body></html>");
        Client().onReceivedError(m_WebView, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
        assertFalse(Dialog().isShowing());
        assertFalse(SpinnerShowing());
        assertEquals(Arrays.asList("Web.HandleCommand(command/WebViewError)", "Web.HandleCommand(command/WebViewError)"), UnityPlayer.m_Messages);
    }

    @Test
    public void pageCommandsReachUnity()
    {
        assertTrue(Client().shouldOverrideUrlLoading(m_WebView, "jcallback://command/Buy"));
        assertFalse(Client().shouldOverrideUrlLoading(m_WebView, "https://example.test/other"));
        Page().triggerCommand("Play");

        Page().showCloseButton();
        assertEquals(View.VISIBLE, CloseButton().getVisibility());
        // After a close command is set, a click sends it and hides the button.
        Page().setCloseCommand("Done");
        CloseButton().performClick();
        assertEquals(View.INVISIBLE, CloseButton().getVisibility());

        Page().setBackCommand("Exit");
        PressBack();
        assertEquals(Arrays.asList("Web.HandleCommand(command/Buy)", "Web.HandleCommand(command/Play)",
                "Web.HandleCommand(command/Done)", "Web.HandleCommand(command/Exit)"), UnityPlayer.m_Messages);
        assertTrue(Page().isWithinUnity());
    }

    @Test
    public void pageFromAnotherOriginCannotCommandUnity()
    {
        // Once a page from another origin starts, every command is dropped, although jcallback
        // URLs are still consumed.
        Client().onPageStarted(m_WebView, "https://other.test/page", null);
        assertTrue(Client().shouldOverrideUrlLoading(m_WebView, "jcallback://command/Buy"));
        Page().triggerCommand("Play");
        Page().setCloseCommand("Done");
        Page().setBackCommand("Exit");
        CloseButton().performClick();
        assertTrue(UnityPlayer.m_Messages.isEmpty());

        // The back command set from the other origin didn't take effect, so back on the start page
        // sends the default Close.
        Client().onPageStarted(m_WebView, URL, null);
        PressBack();
        assertEquals(Arrays.asList("Web.HandleCommand(command/Close)"), UnityPlayer.m_Messages);
    }

    @Test
    public void backAndCloseButtonReturnToTheStartPage()
    {
        PressBack();
        assertEquals(Arrays.asList("Web.HandleCommand(command/Close)"), UnityPlayer.m_Messages);

        Client().onPageStarted(m_WebView, "https://example.test/inner", null);
        PressBack();
        // Away from the start page, back reloads it with gate=no appended after "?".
        assertEquals(URL + "?gate=no", shadowOf(m_WebView).getLastLoadedUrl());

        m_Controller.LoadUrl(URL + "?lang=en");
        CloseButton().setVisibility(View.VISIBLE);
        CloseButton().performClick();
        // The URL already has a query, so gate=no is joined with "&".
        assertEquals(URL + "?lang=en&gate=no", shadowOf(m_WebView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, CloseButton().getVisibility());
        // With no close command set, the click reloads without messaging, so only the earlier
        // Close is there.
        assertEquals(1, UnityPlayer.m_Messages.size());
    }

    @Test
    public void popUpLoadsInTheMainViewWithCloseButton()
    {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        // onCreateWindow expects the message to carry a WebViewTransport, into which it puts the
        // pop-up view.
        message.obj = m_WebView.new WebViewTransport();
        assertTrue(shadowOf(m_WebView).getWebChromeClient().onCreateWindow(m_WebView, false, true, message));

        WebView popUp = ((WebView.WebViewTransport) message.obj).getWebView();
        shadowOf(popUp).getWebViewClient().onPageStarted(popUp, "https://example.test/popup", null);
        // A page starting in the pop-up loads in the main view instead, and the close button
        // appears.
        assertEquals("https://example.test/popup", shadowOf(m_WebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, CloseButton().getVisibility());
    }

    @Test
    public void javascriptReloadAndClose()
    {
        m_Controller.ExecuteJavascript("alert(1)");
        // Script without the javascript: prefix loads nothing, so the last URL is still the start
        // page.
        assertEquals(URL, shadowOf(m_WebView).getLastLoadedUrl());
        m_Controller.ExecuteJavascript("javascript:alert(1)");
        assertEquals("javascript:alert(1)", shadowOf(m_WebView).getLastLoadedUrl());
        m_Controller.Reload();
        // Reload loads the start page with gate=no added.
        assertEquals(URL + "?gate=no", shadowOf(m_WebView).getLastLoadedUrl());

        m_Controller.Show();
        assertTrue(Dialog().isShowing());
        m_Controller.Hide();
        assertFalse(Dialog().isShowing());

        Dialog dialog = Dialog();
        m_Controller.Close();
        // Close dismisses the dialog, clears the field, takes down the spinner and sends
        // WebViewClosed.
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        assertNull(Dialog());
        assertFalse(SpinnerShowing());
        assertEquals(Arrays.asList("Web.HandleCommand(command/WebViewClosed)"), UnityPlayer.m_Messages);
    }
}
