package co.syvitro.opal.example;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import app.usersession.DesCipher;
import co.syvitro.opal.sdk.Opal;
import co.syvitro.opal.sdk.analytics.OpalAnalytics;
import co.syvitro.opal.sdk.push.OpalPush;

/**
 * The example host app: its onCreate is the integration an app writes. The backend it talks to is
 * a setting read at run time (system property opal.backend.url, the stand-in's address); the SDK
 * takes it as its environment string, DES-encrypted.
 */
public class ExampleApplication extends Application implements Configuration.Provider {

    public static final String APPLICATION_KEY = "example-app-key";
    public static final String APPLICATION_SECRET = "example-app-secret";
    public static final String SENDER_ID = "1234567890";

    @Override
    public void onCreate() {
        super.onCreate();
        // What google-services.json gives a real app.
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Only when no app exists yet; a second initializeApp for the default app throws.
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId("1:" + SENDER_ID + ":android:0000000000000000")
                    .setApiKey("example-api-key")
                    .setProjectId("opal-example")
                    .setGcmSenderId(SENDER_ID)
                    .build());
        }
        String backend = System.getProperty("opal.backend.url");
        // Without the setting no SDK starts, so nothing is sent when no backend is named.
        if (backend == null) {
            return;
        }
        // The key can be overridden by the opal.application.key property; the secret and sender id
        // always come from the constants.
        Opal.with(this)
                .applicationKey(System.getProperty("opal.application.key", APPLICATION_KEY))
                .applicationSecret(APPLICATION_SECRET)
                .environment(DesCipher.INSTANCE.encrypt(backend))
                .applicationName("Opal Example")
                .addKits(OpalAnalytics.init(), OpalPush.init(SENDER_ID))
                .start();
    }

    /** WorkManager, which the SDK schedules its jobs with, initialises itself from this on demand. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
