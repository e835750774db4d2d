/*
 * Shell activity started by Utils.startNcActivity. It builds the fragment named in the extras with
 * their arguments, places it in the content view and passes activity results down to it.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts one SDK fragment, named in the intent, and hands it the activity results.
 */
public class NcActivity extends Activity {
    static final String EXTRA_FRAGMENT = "extra_fragment";
    static final String EXTRA_ARGUMENTS = "extra_arguments";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT),
                    getIntent().getBundleExtra(EXTRA_ARGUMENTS));
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Found by container id, matching the add above.
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
