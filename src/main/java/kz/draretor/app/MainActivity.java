/*
 * Registers the native plugins and then starts the Capacitor bridge, so the web front end can call
 * them.
 */
package kz.draretor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AoSpeechPlugin.class); // нативный STT/TTS
        registerPlugin(AoObdPlugin.class);    // нативный OBD-плагин
        // Registration comes first because the bridge built here includes only plugins registered
        // before this call.
        super.onCreate(savedInstanceState);
    }
}
