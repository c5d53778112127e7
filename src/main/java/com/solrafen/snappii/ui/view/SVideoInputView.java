/*
 * Lets the user record a video through the system capture activity and attach it to a control.
 * Tapping an empty field starts recording; tapping a filled one offers play, record or clear.
 * startRecord creates an mp4 file, passes its URI as the capture output, and registers an SBundle
 * holding that URI with ActivityResultBus to get a request code. onActivityResult matches the
 * result by control id, builds a new value from the stored path, writes a JPEG thumbnail and calls
 * setValue. setValue switches between the record icon and a thumbnail with a play icon, and
 * notifies the listener.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SVideoValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class SVideoInputView extends ImageIconInputView<SVideoValue> implements SView<SVideoValue>, WaitActivityResult {

    private static final String TAG = SVideoInputView.class.getSimpleName();

    private SVideoValue value;
    /**
     * Set by createView; startRecord reads the maximum duration and record quality from it, so it
     * must be set first.
     */
    VideoInput videoInput;

    public static SVideoInputView createView(Context context, VideoInput videoInput) {
        SVideoInputView videoInputView = new SVideoInputView(context);
        videoInputView.setControlId(videoInput.getControlId());
        videoInputView.setFrame(videoInput.getFrame());
        videoInputView.videoInput = videoInput;
        videoInputView.setRequired(videoInput.isRequired());
        return videoInputView;
    }

    public SVideoInputView(Context context) {
        super(context);
        init();
    }

    /**
     * Positions in the items array built in onClickInternal; they must follow that array's order.
     */
    private static final int PLAY_ITEM_INDEX = 0;
    private static final int RECORD_ITEM_INDEX = 1;
    private static final int CLEAR_ITEM_INDEX = 2;

    private void init() {
        setOnClickListener(this);
        setIconResourceId(R.drawable.video_input_icon);
        getIconView().bringToFront();
    }

    /**
     * Returns value.clone(getControlId()) rather than the held object, or null before any
     * setValue.
     */
    @Override
    public SVideoValue getValue() {
        return value != null ? value.clone(getControlId())
                : null;
    }

    /**
     * Notifies the listener immediately, with no debounce, whenever it wants updates.
     */
    @Override
    public void setValue(SVideoValue sVideoValue) {
        value = sVideoValue.clone(getControlId());
        if (value.isEmpty()) {
            hideImage();
            setIconResourceId(R.drawable.video_input_icon);
        } else {
            showThumbnail(value);
            setIconResourceId(R.drawable.play_icon);
        }
        super.setValue(value);
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    private void showThumbnail(SVideoValue value) {
        showImage(value.getThumbnail(), false);
    }

    /**
     * Always returns false. Only results carrying this control's id are handled, and any result
     * code other than RESULT_OK leaves the value unchanged. The previous value's local file is
     * removed before it is replaced.
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        if (getControlId().equals(bundle.getControlId())) {
            if (bundle.getResultCode() == Activity.RESULT_OK) {
                IOUtils.removeLocalImageFile(value);
                // This is the file URI string stored by startRecord. Uri.parse(...).getPath()
                // strips the scheme and leaves a plain file path.
                String videFile = bundle.getBundle().getString(MediaStore.EXTRA_OUTPUT);
                SVideoValue v = new SVideoValue(getControlId());
                v.setEmpty(false);
                v.setPath(Uri.parse(videFile).getPath());
                hideImage();
                // The thumbnail can be null, in which case the value is set with no thumbnail
                // path.
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(v.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                if(thumbnail != null){
                    FileOutputStream fOutStream = null;
                    try {
                        // For a video at .../abc.mp4 the base name is "abc", so the thumbnail
                        // becomes "abcthumbnail" with a jpg extension in "video" storage, written
                        // as JPEG at quality 80.
                        String fileName = FilenameUtils.getBaseName(v.getPath()) + "thumbnail";
                        File thumbnailFile = SnappiiApplication.getInstance().getFileManager().fileToStorage("video", fileName, "jpg");
                        fOutStream = new FileOutputStream(thumbnailFile);
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fOutStream);
                        v.setThumbnail(thumbnailFile.getAbsolutePath());
                    } catch (IOException e) {
                        Log.e(TAG, "on creating thumbnail", e);
                    } finally {
                        if (fOutStream != null) {
                            org.apache.commons.io.IOUtils.closeQuietly(fOutStream);
                        }
                    }
                }
                setValue(v);
                notifyUserInputListener();
            }
        }
        return false;

    }

    @Override
    protected void onClickInternal(View v) {
        // A non-empty value gets a chooser dialog; a null or empty value goes straight to
        // recording.
        if (value != null && !value.isEmpty()) {
            String[] items = new String[]{Utils.getLocalString(
                    "playButton", "Play"), Utils.getLocalString("recordButton", "Record"), Utils.getLocalString(
                    "clearButton", "Clear")};
            DialogInterface.OnClickListener videoInputClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case PLAY_ITEM_INDEX:
                            startPlaying();
                            break;
                        case RECORD_ITEM_INDEX:
                            startRecord();
                            break;
                        case CLEAR_ITEM_INDEX:
                            clear();
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setItems(items, videoInputClickListener).setCancelable(
                    true).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.cancel();
                        }
                    });
            builder.create().show();
        } else {
            startRecord();
        }
    }

    /**
     * Only pushes an empty value; the recorded file is left in place.
     */
    private void clear() {
        SVideoValue v = new SVideoValue(getControlId());
        v.setEmpty(true);
        setValue(v);
    }

    private void startPlaying() {
        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
        Intent it = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse(value.getPath());
        if (StringUtils.isEmpty(data.getScheme())) {
            data = Uri.parse("file://" + value.getPath());
        }
        it.setDataAndType(data, "video/*");
        try {
            activity.startActivity(it);
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No video players", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The context must be a TabBottomAppActivity. Each recording goes to a new file named by
     * Utils.guid(). A duration limit is added only when the configured maximum is positive, and
     * quality is passed as the ordinal of the record quality value. The output URI is also saved
     * in the SBundle, because onActivityResult reads the path from there. A missing capture
     * activity or a failure to create the file is logged and shown as an error toast.
     */
    private void startRecord() {
        final TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
        SBundle b = new SBundle(getControlId());
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        final SnappiiApplication app = SnappiiApplication.getInstance();

        try {
            File f = app.getFileManager().fileToStorage("video", Utils.guid(), "mp4");
            final Uri fileUri = Uri.fromFile(f);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            if (videoInput.getMaxDuration() > 0) {
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoInput.getMaxDuration());
            }
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoInput.getRecordQuality().ordinal());
            b.getBundle().putString(MediaStore.EXTRA_OUTPUT, fileUri.toString());
            final int resultCode = ActivityResultBus.getInstance().generateRequestCode(b);
            activity.startActivityForResult(intent, resultCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "on start record", e);
            Toast.makeText(activity, Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e(TAG, "on create file", e);
            Toast.makeText(activity, Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
        }
    }
}
