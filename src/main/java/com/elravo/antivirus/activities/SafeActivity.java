/*
 * Inflates activity_safe and copies the starting intent's text into tv_result; it takes no other
 * input and keeps no state.
 */
package com.elravo.antivirus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.elravo.antivirus.R;

/**
 * The verdict screen for a network that passed every check. It shows the text it is started with
 * in Intent.EXTRA_TEXT.
 */
public class SafeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which searches this layout; with no extra, setText(null)
        // leaves the view empty.
        setContentView(R.layout.activity_safe);
        ((TextView) findViewById(R.id.tv_result)).setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
