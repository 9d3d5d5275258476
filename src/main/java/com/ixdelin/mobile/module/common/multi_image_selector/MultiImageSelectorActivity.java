/*
 * onCreate reads the options and the preselected paths, sets up the toolbar, the Done button and
 * the grid, then starts loadImages, which queries the media store on a plain thread and hands the
 * paths back on the UI thread. Taps reach choose, which either finishes at once in single choice
 * or toggles the path in selected and refreshes the button and the grid; finishWith returns a copy
 * of the list. The camera cell goes through openCamera and onActivityResult, which put the new
 * photo first in the grid and pass it to choose. cameraUri is saved with the instance state
 * because the activity may be recreated while the camera is open.
 */
package com.ixdelin.mobile.module.common.multi_image_selector;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixdelin.mobile.module.live.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Image picker: a grid of the device's images (newest first, from MediaStore.Images) with an
 * optional camera cell first. In single choice a tap returns that image at once; otherwise taps
 * toggle and the Done button returns. The result is the path list {@link #EXTRA_RESULT}.
 */
public class MultiImageSelectorActivity extends AppCompatActivity {

    /**
     * Extra keys shared with ImageSelector, which fills them; the caller reads the result key.
     */
    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SINGLE_CHOICE = "single_choice";
    public static final String EXTRA_SELECTED = "default_list";

    /**
     * Request code for the camera; onActivityResult ignores any other code.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final String STATE_CAMERA_URI = "camera_uri";

    private final List<String> images = new ArrayList<>();
    /**
     * The paths currently chosen, in the order they were picked; it starts with the preselected
     * ones and is what Done returns.
     */
    private ArrayList<String> selected = new ArrayList<>();
    private boolean showCamera;
    private boolean singleChoice;
    private Uri cameraUri;
    private ImageAdapter adapter;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_image_selector);
        // The defaults match ImageSelector's: camera cell shown, multiple choice.
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        singleChoice = getIntent().getBooleanExtra(EXTRA_SINGLE_CHOICE, false);
        ArrayList<String> given = getIntent().getStringArrayListExtra(EXTRA_SELECTED);
        if (given != null) {
            selected.addAll(given);
        }
        // Restores the media store entry made for a photo still being taken, so onActivityResult
        // after recreation can read it or delete it.
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable(STATE_CAMERA_URI);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.common_selector_toolbar);
        toolbar.setTitle(R.string.common_image_selector_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doneButton = (Button) findViewById(R.id.common_selector_done);
        // Hidden in single choice because a tap finishes the screen at once.
        doneButton.setVisibility(singleChoice ? View.GONE : View.VISIBLE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(selected);
            }
        });
        // Runs before the grid is filled, so the button already shows the count of preselected
        // paths and is disabled when there are none.
        updateDoneButton();

        GridView grid = (GridView) findViewById(R.id.common_selector_grid);
        grid.setEmptyView(findViewById(R.id.common_selector_empty));
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item is the camera cell; every other cell carries an image path.
                String path = adapter.getItem(position);
                if (path == null) {
                    openCamera();
                } else {
                    choose(path);
                }
            }
        });
        loadImages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_URI, cameraUri);
    }

    private void loadImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> found = new ArrayList<>();
                // Only the file path column is read; entries of size 0 are skipped, and the newest
                // come first.
                String[] projection = {MediaStore.Images.Media.DATA};
                try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Images.Media.SIZE + ">0", null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                    while (cursor != null && cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        // Rows whose file no longer exists are skipped, so each listed path
                        // existed when loaded.
                        if (path != null && new File(path).exists()) {
                            found.add(path);
                        }
                    }
                } catch (RuntimeException e) {
                    // No readable media store: the grid stays empty.
                }
                // The adapter reads images, so the list is changed only here on the UI thread and
                // never from the background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        images.clear();
                        images.addAll(found);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private void choose(String path) {
        if (singleChoice) {
            ArrayList<String> result = new ArrayList<>();
            result.add(path);
            finishWith(result);
            return;
        }
        // remove returns true when the path was already chosen, so one call both tests and
        // unselects it; otherwise the path is appended. With [a] selected, tapping a gives [] and
        // tapping b gives [a, b].
        if (!selected.remove(path)) {
            selected.add(path);
        }
        updateDoneButton();
        // Redraws the check marks, which getView takes from selected.
        adapter.notifyDataSetChanged();
    }

    private void updateDoneButton() {
        // The count is formatted into the Done label, and Done is disabled at 0.
        doneButton.setText(getString(R.string.common_image_selector_done, selected.size()));
        doneButton.setEnabled(!selected.isEmpty());
    }

    private void finishWith(ArrayList<String> paths) {
        Intent data = new Intent();
        // A copy is returned so the result does not share the activity's own list.
        data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(paths));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The photo goes into a new media store entry when one can be made; otherwise the camera's
     * small preview bitmap is kept in app files.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app the intent cannot start, so the user gets a toast and nothing else
        // changes.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.common_image_selector_no_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared first so a URI left from an earlier photo is never reused for this one.
        cameraUri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            // An insert that throws counts as no entry; the camera then returns only its preview
            // bitmap.
            cameraUri = null;
        }
        if (cameraUri != null) {
            // With EXTRA_OUTPUT the camera writes the full image into that entry; without it the
            // result intent carries the small bitmap that savePreview reads.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        }
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (resultCode != RESULT_OK) {
            // A cancelled or failed shot deletes the empty media store entry that openCamera made
            // for it.
            if (cameraUri != null) {
                getContentResolver().delete(cameraUri, null, null);
            }
            return;
        }
        // Uses the entry's file path when a media store entry was made, otherwise the preview
        // saved in app files; null means nothing usable came back, and the result is dropped.
        String path = cameraUri != null ? pathOf(cameraUri) : savePreview(data);
        if (path == null) {
            return;
        }
        // The new photo goes to the front, matching the newest-first order of loadImages; choose
        // then selects it, or returns it at once in single choice.
        images.add(0, path);
        choose(path);
    }

    private String pathOf(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // Null when the row cannot be read or has no path.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String savePreview(Intent data) {
        // The preview arrives as the "data" extra; anything else, or missing extras, gives null.
        Object bitmap = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
        if (!(bitmap instanceof Bitmap)) {
            return null;
        }
        // Named by the current time in milliseconds, so each saved preview gets its own file.
        File file = new File(getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            ((Bitmap) bitmap).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Compressed as JPEG at quality 90; the absolute path is what the grid and the result
            // carry.
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /** Items are image paths; the camera cell, when shown, is position 0 with a null item. */
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra cell for the camera when it is shown, so position p then shows image p
            // minus 1.
            return images.size() + (showCamera ? 1 : 0);
        }

        @Override
        public String getItem(int position) {
            if (showCamera) {
                return position == 0 ? null : images.get(position - 1);
            }
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.common_item_image_selector, parent, false);
            ImageView image = (ImageView) view.findViewById(R.id.common_selector_image);
            View check = view.findViewById(R.id.common_selector_check);
            String path = getItem(position);
            if (path == null) {
                // Cancels any image load still pending for a recycled view, so that load cannot
                // replace the camera icon.
                Picasso.with(MultiImageSelectorActivity.this).cancelRequest(image);
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setImageResource(android.R.drawable.ic_menu_camera);
                image.setContentDescription(getString(R.string.common_image_selector_camera));
                check.setVisibility(View.GONE);
            } else {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setContentDescription(path);
                // fit and centerCrop size the decoded image to the cell.
                Picasso.with(MultiImageSelectorActivity.this).load(new File(path)).fit().centerCrop().into(image);
                // The check mark follows selected, so notifyDataSetChanged after a toggle updates
                // it.
                check.setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
            }
            return view;
        }
    }
}
