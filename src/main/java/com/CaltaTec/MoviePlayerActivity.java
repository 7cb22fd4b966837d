/*
 * Plays a video asset and a separate audio asset together in a full-screen window, then reports
 * completion or a skip through MoviePlayerController. onCreate reads the intent extras, sets up
 * the window, builds the view tree, takes audio focus and calls prepare(). prepare() creates two
 * MediaPlayers and hooks the surface; surfaceCreated loads both assets and prepares them
 * asynchronously. Each prepared callback advances the shared mState field, and start() plays both
 * only once both are ready. onPause tears everything down and onResume rebuilds it, while failures
 * go through handleFailureCase, which either skips or relaunches the activity.
 */
package com.CaltaTec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.IOException;
import java.io.InputStream;

public class MoviePlayerActivity extends Activity {
	private static final String TAG = "MoviePlayerActivity";
	public static Drawable mSkipButtonDrawable = null;
	
	//
	// Intent extra tags
	//
	
	public static final String EXTRA_VIDEO_PATH = "android.intent.extra.movie.VideoPath";
	/**
	 * Must resolve through MoviePlayerController.getAssetFileDescriptor like the video path; if
	 * either lookup returns null, surfaceCreated ends in handleFailureCase.
	 */
	public static final String EXTRA_AUDIO_PATH = "android.intent.extra.movie.AudioPath";
	/**
	 * Holds one of the SCALE_TYPE_* values; any other value falls into the default branch of
	 * scale() and the surface keeps its full-parent size.
	 */
	public static final String EXTRA_SCALE_TYPE = "android.intent.extra.movie.ScaleType";
	/**
	 * Passed straight to setRequestedOrientation and defaults to SCREEN_ORIENTATION_BEHIND when
	 * the extra is absent.
	 */
	public static final String EXTRA_ORIENTATION = "android.intent.extra.movie.Orientation";
	/**
	 * Defaults to true; when false, neither taps nor the back key end the movie, so it only ends
	 * on completion or error.
	 */
	public static final String EXTRA_SKIP_ENABLED = "android.intent.extra.movie.SkipEnabled";
	public static final String EXTRA_SKIP_TOGGLE_ENABLED = "android.intent.extra.movie.SkipToggleEnabled";
	public static final String EXTRA_SKIP_VISIBLE = "android.intent.extra.movie.SkipVisible";
	/**
	 * Defaults to false; handleFailureCase sets it to true on the relaunched intent, so a second
	 * failure skips instead of relaunching again.
	 */
	public static final String EXTRA_SKIP_ON_EXCEPTION = "android.intent.extra.movie.SkipOnException";
	/**
	 * Defaults to true; in that mode a tap anywhere skips and no skip button is created at all.
	 */
	public static final String EXTRA_USE_FULLSCREEN_TRANSPARENT_SKIP = "android.intent.extra.movie.TransparentSkipBtn";

	//
	// Scale types
	//
	
	private static final int SCALE_TYPE_NONE = 0;
	/**
	 * Compared against mScaleType in scale(); each value picks how the surface size is derived
	 * from the video and display ratios.
	 */
	private static final int SCALE_TYPE_FIT_BEST = 1;
	private static final int SCALE_TYPE_FIT_HEIGHT = 2;
	private static final int SCALE_TYPE_FIT_WIDTH = 3;
	private static final int SCALE_TYPE_FULLSCREEN = 4;
	
	//
	// Asset paths
	//
	
	private static final String BUTTON_SKIP_BIG_PATH = "CaltaTec/SkipButton_Big.png";
	/**
	 * Both big and small paths are read through MoviePlayerController.getAssetFileDescriptor
	 * rather than this activity's own AssetManager.
	 */
	private static final String BUTTON_SKIP_BIG_PUSHED_PATH = "CaltaTec/SkipButtonPushed_Big.png";
	private static final String BUTTON_SKIP_SMALL_PATH = "CaltaTec/SkipButton_Small.png";
	private static final String BUTTON_SKIP_SMALL_PUSHED_PATH = "CaltaTec/SkipButtonPushed_Small.png";

	//
	// States
	//
	
