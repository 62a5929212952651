package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Play Games: the signed-in player, and achievements unlocked for that player
 * (recorded to the log under "Games").
 */
public final class Games {
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope();

	public static final class Players {
		public static Player getCurrentPlayer(GoogleApiClient client) {
			return client.getCurrentPlayer();
		}
	}

	public static final class Achievements {
		public static final String ACTION_SHOW = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

		public static void unlock(GoogleApiClient client, String id) {
			Log.d("Games", "unlock " + id + " for " + client.getCurrentPlayer().getDisplayName());
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent(ACTION_SHOW);
		}
	}
}
