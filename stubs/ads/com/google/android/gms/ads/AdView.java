// Stand-in for the Google Mobile Ads SDK's AdView (not served by any registry): an empty view
// that can be inflated from XML. It shows no ad and calls nothing remote.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
