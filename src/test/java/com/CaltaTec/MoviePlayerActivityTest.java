/*
 * Tests MoviePlayerActivity through Robolectric: each test builds it from an intent of extras,
 * creates its surface by hand, and advances the main looper so the media players prepare and play.
 * A create listener collects every MediaPlayer made, and the asserts show two per playback, so
 * tests reach them by index. Results are read from whether the activity is finishing, from its
 * view tree, and from the messages Unity received. The media info provider makes every source last
 * 5000 ms.
 */
package com.CaltaTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActivityTest {
	/**
	 * Expected messages take the form object.method(argument); the argument is empty here.
	 */
	private static final String SKIPPED = "MoviePlayer.OnMovieSkipped()";
	private static final String COMPLETED = "MoviePlayer.OnMovieCompleted()";

	/**
	 * Filled by the create listener; JUnit makes a new instance for each test, so each test starts
	 * with an empty list.
	 */
	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		UnityPlayer.m_Messages.clear();
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
	}

	private static Intent movie(String audioPath) {
		return new Intent(UnityPlayer.currentActivity, MoviePlayerActivity.class)
				.putExtra(MoviePlayerActivity.EXTRA_VIDEO_PATH, "Movies/intro.mp4")
				.putExtra(MoviePlayerActivity.EXTRA_AUDIO_PATH, audioPath);
	}

	/**
	 * The tests read the surface view at index 0 of this wrapper and, when one is added, the skip
	 * button at index 1.
	 */
	private static ViewGroup wrapper(Activity activity) {
		return (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	// The window's part: the new surface is created, then the players prepare.
	private static ActivityController<MoviePlayerActivity> play(Intent intent) {
		ActivityController<MoviePlayerActivity> controller = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
		createSurface(controller.get());
		return controller;
	}

	public static void createSurface(Activity activity) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView)shadowOf((SurfaceView)wrapper(activity).getChildAt(0))).getFakeSurfaceHolder();
		// The loop runs over a copy of the callback list, so changes a callback makes to the
		// holder's list can't disturb it.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		// Idling 100 ms runs the posted prepare and start work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void playsBothToTheEndAndTellsUnity() {
		Activity activity = play(movie("Movies/intro.mp3")).get();
		assertEquals(2, mPlayers.size());
		assertTrue(mPlayers.get(0).isPlaying());
		assertTrue(mPlayers.get(1).isPlaying());
		assertFalse(activity.isFinishing());

		// 5000 ms is the length the provider reports, so both players complete; the activity
		// finishes and Unity gets only COMPLETED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList(COMPLETED), UnityPlayer.m_Messages);
	}

	@Test
	public void skipsByTapButtonOrBackOnlyWhenEnabled() {
		// By default a tap anywhere on the wrapper skips, because the full-screen transparent skip
		// is on.
		Activity tapped = play(movie("Movies/intro.mp3")).get();
		wrapper(tapped).performClick();
		assertTrue(tapped.isFinishing());

		// With the transparent skip turned off, a skip button is added as child 1, and clicking it
		// skips.
		Activity button = play(movie("Movies/intro.mp3").putExtra(MoviePlayerActivity.EXTRA_USE_FULLSCREEN_TRANSPARENT_SKIP, false)).get();
		wrapper(button).getChildAt(1).performClick();
		assertTrue(button.isFinishing());

		Activity back = play(movie("Movies/intro.mp3")).get();
		back.onBackPressed();
		assertTrue(back.isFinishing());
		assertEquals(Arrays.asList(SKIPPED, SKIPPED, SKIPPED), UnityPlayer.m_Messages);

		// With skip disabled, back and taps are ignored, no button is added, and the message count
		// stays at the earlier three.
		Activity locked = play(movie("Movies/intro.mp3").putExtra(MoviePlayerActivity.EXTRA_SKIP_ENABLED, false)).get();
		locked.onBackPressed();
		wrapper(locked).performClick();
		assertFalse(locked.isFinishing());
		assertEquals(1, wrapper(locked).getChildCount());
		assertEquals(3, UnityPlayer.m_Messages.size());
	}

	@Test
	public void tapTogglesTheSkipButton() {
		// With toggling on and the button starting hidden, each tap flips it between INVISIBLE and
		// VISIBLE rather than skipping.
		Activity activity = play(movie("Movies/intro.mp3")
				.putExtra(MoviePlayerActivity.EXTRA_USE_FULLSCREEN_TRANSPARENT_SKIP, false)
				.putExtra(MoviePlayerActivity.EXTRA_SKIP_TOGGLE_ENABLED, true)
				.putExtra(MoviePlayerActivity.EXTRA_SKIP_VISIBLE, false)).get();
		View button = wrapper(activity).getChildAt(1);
		assertEquals(View.INVISIBLE, button.getVisibility());
		wrapper(activity).performClick();
		assertEquals(View.VISIBLE, button.getVisibility());
		wrapper(activity).performClick();
		assertEquals(View.INVISIBLE, button.getVisibility());
		assertFalse(activity.isFinishing());
	}

	// The decoder's part: it reports the video's size.
	private ViewGroup.LayoutParams surfaceFor(int scaleType, int width, int height) {
		Activity activity = play(movie("Movies/intro.mp3").putExtra(MoviePlayerActivity.EXTRA_SCALE_TYPE, scaleType)).get();
		// The second-to-last player is the first of the newest pair, the one this test treats as
		// the video.
		MediaPlayer video = mPlayers.get(mPlayers.size() - 2);
		// The listener is a private field of MediaPlayer, so it is read by reflection and called
		// with the given size.
		ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(video, "mOnVideoSizeChangedListener")
				.onVideoSizeChanged(video, width, height);
		return wrapper(activity).getChildAt(0).getLayoutParams();
	}

	@Test
	public void fitWidthAndFitBestSizeTheSurfaceFromTheVideo() {
		Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
		// Scale type 3 fills the display's width and keeps the aspect ratio; on a 480-pixel-wide
		// display, a 640x480 video gets a height of 480 / 1.333 = 360.
		ViewGroup.LayoutParams lp = surfaceFor(3, 640, 480);
		assertEquals(display.getWidth(), lp.width);
		assertEquals((int)(display.getWidth() / (640f / 480f)), lp.height);

		// Fit best keeps the whole video inside the display, wider or taller than it.
		lp = surfaceFor(1, 640, 480);
		assertEquals(display.getWidth(), lp.width);
		assertEquals((int)(display.getWidth() / (640f / 480f)), lp.height);
		// A video taller than it is wide fills the height instead: at 100x1000 the ratio is 0.1,
		// so a display 800 pixels high gives a width of 80.
		lp = surfaceFor(1, 100, 1000);
		assertEquals(display.getHeight(), lp.height);
		assertEquals((int)(display.getHeight() * 0.1f), lp.width);
	}

	@Test
	public void missingAssetRestartsOnceThenSkips() {
		// When the audio asset is missing, the activity finishes and starts itself again with
		// EXTRA_SKIP_ON_EXCEPTION, sending Unity nothing yet.
		Activity first = play(movie("Movies/missing.mp3")).get();
		assertTrue(first.isFinishing());
		Intent restart = shadowOf(first).getNextStartedActivity();
		assertTrue(restart.getBooleanExtra(MoviePlayerActivity.EXTRA_SKIP_ON_EXCEPTION, false));
		assertTrue(UnityPlayer.m_Messages.isEmpty());

		// The restart, with that flag set, skips on the same failure and reports SKIPPED once.
		Activity second = play(restart).get();
		assertTrue(second.isFinishing());
		assertEquals(Arrays.asList(SKIPPED), UnityPlayer.m_Messages);
	}

	@Test
	public void playerErrorSkips() {
		Activity activity = play(movie("Movies/intro.mp3")).get();
		// An error from the second player of the pair is enough to skip.
		shadowOf(mPlayers.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList(SKIPPED), UnityPlayer.m_Messages);
	}

	@Test
	public void pauseReleasesAndResumePreparesAgain() {
		ActivityController<MoviePlayerActivity> controller = play(movie("Movies/intro.mp3"));
		View surface = wrapper(controller.get()).getChildAt(0);
		// Pausing releases both players, which leaves their shadows in the END state.
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayers.get(0)).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayers.get(1)).getState());

		controller.resume();
		// Resuming puts a new surface view in place, which must be created again before the two
		// new players at indices 2 and 3 prepare.
		assertNotSame(surface, wrapper(controller.get()).getChildAt(0));
		createSurface(controller.get());
		assertEquals(4, mPlayers.size());
		assertTrue(mPlayers.get(2).isPlaying());
		assertTrue(mPlayers.get(3).isPlaying());
	}
}
