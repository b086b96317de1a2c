// Stand-in for the image picker library's screen (com.donkingliang.imageselector): lists the jpg,
// jpeg and png files under the external storage and the app's external pictures folder, lets up to
// "max_select_count" be ticked (one when "is_single"), and returns their absolute paths as the
// String ArrayList extra "select_result" with RESULT_OK. Its confirm label is this library's
// R.string.confirm, which aapt makes from the app's "confirm" string.
package com.donkingliang.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public class ImageSelectorActivity extends Activity {
    private ListView listView;
    private final ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int max = getIntent().getBooleanExtra("is_single", false) ? 1
                : getIntent().getIntExtra("max_select_count", Integer.MAX_VALUE);
        TreeSet<String> found = new TreeSet<>();
        addPictures(Environment.getExternalStorageDirectory(), found);
        addPictures(getExternalFilesDir(Environment.DIRECTORY_PICTURES), found);
        paths.addAll(found);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listView.getCheckedItemCount() > max) listView.setItemChecked(position, false);
        });
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button confirm = new Button(this);
        confirm.setText(getString(R.string.confirm));
        confirm.setOnClickListener(v -> confirm());
        layout.addView(confirm);
        setContentView(layout);
    }

    private static void addPictures(File dir, TreeSet<String> found) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) addPictures(file, found);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) found.add(file.getAbsolutePath());
        }
    }

    private void confirm() {
        ArrayList<String> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) selected.add(paths.get(i));
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", selected));
        finish();
    }
}
