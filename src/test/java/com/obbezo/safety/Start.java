/*
 * The start example: does the host's part only. It installs the keystore stand-in, launches
 * MainActivity as the launcher does under Robolectric and prints what its screen shows. Not run by
 * the test command; start it with: mvn -q test -Dtest=Start
 */
package com.obbezo.safety;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        AndroidKeyStoreStub.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("[" + main.getTitle() + "]");
        print(main.findViewById(android.R.id.content));
    }

    private static void print(View v) {
        if (v instanceof TextView) System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
