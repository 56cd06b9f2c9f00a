// Stand-in for the Spotify sign-in service: a plain login screen that hands out made-up tokens.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

/**
 * "Log in" answers RESULT_OK with a new random access token valid for an hour; Back answers
 * RESULT_CANCELED with no data.
 */
public class LoginActivity extends Activity {
    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_SCOPES = "scopes";

    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_EXPIRES_IN = "expires_in";

    private static final int TOKEN_LIFETIME_SECONDS = 3600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        text.setText("Stand-in for Spotify sign-in.\nApp: " + getIntent().getStringExtra(EXTRA_CLIENT_ID)
                + "\nAsks for: " + TextUtils.join(", ", getIntent().getStringArrayExtra(EXTRA_SCOPES)));

        Button login = new Button(this);
        login.setText("Log in");
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString());
                data.putExtra(EXTRA_EXPIRES_IN, TOKEN_LIFETIME_SECONDS);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(login);
        setContentView(layout);
    }
}
