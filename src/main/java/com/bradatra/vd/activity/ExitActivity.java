/*
 * Exit confirmation screen with a countdown. button4 shows 4 and is relabelled once per second by
 * run(); at 0 it is enabled and labelled "yes". button4 returns result 2, while button6 and the
 * back key return result 1. Every exit path removes the handler's pending messages before
 * finishing. When AppPrefs accepts and privacy is not agreed, a rotating native or 300x250 banner
 * ad loads into topAdContainer.
 */
package com.bradatra.vd.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.bradatra.vd.R;

import app.download.AppPrefs;
import app.ads.RotatingAdSource;
import app.ads.admob.AdmobNativeAd;
import app.ads.pangle.PangleBannerAd;

public class ExitActivity extends AppCompatActivity implements Runnable {
    public int countdown = 4;
    public Handler handler;
    public Button button4;
    public RotatingAdSource adBanner;

    @Override
    public void onBackPressed() {
        setResult(1);
        // The posted countdown runnable is queued with what 0, so this drops it and run() will not
        // touch button4 after finish.
        handler.removeMessages(0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        handler = new Handler(getMainLooper());
        handler.postDelayed(this,1000);
        if (AppPrefs.isAccepted()) {
            if (!AppPrefs.isPrivacyAgreed()) {
                ViewGroup container = findViewById(R.id.topAdContainer);
                adBanner = new RotatingAdSource(
                        new AdmobNativeAd(false, -7, "exit", container, R.string.admob_native_exit),
                        new PangleBannerAd(false, -20, "exit", container, R.string.pangle_banner_300x250_id, 300, 250));
                adBanner.load(null);
            }
        }

        Button button6 = findViewById(R.id.button6);
        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(1);
                handler.removeMessages(0);
                ExitActivity.this.finish();
            }
        });
        button4 = findViewById(R.id.button4);
        button4.setText(Integer.toString(countdown));
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(2);
                handler.removeMessages(0);
                ExitActivity.this.finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adBanner != null) adBanner.destroy();
    }

    @Override
    public void run() {
        // Trace from 4: ticks at 1s, 2s and 3s show 3, 2 and 1 and repost. The tick at 4s reaches
        // 0, enables button4, sets the "yes" text and stops reposting.
        if( --countdown ==0 ) {
            button4.setEnabled(true);
            button4.setText(R.string.yes);
        } else {
            button4.setText(Integer.toString(countdown));
            handler.postDelayed(this,1000);
        }
    }
}
