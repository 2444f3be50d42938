package cz.tellevia.audioguide.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.customgui.CoverFlowGuidesActivity;
import cz.tellevia.audioguide.data.Guide;
import cz.tellevia.audioguide.exc.NoCachedirException;
import cz.tellevia.audioguide.files.ResourcesStorage;

/**
 * Class for showing logo of the application.
 *
 */
public class SplashActivity extends Activity {

    private static final String LOG_TAG = SplashActivity.class.getSimpleName();
    /** Handler that leaves the splash screen. */
    private SplashHandler mHandler;
    /** Splash screen timer in milliseconds. */
    protected int _splashTime = 2000;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        // delayed message for leaving the SplashScreen
        mHandler = new SplashHandler();
        Message msg = new Message();
        msg.what = 0;
        // The message is posted once; its "what" value is never checked, so any delayed message
        // leaves the splash screen after _splashTime milliseconds (2000 by default).
        mHandler.sendMessageDelayed(msg, _splashTime);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash (Back) drops the pending message, so no next screen opens after it.
        mHandler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Leaves the splash activity (through a message on a handler) and starts the next one.
     *
     */
    private class SplashHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // when not in online mode, get last updated guide from resources,
            // and launch main activity
            Intent intent = new Intent();
            // Online mode opens the guide carousel; offline mode builds one fixed guide from
            // resources and opens it directly.
            if (AudioguideApp.ONLINE_MODE) {
                intent.setClass(SplashActivity.this, CoverFlowGuidesActivity.class);
            } else {
                String guideTitle = SplashActivity.this.getResources().getString(R.string.main_title);
                // The guide is built from the app's title string and XML_DATA_ID, with zero
                // coordinates and an empty last argument.
                Guide guide = new Guide(guideTitle, 0f, 0f, AudioguideApp.XML_DATA_ID, null, "");
                Integer guideVersion = null;
                try {
                    // A missing cache directory is logged and leaves the version null, so the
                    // fallback below still lets the app start.
                    guideVersion = ResourcesStorage.getLastGuideVersion(guide, (AudioguideApp) getApplication());
                } catch (NoCachedirException e) {
                    Log.e(LOG_TAG, "Error getting last guide version", e);
                }

                // With no stored version, the version of the guide XML that ships with the app is used.
                guide.setLastDataVersion(guideVersion == null ? AudioguideApp.BUNDLED_XML_VERSION : guideVersion.intValue());
                intent.putExtra("guide", guide);
                intent.setClass(SplashActivity.this, MainActivity.class);
            }
            startActivity(intent);
            // The splash is finished so Back from the next screen does not return to it.
            finish();
        }
    }
}
