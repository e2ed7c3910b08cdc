package nl.obtaza.mobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher and the host of its Cordova plug-ins.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
