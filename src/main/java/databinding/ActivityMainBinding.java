/*
 * Gives the capture screen's views as public final fields. inflate builds activity_main once and
 * looks every view up in the constructor, so callers never use findViewById themselves. To use it,
 * call inflate and then pass getRoot() to setContentView.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.quaratro.zpaipartner.R;

/**
 * View binding of res/layout/activity_main.xml, written as the view binding generator would
 * write it (this build has no generator).
 */
public final class ActivityMainBinding
{
    /**
     * Root of the inflated layout; it is returned by getRoot and is the parent of every view
     * below.
     */
    private final LinearLayout rootView;
    public final Button cancelButton;
    public final TextView modeTitleText;
    public final ImageButton flashButton;
    public final Button switchCameraButton;
    public final PreviewView previewView;
    public final TextView sentenceModeText;
    public final TextView dialogModeText;
    public final TextView translateModeText;
    public final Button galleryButton;
    public final FrameLayout thumbnailFrame;
    public final ImageView thumbnailImage;
    public final TextView imageCountText;
    public final Button shutterButton;
    public final Button multiSelectButton;
    public final Button confirmButton;

    /**
     * Each lookup runs once. findViewById returns null for an id the layout lacks, so a field can
     * hold null instead of failing here.
     */
    private ActivityMainBinding(LinearLayout rootView)
    {
        this.rootView = rootView;
        this.cancelButton = rootView.findViewById(R.id.cancel_button);
        this.modeTitleText = rootView.findViewById(R.id.mode_title_text);
        this.flashButton = rootView.findViewById(R.id.flash_button);
        this.switchCameraButton = rootView.findViewById(R.id.switch_camera_button);
        this.previewView = rootView.findViewById(R.id.preview_view);
        this.sentenceModeText = rootView.findViewById(R.id.sentence_mode_text);
        this.dialogModeText = rootView.findViewById(R.id.dialog_mode_text);
        this.translateModeText = rootView.findViewById(R.id.translate_mode_text);
        this.galleryButton = rootView.findViewById(R.id.gallery_button);
        this.thumbnailFrame = rootView.findViewById(R.id.thumbnail_frame);
        this.thumbnailImage = rootView.findViewById(R.id.thumbnail_image);
        this.imageCountText = rootView.findViewById(R.id.image_count_text);
        this.shutterButton = rootView.findViewById(R.id.shutter_button);
        this.multiSelectButton = rootView.findViewById(R.id.multi_select_button);
        this.confirmButton = rootView.findViewById(R.id.confirm_button);
    }

    public LinearLayout getRoot()
    {
        return rootView;
    }

    /**
     * Takes the inflater from the caller (usually the activity's layoutInflater) so the views are
     * created with that context.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater)
    {
        // With no parent and attachToRoot false, the call returns the layout's own root, and its
        // layout_ attributes are not applied until it gets a parent.
        View root = inflater.inflate(R.layout.activity_main, null, false);
        // Throws ClassCastException if the root of activity_main.xml is not a LinearLayout.
        return new ActivityMainBinding((LinearLayout) root);
    }
}
