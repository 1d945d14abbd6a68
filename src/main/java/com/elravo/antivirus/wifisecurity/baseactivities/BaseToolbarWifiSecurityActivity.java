/*
 * onCreate inflates the subclass's layout, makes that layout's toolbar the action bar, then titles
 * it and adds the Up arrow, so a subclass only supplies a layout id and a title.
 */
package com.elravo.antivirus.wifisecurity.baseactivities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elravo.antivirus.R;

/**
 * Shows the subclass's layout with its toolbar as the action bar, titled by getToolbarText and
 * with the Up arrow, which the subclass handles as android.R.id.home.
 */
public abstract class BaseToolbarWifiSecurityActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    public abstract String getToolbarText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // The layout must contain a Toolbar with id toolbar; getSupportActionBar below returns
        // this toolbar's bar only once this call has run.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getToolbarText());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
