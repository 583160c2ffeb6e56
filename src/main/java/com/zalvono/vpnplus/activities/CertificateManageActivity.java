/*
 * Shows the certificates that CertificateStorageManager stores as trusted, as a scrolling column
 * of text rows, each followed by a remove button. The column is built in code inside a generic
 * empty container layout. showCertificates rebuilds it from storage on create and after every
 * removal.
 */
package com.zalvono.vpnplus.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.vpnplus.R;
import com.zalvono.vpnplus.databinding.ActivityEmptyContainerBinding;

import java.util.List;
import java.util.Map;

/**
 * The server certificates the user chose to trust, each with its host and SHA-256 fingerprint, and
 * each removable.
 */
public class CertificateManageActivity extends ToolbarActivity {

    /**
     * The column that showCertificates empties and refills; it is created once in onCreate.
     */
    private LinearLayout mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityEmptyContainerBinding binding = ActivityEmptyContainerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setToolbar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_certificates);

        ScrollView scrollView = new ScrollView(this);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2.0 this is 32, and the cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        mList.setPadding(padding, padding, padding, padding);
        scrollView.addView(mList);
        binding.container.addView(scrollView);
        showCertificates();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showCertificates() {
        // Cleared first so that a rebuild after a removal doesn't append a second copy of every
        // row.
        mList.removeAllViews();
        CertificateStorageManager storage = CertificateStorageManager.getInstance(this);
        List<Map.Entry<String, String>> certificates = storage.getTrustedCertificates();
        // With no entries only this message appears, since the loop below then adds nothing.
        if (certificates.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.no_certificates);
            mList.addView(empty);
        }
        for (Map.Entry<String, String> certificate : certificates) {
            TextView text = new TextView(this);
            text.setText(certificate.getKey() + "\n" + certificate.getValue());
            Button remove = new Button(this);
            remove.setText(R.string.remove);
            remove.setOnClickListener(view -> {
                // Removes by the entry's key, then redraws everything from storage so the screen
                // shows what is actually stored.
                storage.remove(certificate.getKey());
                showCertificates();
            });
            mList.addView(text);
            mList.addView(remove);
        }
    }
}
