package com.TorreVo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.NativeUtilities.Utils.Utils;
import com.unity3d.player.UnityPlayer;

public class TorreVoController implements Runnable
{
    private static final String TAG = "TorreVo";
    private static final String CALLBACK_KEY = "jcallback://";

    private String m_CallbackObjectName;
    /**
     * Start page URL: the back key, reload and the default close button return here, and it
     * defines the origin allowed to issue commands.
     */
    private String m_URL;
    /**
     * Sent when back is pressed on the start page; a start-origin page can replace it through
     * setBackCommand.
     */
    private String m_BackCommand = "command/Close";
    private Dialog m_Dialog;
    private WebView m_WebView;
    private ImageButton m_DialogButton;
    /**
     * Set by onPageStarted to the page in the main WebView; the back key and the origin checks
     * read it.
     */
    private String m_CurrentUrl;

    public void Open(String callback)
    {
        // The name must be set before run builds the clients, because every command and the
        // spinner use it.
        m_CallbackObjectName = callback;
        UnityPlayer.currentActivity.runOnUiThread(this);
    }

    public void LoadUrl(String url)
    {
        m_URL = url;
        m_CurrentUrl = url;

        // Stop previous spinner and show new one
        // These are used for when trying to load a URL while one has already been opened
        Utils.ShowSpinner(false, false, null);
        // The spinner is tied to the callback object; ContinueOnPageFinished or Close turns it
        // off.
        Utils.ShowSpinner(true, false, m_CallbackObjectName);

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // m_URL is read when the runnable runs, so if LoadUrl is called twice in quick
                // succession both runnables load the latest URL.
                m_WebView.stopLoading();
                m_WebView.loadUrl(m_URL);
            }
        });
    }

    /**
     * The spinner and the WebViewClosed message go out on the calling thread, possibly before the
     * queued teardown runs.
     */
    public void Close()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(null != m_Dialog)
                {
                    m_Dialog.hide();
                    m_Dialog.dismiss();
                    // Clearing the field makes later Show calls do nothing.
                    m_Dialog = null;
                }

                // Make sure we kill the page and its interface, after the UI work queued before Close
                if(null != m_WebView)
                {
                    m_WebView.removeJavascriptInterface("TorreVo");
                    m_WebView.destroy();
                }
                m_WebView = null;
                m_TorreVoJs = null;
            }
        });

        Utils.ShowSpinner(false, false, m_CallbackObjectName);
        UnitySendCommand("command/WebViewClosed");

        m_CallbackObjectName = null;
        // With m_URL null, IsStartOrigin returns false, so no page can issue commands after Close.
        m_URL = null;
    }

    public void Reload()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_WebView.stopLoading();
                // Reloads the start page with the gate parameter appended and hides the close
                // button, as the default close click does.
                m_WebView.loadUrl(m_URL + GetNoAgeGateString(m_URL));
                m_DialogButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void Show()
    {
        // Guards against calls before run has built the dialog or after Close has cleared it.
        if(null != m_Dialog)
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_Dialog.show();
                }
            });
        }
    }

    public void Hide()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_Dialog.hide();
            }
        });
    }

    /**
     * Runs script through a "javascript:" URL; text without that prefix anywhere in it is logged
     * and dropped.
     */
    public void ExecuteJavascript(final String javascript)
    {
        if(!javascript.contains("javascript:"))
        {
            Log.e(TAG, "Javascript string to execute must start with 'javascript:'");
        }
        else
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_WebView.loadUrl(javascript);
                }
            });
        }
    }

    /**
     * Runs on the UI thread, queued by Open, and must finish before any method that uses m_WebView
     * or m_DialogButton.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void run()
    {
        m_Dialog = new Dialog(UnityPlayer.currentActivity);

        //Hide the titlebar and use a transparent background
        m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(m_Dialog.getWindow().getAttributes());

        //Make the dialog full screen and register for hardware acceleration
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Hardware acceleration is requested only on API levels above Honeycomb.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
        {
            params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }

        //Load the WebView skin from its layout xml
        m_Dialog.setContentView(
                UnityPlayer.currentActivity.getResources().getIdentifier(
                        "unitywebviewtheme",
                        "layout",
                        UnityPlayer.currentActivity.getPackageName()));

        m_WebView = (WebView) m_Dialog.findViewById(
                UnityPlayer.currentActivity.getResources().getIdentifier(
                        "torrevo",
                        "id",
                        UnityPlayer.currentActivity.getPackageName()));

        m_DialogButton = (ImageButton) m_Dialog.findViewById(
                UnityPlayer.currentActivity.getResources().getIdentifier(
                        "webview_btnClose",
                        "id",
                        UnityPlayer.currentActivity.getPackageName()));

        int imageID = UnityPlayer.currentActivity.getResources().getIdentifier(
                "webview_image_button_selector", "layout", UnityPlayer.currentActivity.getPackageName());
        Drawable image = UnityPlayer.currentActivity.getResources().getDrawable(imageID);

        m_DialogButton.setImageDrawable(image);
        // Default close action: it reloads the start page; setCloseCommand replaces this listener.
        m_DialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                m_WebView.stopLoading();
                m_WebView.loadUrl(m_URL + GetNoAgeGateString(m_URL));
                m_DialogButton.setVisibility(View.INVISIBLE);
            }
        });
        // The button starts hidden and appears when a popup navigates or the page calls
        // showCloseButton.
        m_DialogButton.setVisibility(View.INVISIBLE);

        // enable JavaScript
        m_WebView.getSettings().setJavaScriptEnabled(true);

        // enable multiple windows
        m_WebView.getSettings().setSupportMultipleWindows(true);

        // setup js interface to communicate back to unity when webview is loaded
        m_TorreVoJs = new TorreVoJs(this);
        // Exposes the bridge to page scripts as window.TorreVo.
        m_WebView.addJavascriptInterface(m_TorreVoJs, "TorreVo");

        // open new windows in this webview and enable console messages
        m_WebView.setWebChromeClient(new WebChromeClient()
        {
            // Popups, such as window.open, get a short-lived WebView; its first onPageStarted
            // loads that URL in the main WebView instead, shows the close button and destroys the
            // short-lived view, so popups open in place.
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
            {
                WebView webView = new WebView(UnityPlayer.currentActivity);
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon)
                    {
                        m_DialogButton.setVisibility(View.VISIBLE);
                        m_WebView.stopLoading();
                        m_WebView.loadUrl(url);
                        view.destroy();
                    }
                });

                // The new view must be placed in the transport before the message is sent, or the
                // popup has no WebView to load into.
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(webView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm)
            {
                Log.d(TAG, cm.message());
                // Returning true marks the console message as handled after it is logged.
                return true;
            }
        });

        m_WebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale)
            {
                Log.d(TAG, "Scale Change: " + oldScale + " " + newScale);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon)
            {
                // Keeps the origin checks tied to the page now loading in the main WebView.
                m_CurrentUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                TorreVoController.this.OnPageFinished(view, url);
            }

            // Any load error in this four-argument callback sends WebViewError to Unity.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                UnitySendCommand("command/WebViewError");
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returns true for command URLs, cancelling that navigation; other URLs return
                // false and load normally.
                return TorreVoController.this.HandleCommand(view, url);
            }
        });

        // back on the start page sends the back command, elsewhere returns to the start page
        m_WebView.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean handled = false;
                // Only the key-down event is handled, so one back press acts once.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    // The start-page test is a substring match, so m_URL + "?gate=no" still counts
                    // as the start page.
                    if(m_CurrentUrl.contains(m_URL))
                    {
                        UnitySendCommand(m_BackCommand);
                    }

                    else
                    {
                        m_DialogButton.setVisibility(View.INVISIBLE);
                        m_WebView.stopLoading();
                        m_WebView.loadUrl(m_URL + GetNoAgeGateString(m_URL));
                    }

                    handled = true;
                }

                return handled;
            }
        });

        //Tell our skin how to layout itself
        m_Dialog.getWindow().setAttributes(params);

        WebSettings settings = m_WebView.getSettings();
        settings.setSaveFormData(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // A scale of 0 leaves the initial zoom to the WebView's default, together with overview
        // mode and the wide viewport.
        m_WebView.setInitialScale(0);
    }

    public String GetNoAgeGateString(String url)
    {
        return url.contains("?") ? "&gate=no" : "?gate=no";
    }

    public void OnPageFinished(WebView view, String url)
    {
        // hand the page's HTML to TorreVoJs.setHTML, which goes on in ContinueOnPageFinished
        view.loadUrl("javascript:window.TorreVo.setHTML(document.documentElement.outerHTML);");
    }

    /**
     * Strips the prefix and forwards the rest only from start-origin pages; command URLs from
     * other origins are still marked handled, so the WebView never tries to load them.
     */
    public boolean HandleCommand(WebView view, String url)
    {
        boolean handled = false;

        if(url.startsWith(CALLBACK_KEY))
        {
            String command = url.substring(CALLBACK_KEY.length());
            if(IsStartOrigin(m_CurrentUrl))
            {
                UnitySendCommand(command);
            }
            handled = true;
        }

        return handled;
    }

    // Only pages from the start page's origin (scheme, host and port) may command the game
    private boolean IsStartOrigin(String url)
    {
        if(null == url || null == m_URL)
        {
            return false;
        }

        Uri page = Uri.parse(url);
        Uri start = Uri.parse(m_URL);
        return TextUtils.equals(page.getScheme(), start.getScheme())
                && TextUtils.equals(page.getAuthority(), start.getAuthority());
    }

    public void UnitySendCommand(String command)
    {
        UnityPlayer.UnitySendMessage(m_CallbackObjectName, "HandleCommand", command);
    }

    /**
     * Runs on the JavaScript bridge thread, not the UI thread, which is why Show posts its work;
     * both branches clear the spinner.
     */
    public void ContinueOnPageFinished()
    {
        String html = m_TorreVoJs.GetHTML();
        // The finished-page marker must be in the served HTML; without it the load counts as an
        // error.
        boolean pageFinished = html.contains("<!-- OK -->");

        if(pageFinished)
        {
            Utils.ShowSpinner(false, false, m_CallbackObjectName);
            UnitySendCommand("command/WebViewLoaded");
            Show();
        }
        else
        {
            Utils.ShowSpinner(false, false, m_CallbackObjectName);
            UnitySendCommand("command/WebViewError");
        }
    }

    class TorreVoJs
    {
        private String m_Html;
        private TorreVoController m_WebViewController;

        public TorreVoJs(TorreVoController controller)
        {
            m_WebViewController = controller;
        }

        public String GetHTML()
        {
            return m_Html;
        }

        @JavascriptInterface
        public void setHTML(String html)
        {
            // The HTML is stored first because ContinueOnPageFinished reads it back through
            // GetHTML.
            m_Html = html;
            if (null != m_WebViewController)
            {
                m_WebViewController.ContinueOnPageFinished();
            }
        }

        @JavascriptInterface
        public boolean isWithinUnity()
        {
            // Lets a page detect that it is running inside this host.
            return true;
        }

        @JavascriptInterface
        public void triggerCommand(String command)
        {
            HandleCommand(m_WebView, CALLBACK_KEY + "command/" + command);
        }

        @JavascriptInterface
        public void zoomOut()
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // zoomOut returns false once no further zoom is possible, so the loop zooms to
                    // the minimum.
                    while(m_WebViewController.m_WebView.zoomOut()){}
                }
            });
        }

        @JavascriptInterface
        public void showCloseButton()
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_DialogButton.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void hideCloseButton()
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_DialogButton.setVisibility(View.INVISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void setCloseCommand(final String command)
        {
            // Pages from other origins cannot change what the close button sends.
            if(!IsStartOrigin(m_CurrentUrl))
            {
                return;
            }
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_DialogButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // A custom close action sends its command and hides the button,
                            // without reloading the start page.
                            UnitySendCommand("command/" + command);
                            m_DialogButton.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void setBackCommand(final String command)
        {
            if(!IsStartOrigin(m_CurrentUrl))
            {
                return;
            }
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Written on the UI thread, where the back key listener reads it.
                    m_BackCommand = "command/" + command;
                }
            });
        }
    }

    /**
     * Created in run and cleared in Close; ContinueOnPageFinished reads the page's HTML through
     * it.
     */
    private TorreVoJs m_TorreVoJs;
}
