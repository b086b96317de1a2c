// Stand-in for the scanner module's camera screen (com.google.zxing.client.android): the codes are
// typed in, one a line, instead of scanned. Extras read: "action_title", "multi_scan", "stack_max",
// "max_barcode_len", "allow_manual_input". Results: RESULT_OK with String[] "scan_result", or
// RESULT_CANCELED with boolean "manual_input" = true from the manual-input button.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Builds its screen in code: a title from "action_title", a text box and an OK button, plus a
 * manual-input button when allowed. On OK it trims the typed lines, drops blank and repeated ones,
 * skips codes longer than "max_barcode_len", and keeps at most one code, or "stack_max" codes with
 * "multi_scan".
 */
public class CaptureActivity extends Activity {
    private EditText editCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(intent.getStringExtra("action_title"));
        layout.addView(title);
        editCodes = new EditText(this);
        editCodes.setHint("扫描码（每行一个）");
        editCodes.setMinLines(5);
        layout.addView(editCodes);
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(v -> returnCodes());
        layout.addView(ok);
        if (intent.getBooleanExtra("allow_manual_input", false)) {
            Button manual = new Button(this);
            manual.setText("手工输入");
            manual.setOnClickListener(v -> {
                setResult(RESULT_CANCELED, new Intent().putExtra("manual_input", true));
                finish();
            });
            layout.addView(manual);
        }
        setContentView(layout);
    }

    private void returnCodes() {
        Intent intent = getIntent();
        int max = intent.getBooleanExtra("multi_scan", false) ? intent.getIntExtra("stack_max", Integer.MAX_VALUE) : 1;
        int maxLen = intent.getIntExtra("max_barcode_len", Integer.MAX_VALUE);
        ArrayList<String> codes = new ArrayList<>();
        for (String code : StringHelper.uniqueLines(editCodes.getText().toString().split("\r?\n"))) {
            if (codes.size() < max && code.length() <= maxLen) codes.add(code);
        }
        setResult(RESULT_OK, new Intent().putExtra("scan_result", codes.toArray(new String[0])));
        finish();
    }
}
