// Stand-in for the ad network's banner view (no ad network is reachable here): a plain empty view
// that layouts can hold; loadAd always reports a failure to its listener, so callers hide it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null)
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
