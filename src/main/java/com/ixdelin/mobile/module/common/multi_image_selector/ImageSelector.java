package com.ixdelin.mobile.module.common.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Builder that opens {@link MultiImageSelectorActivity} for a result; the chosen paths come back
 * as the string list extra {@link MultiImageSelectorActivity#EXTRA_RESULT}. Multiple choice unless
 * singleChoice() is called.
 */
public class ImageSelector {

    /**
     * The camera cell shows unless it is turned off.
     */
    private boolean showCamera = true;
    private boolean singleChoice;
    private ArrayList<String> selected;

    private ImageSelector() {
    }

    public static ImageSelector create(Activity activity) {
        return new ImageSelector();
    }

    /** Whether the grid starts with a take-a-photo cell. */
    public ImageSelector showCamera(boolean show) {
        showCamera = show;
        return this;
    }

    /** One image: picking it returns at once. */
    public ImageSelector singleChoice() {
        singleChoice = true;
        return this;
    }

    /** Paths shown as already chosen. */
    public ImageSelector selected(ArrayList<String> paths) {
        selected = paths;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SINGLE_CHOICE, singleChoice);
        if (selected != null) {
            // A copy, so later changes to the caller's list do not reach the intent.
            intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_SELECTED, new ArrayList<>(selected));
        }
        // The paths come back in this activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
}
