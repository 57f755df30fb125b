/*
 * Stand-in for the ad service, which is not rebuilt: there is no ad to show, so the ad's place
 * stays hidden.
 */
package com.norraVo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
        // No ad is ever loaded, so there is nothing to reset.
    }
}
