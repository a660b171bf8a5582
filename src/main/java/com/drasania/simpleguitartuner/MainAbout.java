/*
 * Fills in the about screen's version line from the package's own manifest data.
 */
package com.drasania.simpleguitartuner;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and the version from the manifest; back closes it.
 */
public class MainAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup throws, the about_version text is still formatted, with an empty
            // version in it.
            version = "";
        }
        ((TextView) findViewById(R.id.tvAboutVersion)).setText(getString(R.string.about_version, version));
    }
}
