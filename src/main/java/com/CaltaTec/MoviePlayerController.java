package com.CaltaTec;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class MoviePlayerController {
	private static final String TAG = "MoviePlayerController";

	//
	// Unity callback: the game object and its methods
	//

	public static final String UNITY_OBJECT_NAME = "MoviePlayer";
	public static final String UNITY_MOVIE_SKIPPED = "OnMovieSkipped";
	public static final String UNITY_MOVIE_COMPLETED = "OnMovieCompleted";

	/**
	 * UnitySendMessage names the object and method as strings, so these must match the scene's
	 * object and its method names; the empty string is the argument passed.
	 */
	public static void UnitySendMovieSkipped() {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MOVIE_SKIPPED, "");
	}

	public static void UnitySendMovieCompleted() {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, UNITY_MOVIE_COMPLETED, "");
	}

	/**
	 * Opens a file in the app's assets; null when it can't be opened.
	 */
	public static AssetFileDescriptor getAssetFileDescriptor(String path) {
		try {
			// UnityPlayer.currentActivity must be set before this is called.
			return UnityPlayer.currentActivity.getAssets().openFd(path);
		} catch (IOException e) {
			Log.d(TAG, "Failed to open asset " + path);
			return null;
		}
	}
}
