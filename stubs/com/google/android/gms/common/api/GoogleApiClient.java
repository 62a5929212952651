package com.google.android.gms.common.api;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;

/**
 * Stand-in for Google Play services' sign-in client; no Google server is reached. connect()
 * reports SIGN_IN_REQUIRED, with the sign-in screen as its resolution, until a player has signed
 * in on that screen (signInOnScreen); then it connects and calls onConnected.
 */
public class GoogleApiClient {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	private static Player player = null;

	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private boolean connected = false;

	GoogleApiClient(Builder builder) {
		callbacks = builder.callbacks;
		failedListener = builder.failedListener;
	}

	/** What a user does on the sign-in screen: signs in as displayName, or out with null. */
	public static void signInOnScreen(final String displayName) {
		player = displayName == null ? null : new Player() {
			@Override
			public String getDisplayName() {
				return displayName;
			}
		};
	}

	public Player getCurrentPlayer() {
		return connected ? player : null;
	}

	public void connect() {
		if (player == null) {
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN)));
		} else {
			connected = true;
			callbacks.onConnected(null);
		}
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return false;
	}

	public interface ConnectionCallbacks {
		int CAUSE_SERVICE_DISCONNECTED = 1;
		int CAUSE_NETWORK_LOST = 2;

		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private ConnectionCallbacks callbacks;
		private OnConnectionFailedListener failedListener;

		public Builder(android.content.Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			this.failedListener = listener;
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
