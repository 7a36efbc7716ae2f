/*
 * Stand-in for the camera code scanner: no camera or barcode detector can be had here, so the code's
 * text is typed in. It answers as the scanner does: result 0 (success) with the code under "Barcode".
 */
package com.allara.teamwork.ui.qrcode;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.allara.teamwork.R;

import unnamed.BarcodeScanResult;

public class BarcodeCaptureActivity extends AppCompatActivity {
    public static final String EXTRA_VERIFY_DOMAIN = "VerifyDomain";
    public static final String EXTRA_BARCODE = "Barcode";
    private static final int RESULT_SUCCESS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        final EditText codeView = findViewById(R.id.barcode_text);
        findViewById(R.id.barcode_done).setOnClickListener(v -> {
            String code = codeView.getText().toString().trim();
            String domain = getIntent().getStringExtra(EXTRA_VERIFY_DOMAIN);
            String host = Uri.parse(code).getHost();
            if (!TextUtils.isEmpty(domain) && (host == null || !(host.equals(domain)
                    || host.endsWith(domain.startsWith(".") ? domain : "." + domain)))) {
                Toast.makeText(this, R.string.barcode_wrong_domain, Toast.LENGTH_SHORT).show();
                return;
            }
            setResult(RESULT_SUCCESS, new Intent().putExtra(EXTRA_BARCODE, new BarcodeScanResult(code)));
            finish();
        });
    }
}
