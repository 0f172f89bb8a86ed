package com.example.kevinware.Ihm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.kevinware.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void launchShowsMenuAndAsksForBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ShadowActivity shadow = shadowOf(launch());

        assertEquals("KevinWare!", text(R.id.txtTitle));
        assertTrue(view(R.id.btnHost).isEnabled());
        assertTrue(view(R.id.btnConnect).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.lstHosts).getVisibility());
        for (int id : new int[]{R.id.imgBtnRock, R.id.imgBtnPaper, R.id.imgBtnScissors, R.id.imgPlayer1,
                R.id.imgPlayer2, R.id.btnQuit, R.id.btnRestart}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.BLUETOOTH_CONNECT"));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.getAction());
    }
}
