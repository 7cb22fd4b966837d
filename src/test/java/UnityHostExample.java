/*
 * Acts as Unity toward the plug-in classes in one Robolectric run: it calls their static methods
 * by name, as C# does, and prints what they return and which messages reach Unity. The sections
 * run in order (GL, movie, web view, sharing) and all share one host activity set as
 * UnityPlayer.currentActivity. Where a device or browser would act, the test drives the
 * Robolectric shadows itself: it starts the recorded activities, creates the surface and calls the
 * web view client. Nothing is asserted; the result is the printed output.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLES20;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.CaltaTec.MoviePlayerActivity;
import com.CaltaTec.MoviePlayerActivityTest;
import com.Lanrivik.SharingManager;
import com.Lanrivik.SharingManagerTest;
import com.TorreVo.TorreVoController;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

// The example: does Unity's part and no more. Run with: mvn -B test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample
{
    private Activity m_Host;

    // As Unity's AndroidJavaClass.CallStatic: finds the static method by name and calls it.
    private static Object CallStatic(String className, String name, Object... args) throws Exception
    {
        // Methods are matched by name and argument count only, so the first declared overload with
        // that count is called; argument types are not checked, and a mismatch shows up as an
        // exception from invoke.
        for (Method method : Class.forName(className).getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
            {
                method.setAccessible(true);
                // The receiver is null because only static methods are called this way.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + name);
    }

    private void Print(String what, Object value)
    {
        System.out.println("[UnityHostExample] " + what + ": " + value);
    }

    // The game's activity starts what the plug-in asked for, as Android would.
    private Activity StartNext(Activity from) throws Exception
    {
        // Robolectric records startActivity instead of launching; this takes the oldest recorded
        // intent, so call it only after something was started, and builds that class with the same
        // intent so its onCreate runs.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Print("started", intent.getComponent().getClassName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void run() throws Exception
    {
        m_Host = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in code reaches the activity through this static field, so it must be set
        // before any call below.
        UnityPlayer.currentActivity = m_Host;

        // GL, from the render thread
        String gl = "com.VelviRix.OpenGL";
        // The returned shader handle is passed back into ShaderSource and CompileShader.
        Object shader = CallStatic(gl, "CreateShader", GLES20.GL_VERTEX_SHADER);
        CallStatic(gl, "ShaderSource", shader, "void main() { gl_Position = vec4(0.0); }");
        CallStatic(gl, "CompileShader", shader);
        Print("GL CreateShader", shader);
        Print("GL CreateProgram", CallStatic(gl, "CreateProgram"));
        Object frameBuffer = CallStatic(gl, "GenFrameBuffer");
        CallStatic(gl, "BindFrameBuffer", GLES20.GL_FRAMEBUFFER, frameBuffer);
        // The result comes back boxed, so it is compared with equals against the boxed constant.
        Print("GL CheckFrameBufferStatus == GL_FRAMEBUFFER_COMPLETE",
                CallStatic(gl, "CheckFrameBufferStatus", GLES20.GL_FRAMEBUFFER).equals(GLES20.GL_FRAMEBUFFER_COMPLETE));

        // Movie: the device's decoder says the media lasts two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 50));
        // The media info provider above makes every source last 2000 ms, so idling the main looper
        // for 2000 ms lets playback reach its end.
        m_Host.startActivity(new Intent(m_Host, MoviePlayerActivity.class)
                .putExtra(MoviePlayerActivity.EXTRA_VIDEO_PATH, "Movies/intro.mp4")
                .putExtra(MoviePlayerActivity.EXTRA_AUDIO_PATH, "Movies/intro.mp3")
                .putExtra(MoviePlayerActivity.EXTRA_SCALE_TYPE, 1));
        Activity movie = StartNext(m_Host);
        // There is no window to create the surface, so it is created by hand; the players are
        // prepared only after that.
        MoviePlayerActivityTest.createSurface(movie);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Print("movie finished", movie.isFinishing());
        Print("Unity got", UnityPlayer.m_Messages);
        // The list is cleared so that each section prints only its own messages.
        UnityPlayer.m_Messages.clear();

        // Web view: the browser engine plays the page's part
        TorreVoController web = new TorreVoController();
        web.Open("WebView");
        web.LoadUrl("https://example.test/offers");
        // m_WebView is private, so it is read by reflection.
        WebView view = ReflectionHelpers.getField(web, "m_WebView");
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The page load is finished by calling the client directly, as the browser engine would.
        client.onPageFinished(view, "https://example.test/offers");
        Print("page finished, the web view loads", shadowOf(view).getLastLoadedUrl());
        Object page = shadowOf(view).getJavascriptInterface("TorreVo");
        Method setHTML = page.getClass().getMethod("setHTML", String.class);
        setHTML.setAccessible(true);
        // The page contains the "<!-- OK -->" marker that TorreVoControllerTest shows is needed
        // for the dialog to appear and WebViewLoaded to be sent.
        setHTML.invoke(page, "<html><body><!-- OK --><a href=\"jcallback://command/Buy\">Buy</a></body></html>");
        client.shouldOverrideUrlLoading(view, "jcallback://command/Buy");
        web.Close();
        Print("Unity got", UnityPlayer.m_Messages);
        UnityPlayer.m_Messages.clear();

        // Sharing: the device has an email app and the Facebook app
        SharingManager.InitCallback("Sharing");
        Print("gallery path", SharingManager.GetPhotoGalleryPath());
        File picture = SharingManagerTest.Picture(m_Host);
        SharingManager.SaveImageToLibrary(picture.getAbsolutePath());
        SharingManagerTest.InstallApp(m_Host, "com.mail", "text/*");
        SharingManagerTest.InstallApp(m_Host, "com.facebook.katana", "text/plain");
        Print("CanSendEmail", SharingManager.CanSendEmail());
        // As in SharingManagerTest's cases, the fourth argument attaches the file given as the
        // fifth and the last argument sends HTML, so this mail goes out as text/html with the
        // picture attached.
        SharingManager.SendEmail("friend@example.test", "My score", "<b>1200</b> points", true, picture.getAbsolutePath(), "", "", true);
        // StartNext builds EmailSharingManager, whose onCreate starts the send intent, and the
        // extras of that intent are printed.
        Print("email app got", shadowOf(StartNext(m_Host)).getNextStartedActivity().getExtras());
        Print("CanFBPost", SharingManager.CanFBPost());
        SharingManager.SendFBPost("1200 points", "https://example.test/game", "");
        Activity post = StartNext(m_Host);
        // FBSharingManager shows the dialog with startActivityForResult, which the shadow records.
        Intent dialog = shadowOf(post).getNextStartedActivityForResult().intent;
        Print("Facebook app got", dialog.getExtras());
        // Delivering RESULT_OK reaches onActivityResult, which sends POST_SENT and finishes.
        shadowOf(post).receiveResult(dialog, Activity.RESULT_OK, null);
        Print("Unity got", UnityPlayer.m_Messages);
    }
}