	private static final int STATE_ERROR = -1;
	/**
	 * mState normally moves NONE, DO_PREPARE (prepare), PREPARING (surfaceCreated), then
	 * AUDIO_PREPARED or VIDEO_PREPARED, whichever finishes first, then PREPARED and PLAYING;
	 * release() returns it to NONE.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_DO_PREPARE = 1;
	private static final int STATE_PREPARING = 2;
	private static final int STATE_AUDIO_PREPARED = 3;
	private static final int STATE_VIDEO_PREPARED = 4;
	private static final int STATE_PREPARED = 5;
	private static final int STATE_PLAYING = 6;
	private static final int STATE_PAUSED = 7;
	private static final int STATE_PLAYBACK_COMPLETED = 8;

	private String mVideoPath;
	private String mAudioPath;
	private int mScaleType;
	private int mOrientation;
	private boolean mSkipEnabled;
	private boolean mSkipToggleEnabled;
	private boolean mSkipVisible;
	private boolean mSkipOnException;
	private boolean mUseFullscreenTransparentSkip;

	/**
	 * Set by the video size listener and zeroed by release(); scale() divides the width by the
	 * height to get the video ratio.
	 */
	private int mVideoWidth;
	private int mVideoHeight;

	private Window mWindow;
	private SurfaceView mSurface;
	private SurfaceHolder mSurfaceHolder;
	private ImageButton mSkipButton;
	private MediaPlayer mVideoPlayer;
	private MediaPlayer mAudioPlayer;
	/**
	 * Shared by the listeners, the surface callback and start(), all of which read or write it in
	 * response to player events.
	 */
	private int mState = STATE_NONE;
	/**
	 * Static, so it is shared by every instance of this activity; onPause and onDestroy set it and
	 * onResume rebuilds the player only when it is set.
	 */
	private static boolean mPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Log.d(TAG, "onCreate");

		// Cleared here because a previous instance's onDestroy may have left the static flag true,
		// which would make the first onResume call prepare() a second time.
		mPaused = false;
		final Intent intent = getIntent();
		mVideoPath = intent.getStringExtra(EXTRA_VIDEO_PATH);
		mAudioPath = intent.getStringExtra(EXTRA_AUDIO_PATH);
		mScaleType = intent.getIntExtra(EXTRA_SCALE_TYPE, SCALE_TYPE_NONE);
		mOrientation = intent.getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		mSkipEnabled = intent.getBooleanExtra(EXTRA_SKIP_ENABLED, true);
		mSkipToggleEnabled = intent.getBooleanExtra(EXTRA_SKIP_TOGGLE_ENABLED, false);
		mSkipVisible = intent.getBooleanExtra(EXTRA_SKIP_VISIBLE, true);
		mSkipOnException = intent.getBooleanExtra(EXTRA_SKIP_ON_EXCEPTION, false);
		mUseFullscreenTransparentSkip = intent.getBooleanExtra(EXTRA_USE_FULLSCREEN_TRANSPARENT_SKIP, true);
		
        // A fresh parameter set replaces the window's attributes: full size, fullscreen flag, no
        // window animation, no dimming and button backlight off.
        WindowManager.LayoutParams winParams = new WindowManager.LayoutParams();
        winParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        winParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        winParams.windowAnimations = 0;
        winParams.dimAmount = 0.0f;
        winParams.buttonBrightness = 0.0f;
        
