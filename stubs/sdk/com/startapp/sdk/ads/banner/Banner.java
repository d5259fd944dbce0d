// Stand-in for StartApp's Banner: a view that shows a word, so that the fallback banner is seen.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class Banner extends TextView {
    public Banner(Context context) {
        super(context);
        setText("StartApp banner");
        setGravity(Gravity.CENTER);
    }
}
