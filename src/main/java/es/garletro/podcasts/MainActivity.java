package es.garletro.podcasts;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OndaMediaPlugin.class);
        registerPlugin(OndaLibraryPlugin.class);
        registerPlugin(OndaCastPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
