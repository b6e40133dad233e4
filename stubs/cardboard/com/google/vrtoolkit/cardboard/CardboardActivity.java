package com.google.vrtoolkit.cardboard;

import android.app.Activity;

/**
 * Stand-in for the Cardboard SDK's CardboardActivity, which no registry here serves. It only hands
 * the activity's resume and pause on to its CardboardView.
 */
public class CardboardActivity extends Activity {
    private CardboardView cardboardView;

    public void setCardboardView(CardboardView cardboardView) {
        this.cardboardView = cardboardView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cardboardView != null) {
            cardboardView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (cardboardView != null) {
            cardboardView.onPause();
        }
        super.onPause();
    }
}
