/*
 * Shows a swipeable series of manual pages in a ViewFlow with a circle indicator, picking the user
 * manual or the keyboard manual from the intent's KEY_MANUAL extra. Leaving through the close
 * button, or destroying the activity, clears Main's tour flag.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.jalronor.adapters.ImageAdapter;
import org.jalronor.common.Tags;
import org.jalronor.defines.MyLocal;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class TourActivity extends Activity {
    private ViewFlow viewFlow;
    private SharedPreferences preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLocal.setLocale(TourActivity.this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.circle_layout);

        viewFlow = (ViewFlow) findViewById(R.id.viewflow);
        int[] user_manual_ids;
        // Only the first user-manual page changes for "bn"; the other six pages are shared by both
        // languages.
        if (MyLocal.lang.contentEquals("bn")) {
            user_manual_ids = new int[]{R.drawable.copy0_bn, R.drawable.copy1,
                    R.drawable.copy2, R.drawable.copy3, R.drawable.copy4, R.drawable.copy5, R.drawable.copy6};
        } else {
            user_manual_ids = new int[]{R.drawable.copy0, R.drawable.copy1,
                    R.drawable.copy2, R.drawable.copy3, R.drawable.copy4, R.drawable.copy5, R.drawable.copy6};
        }
        int[] keyboard_manual_ids = new int[]{R.drawable.key_manual_0,
                R.drawable.key_manual_1, R.drawable.key_manual_2};
        // "manual" extra: 0 selects the user manual, 1 the keyboard manual
        if (getIntent().getExtras().getInt(Tags.KEY_MANUAL) == Tags.REQUEST_USER_MANUAL) {
             viewFlow.setAdapter(new ImageAdapter(this, user_manual_ids));
        }else if (getIntent().getExtras().getInt(Tags.KEY_MANUAL) == Tags.REQUEST_KEYBOARD_MANUAL){
            viewFlow.setAdapter(new ImageAdapter(this, keyboard_manual_ids));
        }
        CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        viewFlow.setFlowIndicator(indic);
        preference = ((MyApplication) getApplication()).getSharedPreference(this);
    }

    public void clickEvent(View v){
        // The flag is cleared here before finishing and again in onDestroy, so both exits leave it
        // false.
        Main.setTourFlag(false);
        finish();
    }

    @Override
    protected void onDestroy() {
        Main.setTourFlag(false);
        super.onDestroy();
    }

}
