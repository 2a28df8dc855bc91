/*
 * Launch screen that replaces itself with MainActivity after one second when a network is
 * available. Otherwise it reveals an error message with Close and Retry buttons. Retry rechecks
 * connectivity and either schedules the same delayed hand-off or shows a toast, so the user can
 * try again as often as needed.
 */
package com.melvolio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Splash extends Activity {

    /**
     * Counts the active network of any transport as available when it is connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Makes the error message, button row and both buttons visible and attaches their listeners
     * here, so they only act once an offline start has been detected. Close simply finishes this
     * activity.
     */
    public void showNetworkError() {
        TextView networkMsg = findViewById(R.id.networkMsg);
        LinearLayout networkBtns = findViewById(R.id.networkbtns);
        Button close = findViewById(R.id.close);
        Button retry = findViewById(R.id.retry);
        networkMsg.setVisibility(View.VISIBLE);
        networkBtns.setVisibility(View.VISIBLE);
        close.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Handler handler = new Handler();
                if (isNetworkAvailable()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openMainActivity();
                        }
                    }, 1000);
                } else {
                    Toast.makeText(Splash.this, "Check Your Network Connection", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Finishing the splash keeps Back in MainActivity from returning here.
     * overridePendingTransition(0, 0) is called right after the switch to suppress the transition
     * animation.
     */
    public void openMainActivity() {
        Intent i = new Intent(Splash.this, MainActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Created on the main thread in onCreate, so the delayed hand-off runs on the UI thread.
        final Handler handler = new Handler();
        if (isNetworkAvailable()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openMainActivity();
                }
            }, 1000);
        } else {
            showNetworkError();
        }
    }
}
