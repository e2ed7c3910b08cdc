/*
 * Activity that finishes itself as soon as it is created, showing nothing.
 */
package nl.zalvatra.phonegap.obtaza;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        finish();
    }

}
