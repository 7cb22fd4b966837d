/*
 * Tests SharingManager's static calls with Robolectric, using a plain activity as host and "Share"
 * as the Unity callback object. The helpers play the device's part: Picture copies a bundled image
 * into the cache, and InstallApp registers an activity that takes ACTION_SEND for one MIME type.
 * Email and Facebook go through the EmailSharingManager and FBSharingManager activities, which
 * Started builds from the recorded intent so that their onCreate runs. Each test ends by comparing
 * Unity's received messages, in order. Picture and InstallApp are public so UnityHostExample can
 * reuse them.
 */
package com.Lanrivik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;

import com.android.internal.os.BackgroundThread;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SharingManagerTest
{
    private Activity m_Host;

    // The system's media provider, as far as a scan needs it: something to connect to.
    public static class MediaProvider extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp()
    {
        UnityPlayer.m_Messages.clear();
        m_Host = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = m_Host;
        // After this, the messages are addressed to the Share object, as the asserts expect.
        SharingManager.InitCallback("Share");
    }

    // a real picture the game saved: a copy of the skip button's art
    public static File Picture(Activity host) throws Exception
    {
        File picture = new File(host.getCacheDir(), "shot.png");
        try (InputStream in = host.getAssets().open("CaltaTec/SkipButton_Big.png"))
        {
            // Files.copy without options fails if shot.png already exists, so call this once per
            // cache directory.
            Files.copy(in, picture.toPath());
        }
        return picture;
    }

    // the device's part: an app whose activity takes ACTION_SEND of that type
    public static void InstallApp(Activity host, String packageName, String type) throws Exception
    {
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit activity intents only resolve to filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private <T extends Activity> T Started(Class<T> activityClass)
    {
        Intent intent = shadowOf(m_Host).getNextStartedActivity();
        // The class name is checked first so that the wrong activity isn't built.
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    @Test
    public void galleryPathIsTheCameraFolder()
    {
        // The expected path is the DCIM Camera folder, with a trailing slash.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/",
                SharingManager.GetPhotoGalleryPath());
    }

    @Test
    public void scanTellsWhetherTheFileExists() throws Exception
    {
        // The provider is registered under the "media" authority so that the scan has something to
        // connect to.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        SharingManager.ScanImage(Picture(m_Host).getAbsolutePath());
        // Idling the framework's BackgroundThread looper runs the scan's callbacks, so the message
        // exists before the next step.
        shadowOf(BackgroundThread.get().getLooper()).idle();
        SharingManager.ScanImage(new File(m_Host.getCacheDir(), "none.png").getAbsolutePath());
        shadowOf(BackgroundThread.get().getLooper()).idle();
        assertEquals(Arrays.asList("Share.SharingSuccess(IMAGE_SAVED)", "Share.SharingFailed(FILE_DOESNT_EXIST)"), UnityPlayer.m_Messages);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveInsertsThePictureIntoTheMediaStore() throws Exception
    {
        SharingManager.SaveImageToLibrary(Picture(m_Host).getAbsolutePath());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(m_Host.getContentResolver()).getInsertStatements().get(0).getUri());
        // A path that doesn't exist is reported as FILE_DOESNT_EXIST.
        SharingManager.SaveImageToLibrary("/nowhere/none.png");
        assertEquals(Arrays.asList("Share.SharingSuccess(IMAGE_SAVED)", "Share.SharingFailed(FILE_DOESNT_EXIST)"), UnityPlayer.m_Messages);
    }

    @Test
    public void emailGoesToTheEmailApp() throws Exception
    {
        assertFalse(SharingManager.CanSendEmail());
        // Even with no email app, EmailSharingManager still starts; it starts nothing itself and
        // reports NO_EMAIL_APP.
        SharingManager.SendEmail("a@example.test", "Hi", "<b>Score</b>", false, null, "", "", true);
        assertNull(shadowOf(Started(EmailSharingManager.class)).getNextStartedActivity());

        InstallApp(m_Host, "com.mail", "text/*");
        assertTrue(SharingManager.CanSendEmail());
        // Two comma-separated receivers become a two-element EXTRA_EMAIL array, and a last
        // argument of true selects HTML.
        SharingManager.SendEmail("a@example.test, b@example.test", "Hi", "<b>Score</b>", false, null, "", "", true);
        Intent html = shadowOf(Started(EmailSharingManager.class)).getNextStartedActivity();
        assertEquals("text/html", html.getType());
        assertArrayEquals(new String[] {"a@example.test", "b@example.test"}, html.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", html.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(html.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof Spanned);
        assertEquals("Score", html.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        File picture = Picture(m_Host);
        // Here the fourth argument is true with a path, which attaches the file as a file Uri, and
        // the last argument is false, which sends plain text.
        SharingManager.SendEmail("a@example.test", "Hi", "Score", true, picture.getAbsolutePath(), "", "", false);
        Intent text = shadowOf(Started(EmailSharingManager.class)).getNextStartedActivity();
        assertEquals("text/plain", text.getType());
        assertEquals("Score", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(picture), text.getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals(Arrays.asList("Share.SharingFailed(NO_EMAIL_APP)", "Share.SharingSuccess(EMAIL_OPENED)", "Share.SharingSuccess(EMAIL_OPENED)"),
                UnityPlayer.m_Messages);
    }

    @Test
    public void facebookPostGoesThroughTheShareDialog() throws Exception
    {
        // With no Facebook app installed, FBSharingManager finishes at once and reports
        // FB_UNAVAILABLE.
        assertFalse(SharingManager.CanFBPost());
        SharingManager.SendFBPost("High score", "https://example.test/game", "");
        assertTrue(Started(FBSharingManager.class).isFinishing());

        InstallApp(m_Host, "com.facebook.katana", "text/plain");
        assertTrue(SharingManager.CanFBPost());
        SharingManager.SendFBPost("High score", "https://example.test/game", "https://example.test/shot.png");
        FBSharingManager post = Started(FBSharingManager.class);
        // The share dialog is started for a result and addressed to the Facebook package; the
        // text, link and picture arrive as extras.
        Intent dialog = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", dialog.getPackage());
        assertEquals("High score", dialog.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://example.test/game", dialog.getStringExtra("link"));
        assertEquals("https://example.test/shot.png", dialog.getStringExtra("picture"));

        // Delivering RESULT_OK makes the activity report POST_SENT and finish.
        shadowOf(post).receiveResult(dialog, Activity.RESULT_OK, null);
        assertTrue(post.isFinishing());
        assertEquals(Arrays.asList("Share.SharingFailed(FB_UNAVAILABLE)", "Share.SharingSuccess(POST_SENT)"), UnityPlayer.m_Messages);
    }
}
