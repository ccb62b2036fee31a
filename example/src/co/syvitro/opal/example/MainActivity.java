package co.syvitro.opal.example;

import android.app.Activity;

/** The example app's launch activity, which a push of action type 1 opens. */
public class MainActivity extends Activity {
}
