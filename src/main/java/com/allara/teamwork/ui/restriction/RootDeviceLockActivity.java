/*
 * Shows why the device was locked out as a string of bracketed codes, built from the root
 * detector's codes and the stored CTS result.
 */
package com.allara.teamwork.ui.restriction;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.R;
import unnamed.ServiceLocator;
import unnamed.SessionStore;

public class RootDeviceLockActivity extends AppCompatActivity {
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_device_lock);
        this.statusText = (TextView) findViewById(R.id.status);
        ArrayList<Integer> rootReasons = ServiceLocator.getRootDetector(getApplicationContext()).getRootReasonCodes();
        // A failed CTS check is reported as code 100
        if (!SessionStore.isLastCtsResult(getApplicationContext())) {
            // Put first, so with detector codes [3, 7] and a failed CTS check the text is
            // Error:[100][3][7]; with no codes and a passing check it is just Error:.
            rootReasons.add(0, 100);
        }
        String str = "Error:";
        Iterator it = rootReasons.iterator();
        while (it.hasNext()) {
            str = str + "[" + Integer.toString(((Integer) it.next()).intValue()) + "]";
        }
        this.statusText.setText(str);
    }
}