		mWindow = getWindow();
		// requestFeature has to run before any content is set, so it stays ahead of setContentView
		// below.
		mWindow.requestFeature(Window.FEATURE_NO_TITLE);
		mWindow.setAttributes(winParams);	
		mWindow.setFormat(PixelFormat.TRANSPARENT);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		setRequestedOrientation(mOrientation);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// createContentView assigns mSurface, and prepare() registers its callback on that
		// surface, so these two calls must stay in this order.
		setContentView(createContentView());
		requestAudioFocus();
		prepare();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	Log.d(TAG, "onRestoreInstanceState");
    }
    
	@Override
    protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// release() puts mState back to NONE, which lets the prepare() call in onResume pass its
		// guard; the players are new, so playback starts again from the beginning.
		release();
        releaseAudioFocus();
        mPaused = true;
	}

    @Override
    protected void onResume() {
    	super.onResume();
		Log.d(TAG, "onResume, mPaused == " + mPaused);
    	if (mPaused) {
        	mPaused = false;
        	// A new view tree gives a new surface, and its surfaceCreated callback loads the
        	// assets again.
        	setContentView(createContentView());
        	requestAudioFocus();
    		prepare();
    	}
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.d(TAG, "onDestroy");
        // Set before release() so the static flag records that this instance has gone.
        mPaused = true;
        release();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
    	super.onConfigurationChanged(newConfiguration);
    	Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    public void onBackPressed() {
        // super is not called, so when skipping is disabled the back key does nothing and the
        // activity stays open.
        if (mSkipEnabled) {
            skipVideo();
        }
    }

    @SuppressLint("NewApi")
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Don't do anything for versions that are lower than KitKat
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			super.onWindowFocusChanged(hasFocus);
			if (hasFocus) {
				// Hides the status and navigation bars; it is applied again each time focus
				// returns because the system can show the bars while focus is elsewhere.
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
    	}
    }

    private FrameLayout createContentView() {
    	// Create a wrapper for the video surface
        FrameLayout viewWrapper = new FrameLayout(getApplicationContext());
        // In transparent-skip mode any tap skips; otherwise, if toggling is enabled, a tap shows
        // or hides the skip button, and the helpers tolerate a null button.
        viewWrapper.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				if(mSkipEnabled) {
				    if (mUseFullscreenTransparentSkip) {
		    		    skipVideo();
					} else if (mSkipToggleEnabled) {
		    		    if (isSkipButtonVisible())
							hideSkipButton();
						else
							showSkipButton();
				    }
				}
			}
		});

        // Create a surface for the video player
		mSurface = new SurfaceView(getApplicationContext());
		mSurface.setBackgroundColor(Color.TRANSPARENT);
		mSurfaceHolder = mSurface.getHolder();
		// This surface type is ignored on newer platform versions and was needed on older ones for
		// MediaPlayer to draw into the surface.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Starts at full-parent size; resize() later replaces the width and height once the video
		// size is known.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		mSurface.setLayoutParams(lp);
		viewWrapper.addView(mSurface);
		
		// Set the video background color to white
        viewWrapper.setBackgroundColor(Color.WHITE);

        // Only create the skip button if the skip is enabled
        // and a transparent fullscreen button isn't used
        if (mSkipEnabled && (!mUseFullscreenTransparentSkip)) {

			// Create the skip button and add it to the layout
			mSkipButton = new ImageButton(getApplicationContext());
			Drawable skipButtonDrawable = getSkipButtonDrawable();
			mSkipButton.setImageDrawable(skipButtonDrawable);
			mSkipButton.setBackgroundColor(Color.TRANSPARENT);
			// INVISIBLE rather than GONE keeps the button in the layout so the toggle can reveal
			// it later.
			mSkipButton.setVisibility(mSkipVisible ? View.VISIBLE : View.INVISIBLE);
			mSkipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					skipVideo();
				}
			});
			lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Pins the button to the top-right corner over the centered video surface.
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			mSkipButton.setLayoutParams(lp);
			viewWrapper.addView(mSkipButton);
        }
        
        return viewWrapper;
    }

    private void skipVideo() {
		// The fade set right after finish applies to the closing transition, and then the skip is
		// reported to the controller.
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		MoviePlayerController.UnitySendMovieSkipped();
    }
    
    private void prepare() {
		// Runs only from NONE, so repeated calls are ignored until release() resets the state.
		if (mState == STATE_NONE) {

			mState = STATE_DO_PREPARE;

			// Video player
			mVideoPlayer = new MediaPlayer();
    		// Example: if video prepares first, PREPARING becomes VIDEO_PREPARED and start() does
    		// nothing; when audio follows, VIDEO_PREPARED becomes PREPARED and start() plays both.
    		mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    			public void onPrepared(MediaPlayer mp) {
    				Log.d(TAG, "video prepared");
    				switch (mState) {
    				case STATE_PREPARING:
    					mState = STATE_VIDEO_PREPARED;
    					break;
    				case STATE_AUDIO_PREPARED:
    					mState = STATE_PREPARED;
    					break;
    				}
    				start();
    			}
    		});
    		// Can fire before a surface holder exists; resize() then does nothing for that call.
    		mVideoPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					Log.d(TAG, "video size " + width + "x" + height);
					mVideoWidth = width;
					mVideoHeight = height;
					scale();
				}
    		});
    		// Only the video player signals completion; the end of the audio track is not tracked.
    		mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    			@Override
    			public void onCompletion(MediaPlayer mp) {
    				mState = STATE_PLAYBACK_COMPLETED;
    				finish();
    				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	    		MoviePlayerController.UnitySendMovieCompleted();
    			}
    		});
    		mVideoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
    			@Override
    			public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
    				Log.d(TAG, "video error: " + framework_err + "," + impl_err);
    				mState = STATE_ERROR;
    				finish();
    				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	    		MoviePlayerController.UnitySendMovieSkipped();
    				return true;
    			}
    		});

    		// Audio player
			mAudioPlayer = new MediaPlayer();
    		// Mirrors the video listener with the roles swapped, so the two players can finish
    		// preparing in either order.
    		mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    			public void onPrepared(MediaPlayer mp) {
    				Log.d(TAG, "audio prepared");
    				switch (mState) {
    				case STATE_PREPARING:
    					mState = STATE_AUDIO_PREPARED;
    					break;
    				case STATE_VIDEO_PREPARED:
    					mState = STATE_PREPARED;
    					break;
    				}
    				start();
    			}
    		});
    		mAudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
    			@Override
    			public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
    				Log.d(TAG, "video error: " + framework_err + "," + impl_err);
    				mState = STATE_ERROR;
    				finish();
    				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	    		MoviePlayerController.UnitySendMovieSkipped();
    				return true;
    			}
    		});
    		
    		// Surface callbacks
			mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
    			@Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    				Log.d(TAG, "surface size " + width + "x" + height);
                    mSurfaceHolder = surfaceHolder;
                    try {
	                    mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	                    // Rebinds the video output each time the surface changes format or size.
	                    mVideoPlayer.setDisplay(surfaceHolder);  
                    } catch (Exception e) {
                        handleFailureCase();
                    }
                }

    			@Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
    				Log.d(TAG, "surface created");
                    mSurfaceHolder = surfaceHolder;
                    try {
	                    mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	                    // Only the first surface creation after prepare() loads data; a later
	                    // surfaceCreated in PREPARING or PLAYING just stores the holder.
	                    if (mState == STATE_DO_PREPARE) {
	        				mState = STATE_PREPARING;
	        	    		AssetFileDescriptor videoFd = MoviePlayerController.getAssetFileDescriptor(mVideoPath);
	        	    		AssetFileDescriptor audioFd = MoviePlayerController.getAssetFileDescriptor(mAudioPath);
	        	    		// Both descriptors are needed; if one is missing, the other is closed
	        	    		// before the failure path runs.
	        	    		if (videoFd != null && audioFd != null) {
		        	    		mVideoPlayer.setDataSource(videoFd.getFileDescriptor(), videoFd.getStartOffset(), videoFd.getLength());
		        	    		mAudioPlayer.setDataSource(audioFd.getFileDescriptor(), audioFd.getStartOffset(), audioFd.getLength());
		        	    		// MediaPlayer keeps its own reference to the file data, so the
		        	    		// descriptors can be closed as soon as setDataSource returns.
		        	    		audioFd.close();
		        	    		videoFd.close();
	                        	mVideoPlayer.setDisplay(surfaceHolder);
			                    mVideoPlayer.setScreenOnWhilePlaying(true);
			                    // prepareAsync returns at once; the onPrepared listeners above
			                    // finish the work later on the main thread.
			                    mVideoPlayer.prepareAsync();
			                    // The stream type must be set before preparing for it to take
			                    // effect.
			                    mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			                    mAudioPlayer.prepareAsync();
	        	    		} else {
	        	    			if (videoFd != null) videoFd.close();
	        	    			if (audioFd != null) audioFd.close();
			                    handleFailureCase();
	        	    		}
	                    }
                    } catch (Exception e) {
                    	Log.d(TAG, "Failed to prepare either video or audio content.");
                    	e.printStackTrace();
                        handleFailureCase();
                    }
                }

    			@Override
                public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    				Log.d(TAG, "surface destroyed");
                	// A null holder makes resize() do nothing until the next surfaceCreated or
                	// surfaceChanged stores a holder again.
                	mSurfaceHolder = null;
                }
    		});
    	}	
    }

    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // With a null listener no focus-change callbacks arrive, so playback is not paused if
        // another app takes focus.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void releaseAudioFocus() {
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
    }

    private void showSkipButton() {
		if (mSkipButton != null)
			mSkipButton.setVisibility(View.VISIBLE);
    }
    
    private void hideSkipButton() {
		if (mSkipButton != null)
			mSkipButton.setVisibility(View.INVISIBLE);
    }

    private boolean isSkipButtonVisible() {
		return mSkipButton != null && mSkipButton.getVisibility() == View.VISIBLE;
    }

    private void start() {
		// Called from both prepared listeners; only the second one, which leaves the state at
		// PREPARED, actually starts playback.
		if (mState == STATE_PREPARED) {
			mState = STATE_PLAYING;
			mVideoPlayer.start();
			mAudioPlayer.start();
		}
    }
    
    private void pause() {
		// Acts only from PLAYING, and resume() below only from PAUSED, so each ignores calls in
		// any other state.
		if (mState == STATE_PLAYING) {
			mState = STATE_PAUSED;
			mVideoPlayer.pause();
			mAudioPlayer.pause();
		}
    }
    
    private void resume() {
		if (mState == STATE_PAUSED) {
			mState = STATE_PLAYING;
			mVideoPlayer.start();
			mAudioPlayer.start();
		}
    }

    /**
     * Uses the whole display size. Example for a 1920x1080 display and a 640x480 video (ratio
     * 1.33): FIT_HEIGHT gives 1440x1080, FIT_WIDTH gives 1920x1440, and FULLSCREEN with a 2.35
     * video gives about 2538x1080.
     */
    private void scale() {		
		Display display = getWindowManager().getDefaultDisplay();
		float display_width = display.getWidth();
		float display_height = display.getHeight();
		float display_ratio = display_width / display_height;
		float video_ratio = (float)mVideoWidth / mVideoHeight;
		float width = 0.0f;
		float height = 0.0f;
		switch (mScaleType) {
			case SCALE_TYPE_FIT_BEST:
				Log.d(TAG, "Scale type fit best");
				// Example: a 1920x1080 display has ratio 1.78. A 4:3 video has ratio 1.33, which
				// is smaller, so height = 1080 and width = 1080 * 1.33 = 1440. A wider video
				// takes the display's width instead.
				if (video_ratio >= display_ratio)
					height = display_width / video_ratio;
				else
					height = display_height;
				width = height * video_ratio;
				break;
			case SCALE_TYPE_FIT_HEIGHT:
				Log.d(TAG, "Scale type fit height");
				height = display_height;
				width = height * video_ratio;
				break;
			case SCALE_TYPE_FIT_WIDTH:
				Log.d(TAG, "Scale type fit width");
				width = display_width;
				height = width / video_ratio;
				break;
			case SCALE_TYPE_FULLSCREEN:
				Log.d(TAG, "Scale type fullscreen");
				if (video_ratio >= display_ratio) {
					// no black space on x, black space on y
					height = display_height;
					width = height * video_ratio;
				} else {
					// no black space on y, black space on x
					width = display_height * display_ratio;
					height = width / video_ratio;
				}
				break;
			case SCALE_TYPE_NONE:
			default:
				// no resize
				break;
		}
		// NONE and unknown types leave both sizes at zero, so the surface keeps its full-parent
		// layout.
		if (width > 0.0f && height > 0.0f) {
	        resize((int)width, (int)height);
		}
    }
    
    private void resize(int width, int height) {
    	Log.d(TAG, "Resizing to " + width + "," + height);
        if (mSurfaceHolder != null) {
            // setFixedSize sets the surface buffer size, and the layout params size the view
            // itself; both are set so the picture and the view match.
            mSurfaceHolder.setFixedSize(width, height);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mSurface.getLayoutParams();
            lp.width = width;
            lp.height = height;
            lp.gravity = Gravity.CENTER;
            mSurface.setLayoutParams(lp);
        }
    }

    private void release() {
		if (mVideoPlayer != null) {
			// The players are nulled after release, so a second call (onPause then onDestroy)
			// skips them.
			mVideoPlayer.reset();
			mVideoPlayer.release();
			mVideoPlayer = null;
		}
		if (mAudioPlayer != null) {
			mAudioPlayer.reset();
			mAudioPlayer.release();
			mAudioPlayer = null;
		}
		// Returning to NONE is what lets prepare() run again after onResume.
		mState = STATE_NONE;
		mSurfaceHolder = null;
		mVideoWidth = 0;
		mVideoHeight = 0;
    }
    
    private Drawable getSkipButtonDrawable() {
  		// Only the big variant is used for the skip button.
  		return getSkipButtonBigDrawable();
    }

    private Drawable getSkipButtonSmallDrawable() {
    	InputStream stream = null;
    	Drawable smallDrawable = null;
    	Drawable smallPushedDrawable = null;
    	StateListDrawable skipButtonSmallDrawable = null;
    	try {
	    	stream = MoviePlayerController.getAssetFileDescriptor(BUTTON_SKIP_SMALL_PATH).createInputStream();
			smallDrawable = Drawable.createFromStream(stream, "small");
			stream.close();
	    	stream = MoviePlayerController.getAssetFileDescriptor(BUTTON_SKIP_SMALL_PUSHED_PATH).createInputStream();
			smallPushedDrawable = Drawable.createFromStream(stream, "smallPushed");
			stream.close();
			// Sets the bitmaps' target density to the screen's so they are scaled for this
			// display.
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			((BitmapDrawable)smallDrawable).setTargetDensity(dm);
			((BitmapDrawable)smallPushedDrawable).setTargetDensity(dm);
			skipButtonSmallDrawable = new StateListDrawable();
			// StateListDrawable uses the first entry that matches, and the empty state set matches
			// everything, so the pressed entry must be added first.
			skipButtonSmallDrawable.addState(new int[] {android.R.attr.state_pressed}, smallPushedDrawable);
			skipButtonSmallDrawable.addState(new int[] {}, smallDrawable);
		} catch (IOException e) {
			Log.d(TAG, "Failed to create the small skip button.");
			e.printStackTrace();
            handleFailureCase();
		}
		return skipButtonSmallDrawable;
    }
    
    private Drawable getSkipButtonBigDrawable() {
    	InputStream stream = null;
    	Drawable bigDrawable = null;
    	Drawable bigPushedDrawable = null;
    	StateListDrawable skipButtonBigDrawable = null;
    	try {
	    	stream = MoviePlayerController.getAssetFileDescriptor(BUTTON_SKIP_BIG_PATH).createInputStream();
			bigDrawable = Drawable.createFromStream(stream, "big");
			stream.close();
	    	stream = MoviePlayerController.getAssetFileDescriptor(BUTTON_SKIP_BIG_PUSHED_PATH).createInputStream();
			bigPushedDrawable = Drawable.createFromStream(stream, "bigPushed");
			stream.close();
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			((BitmapDrawable)bigDrawable).setTargetDensity(dm);
			((BitmapDrawable)bigPushedDrawable).setTargetDensity(dm);
			skipButtonBigDrawable = new StateListDrawable();
			skipButtonBigDrawable.addState(new int[] {android.R.attr.state_pressed}, bigPushedDrawable);
			skipButtonBigDrawable.addState(new int[] {}, bigDrawable);
	    } catch (Exception e) {
			Log.d(TAG, "Failed to create the big skip button.");
	    	e.printStackTrace();
            handleFailureCase();
		}
		return skipButtonBigDrawable;
    }
    
    private void handleFailureCase() {
    	// On a first failure the same intent is relaunched with skip-on-exception set, so if it
    	// fails again the movie is skipped and reported.
    	if (mSkipOnException) {
    		skipVideo();
    	} else {
	    	Intent intent = getIntent();
	    	// Changes the intent this activity was started with, then finishes and relaunches it
	    	// so the new instance reads the flag in onCreate.
	    	intent.putExtra(MoviePlayerActivity.EXTRA_SKIP_ON_EXCEPTION, true);
	    	finish();
	    	startActivity(intent);
    	}
    }
}
