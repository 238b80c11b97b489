package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for appcompat-v7's AppCompatActivity, which is served only as an AAR: a plain Activity.
 */
public class AppCompatActivity extends Activity {
}
