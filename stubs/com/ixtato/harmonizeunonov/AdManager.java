// Stand-in for the ad service's side of the app: the ad network is not rebuilt here, so the ad
// area is cleared and hidden and no ad is shown.
package com.ixtato.harmonizeunonov;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
