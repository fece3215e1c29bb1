/*
 * Shows a menu of playback actions for a group of songs and passes the tapped action to a
 * listener, then closes itself. The type is stored in the arguments by the factory. onCreate reads
 * it back before onCreateDialog builds the view. The type decides which of rename, delete and
 * change album art appear. The listener is kept only in a field, so it is set by newInstance
 * rather than restored from the arguments.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dallavan.musicplayer.R;

public class ChooseActionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * onCreateDialog compares mType only with TYPE_PLAYLIST and TYPE_ALBUM. Any other value,
     * TYPE_DEFAULT included, hides rename, delete and change album art.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_PLAYLIST = 2;

    /**
     * Bundle key for the int type. Whatever type was passed is stored under this key.
     */
    private static final String EXTRA_TYPE = "isPlaylist";
    /**
     * Stays TYPE_DEFAULT when there are no arguments, as with the one-argument factory.
     */
    private int mType = TYPE_DEFAULT;
    /**
     * Not put in the arguments, so an instance made without a factory has a null listener and
     * onClick ignores taps.
     */
    private OnActionSelectedListener listener;

    /**
     * Sets no arguments, so only shuffle, play next and add to queue remain visible.
     */
    public static ChooseActionDialog newInstance(OnActionSelectedListener listener) {
        ChooseActionDialog instance = new ChooseActionDialog();
        instance.listener = listener;
        return instance;
    }

    public static ChooseActionDialog newInstance(int type, OnActionSelectedListener listener) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TYPE, type);
        ChooseActionDialog instance = new ChooseActionDialog();
        instance.setArguments(bundle);
        instance.listener = listener;
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt yields 0, that is TYPE_DEFAULT, if the key is absent from the arguments.
        if (getArguments() != null) {
            mType = getArguments().getInt(EXTRA_TYPE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the dialog exists, so its window can get the enter and exit animation. A null
        // window is skipped.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations =
                    R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View contentView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_choose_action_2, null);
        // These three buttons are wired for every type.
        contentView.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        contentView.findViewById(R.id.btn_play_next).setOnClickListener(this);
        contentView.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);

        // For TYPE_PLAYLIST, rename and delete are shown and album art is hidden. For TYPE_ALBUM
        // it is the reverse.
        if (mType == TYPE_PLAYLIST) {
            contentView.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_rename).setOnClickListener(this);
            contentView.findViewById(R.id.btn_delete).setOnClickListener(this);
        } else if (mType == TYPE_ALBUM) {
            contentView.findViewById(R.id.btn_change_album_art).setOnClickListener(this);
            contentView.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        // A null listener makes Cancel simply close the dialog.
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setView(contentView);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Returning here also skips dismiss, so with no listener the dialog stays open.
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.btn_shuffle:
                listener.onPlayShuffle();
                break;

            case R.id.btn_add_to_queue:
                listener.onAddToQueue();
                break;

            case R.id.btn_play_next:
                listener.onPlayNext();
                break;

            case R.id.btn_rename:
                listener.onRename();
                break;

            case R.id.btn_delete:
                listener.onDelete();
                break;

            case R.id.btn_change_album_art:
                listener.changeAlbumArt();
                break;
        }
        // Any tap on a wired view, once a listener is set, closes the dialog, so only one action
        // is sent per showing.
        dismiss();
    }

    /**
     * Has one callback for each action button.
     */
    public interface OnActionSelectedListener {
        void onPlayNext();

        void onPlayShuffle();

        void onRename();

        void onDelete();

        void changeAlbumArt();

        void onAddToQueue();
    }
}
