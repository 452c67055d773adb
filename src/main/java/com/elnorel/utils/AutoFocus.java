/*
 * A view that shows the focus drawable as its background on showStart and removes it on clear,
 * serving as an on/off focus indicator.
 */
package com.elnorel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elnorel.ObrasPublicas.R;

public class AutoFocus extends View {

    public AutoFocus(Context context, AttributeSet attrs) {
        super( context, attrs );
    }

    private void setDrawable(int resid) {
        setBackgroundResource( resid );
    }

    public void showStart() {
        setDrawable( R.drawable.focus );
    }

    public void clear() {
        // Passing null removes the background that showStart set.
        setBackgroundDrawable( null );
    }

}
