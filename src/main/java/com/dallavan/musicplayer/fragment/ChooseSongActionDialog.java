/*
 * Shows the actions for a single song and forwards the tapped one to a listener before closing.
 * The two factories put the title and two flags in the arguments, and onCreate reads them back.
 * onCreateDialog uses the flags to hide buttons: the in-queue flag hides play next and add to
 * queue, and the in-search flag hides rename and delete. Every button is then wired to onClick,
 * which maps the view id to one listener method.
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

public class ChooseSongActionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle key for the in-search flag. Only the four-argument factory writes it.
     */
    private static final String SONG_IN_SEARCH = "song_in_activity";
    private static final String SONG_IN_QUEUE = "song_in_queue";

    private String mTitle;
    private boolean mInQueue;
    private boolean mInSearch;

    /**
     * Held only in this field and set by the factories, not restored from the arguments.
     */
    private OnActionSelectedListener mListener;

    /**
     * Leaves the search flag unset, so onCreate reads false and rename and delete stay visible.
     */
    public static ChooseSongActionDialog newInstance(String title,
                                                     boolean songInQueue,
                                                     OnActionSelectedListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putBoolean(SONG_IN_QUEUE, songInQueue);
        ChooseSongActionDialog instance = new ChooseSongActionDialog();
        instance.setArguments(bundle);
        instance.mListener = listener;

        return instance;
    }

    public static ChooseSongActionDialog newInstance(String title,
                                                     boolean songInQueue,
                                                     boolean songInSearch,
                                                     OnActionSelectedListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putBoolean(SONG_IN_QUEUE, songInQueue);
        bundle.putBoolean(SONG_IN_SEARCH, songInSearch);
        ChooseSongActionDialog instance = new ChooseSongActionDialog();
        instance.setArguments(bundle);
        instance.mListener = listener;

        return instance;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the arguments exist, as both factories set them.
        mTitle = getArguments().getString("title");
        mInQueue = getArguments().getBoolean(SONG_IN_QUEUE);
        // getBoolean yields false when the key is absent, as with the three-argument factory.
        mInSearch = getArguments().getBoolean(SONG_IN_SEARCH);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations =
                    R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View contentView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_choose_action, null);

        // The two flags work independently. With both true, play next, add to queue, rename and
        // delete are all hidden.
        if (mInQueue) {
            contentView.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
        }
        if (mInSearch) {
            contentView.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            contentView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }
        // Buttons are wired whether or not they were hidden. A view set to GONE gets no taps, so
        // wiring every one is enough.
        contentView.findViewById(R.id.btn_play_next).setOnClickListener(this);
        contentView.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        contentView.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        contentView.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
        contentView.findViewById(R.id.btn_send).setOnClickListener(this);
        contentView.findViewById(R.id.btn_details).setOnClickListener(this);
        contentView.findViewById(R.id.btn_rename).setOnClickListener(this);
        contentView.findViewById(R.id.btn_delete).setOnClickListener(this);
        contentView.findViewById(R.id.btn_cut).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        // Cancel has no listener and only closes the dialog.
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setView(contentView);

        return builder.create();
    }


    @Override
    public void onClick(View v) {

        // Unlike ChooseActionDialog, a null listener does not stop the dismiss below.
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.btn_play_next:
                    mListener.onPlayNext();
                    break;

                case R.id.btn_add_to_queue:
                    mListener.onAddToQueue();
                    break;

                case R.id.btn_add_to_playlist:
                    mListener.onAddToPlaylist();
                    break;

                case R.id.btn_set_as_ringtone:
                    mListener.onSetAsRingtone();
                    break;

                case R.id.btn_send:
                    mListener.onSend();
                    break;

                case R.id.btn_details:
                    mListener.onDetails();
                    break;

                case R.id.btn_rename:
                    mListener.onRename();
                    break;

                case R.id.btn_delete:
                    mListener.onDelete();
                    break;

                case R.id.btn_cut:
                    mListener.onCut();
                    break;
            }
        }
        // Runs after every tap, so one action is sent per showing.
        dismiss();
    }


    /**
     * Callback notified of the action chosen in this dialog.
     */
    public interface OnActionSelectedListener {
        void onPlayNext();

        void onAddToQueue();

        void onAddToPlaylist();

        void onSetAsRingtone();

        void onDelete();

        void onDetails();

        void onSend();

        void onCut();

        void onRename();
    }
}
