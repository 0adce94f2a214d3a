package com.mivorio.dev137436.app382229;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

/**
 * Base of the audio screens: lays out the screen's content, sets its toolbar up with Up to the
 * parent screen (activity 000, or the list for a detail screen) and reports page views.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, activity 000, can be reached. */
    static class ParentHelper {
        /** True when the screen names a parent list to go up to. */
        boolean isReachable(MivorioActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    protected Toolbar toolbar;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The toolbar's colours: background and text, -1 where there is none. */
    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        View controls = findViewById(R.id.music_controls);
        if (controls instanceof ViewStub) {
            // A screen that fills the stub with its own controls shows them instead of the buttons row.
            ((ViewStub) controls).setOnInflateListener(new ViewStub.OnInflateListener() {
                @Override
                public void onInflate(ViewStub stub, View inflated) {
                    findViewById(R.id.buttons).setVisibility(View.GONE);
                }
            });
        }
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.trackPageView(getActivityTypeForAnalytics());
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
            } else if (isParentReachable()) {
                startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
