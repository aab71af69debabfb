package com.garmeria.map;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.map.fragment.MapFragment;

/**
 * The launcher: shows MapFragment for the user of the app's settings (sign-in is not part of the
 * app; the settings hold the user, its permissions and the session cookie).
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.main_container);
        setContentView(container);

        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("arg.cookie", EsupFactory.getConfigString("setting.session.cookie"));
            args.putString("arg.user", EsupFactory.getConfigString("setting.user"));
            args.putString("arg.permissions", EsupFactory.getConfigString("setting.permissions"));
            MapFragment fragment = new MapFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment).commit();
        }
    }
}
