/*
 * Lets the user choose a bundled wallpaper from a two-column grid, or an image from another app. A
 * picked image is decoded on a background task, optionally blurred, and saved to the cache before
 * the app background is refreshed. A bundled picture stores its drawable id and grid position at
 * once, while a picked image stores 0 for both once the save succeeds. The fragment is retained
 * across recreation, and isRunning, hadSetBackground and saveImageTask together let a save that
 * ends while the screen is stopped be finished in onResume instead.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.WallpaperAdapter;
import com.dallavan.musicplayer.utils.BToast;
import com.dallavan.musicplayer.utils.FileUtils;
import com.dallavan.musicplayer.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SelectPictureFragment extends Fragment {

    /**
     * Drawable ids in grid order; a tapped position indexes this list, and that position is also
     * stored.
     */
    private List<Integer> mImageList;

    /**
     * True from onResume until onStop; onPostExecute touches the activity only while it is set.
     */
    private boolean isRunning = false;
    /**
     * Set by the worker when a save starts, and cleared on failure or once the result has been
     * shown. A true value with a finished task makes onResume apply the background.
     */
    private boolean hadSetBackground = false;
    /**
     * The most recent save task, or null if none has started. It is kept after finishing so that
     * onResume can check its status.
     */
    private SaveImageTask saveImageTask = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept when the activity is recreated (a rotation), so a save that is running still reaches
        // the screen shown after it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_picture, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order here is the grid order, and pref_wallpaper_pos is an index into it.
        mImageList = new ArrayList<>();
        mImageList.add(R.drawable.bg11);
        mImageList.add(R.drawable.bg12);
        mImageList.add(R.drawable.bg13);
        mImageList.add(R.drawable.bg15);
        mImageList.add(R.drawable.bg16);
        mImageList.add(R.drawable.bg17);
        mImageList.add(R.drawable.bg0);
        mImageList.add(R.drawable.bg1);
        mImageList.add(R.drawable.bg2);
        mImageList.add(R.drawable.bg3);
        mImageList.add(R.drawable.bg4);
        mImageList.add(R.drawable.bg5);
        mImageList.add(R.drawable.bg6);
        mImageList.add(R.drawable.bg8);
        mImageList.add(R.drawable.bg9);
        mImageList.add(R.drawable.bg10);

        RecyclerView rvWallpaper = view.findViewById(R.id.rv_wallpaper);
        rvWallpaper.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        rvWallpaper.setAdapter(new WallpaperAdapter(getActivity(), mImageList, position -> {
            SharedPreferences.Editor editor = Utils.getSharePreferences(getActivity()).edit();
            // The drawable id itself is stored, along with its position in the grid.
            editor.putBoolean("pref_use_wallpaper", false);
            editor.putInt("pref_wallpaper", mImageList.get(position));
            editor.putInt("pref_wallpaper_pos", position);
            editor.apply();
            ((MainActivity) requireActivity()).setAppBackground();
            requireActivity().getSupportFragmentManager().popBackStack();
        }));

        View btnCreateNew = view.findViewById(R.id.btn_create_new);
        btnCreateNew.setOnClickListener(view1 -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Result handled in onActivityResult with request code 258
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 258);
        });

        // A save still running from before a recreation shows its wait dialog again.
        if (saveImageTask != null && saveImageTask.getStatus() == AsyncTask.Status.RUNNING) {
            // The previous dialog belonged to the destroyed activity and was dismissed in
            // onDestroyView. A new dialog is attached to the current activity and stored in the
            // task, so that onPostExecute dismisses this one.
            saveImageTask.dialog = new ProgressDialog(requireActivity());
            saveImageTask.dialog.setMessage(getString(R.string.dialog_waiting));
            saveImageTask.dialog.setCancelable(false);
            saveImageTask.dialog.show();
        }
    }

    @Override
    public void onDestroyView() {
        // The wait dialog belongs to the activity that goes with this view; dismissed later from
        // onPostExecute, it would fail there.
        if (saveImageTask != null) saveImageTask.dialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        isRunning = true;
        // Finishes a save that ended while the screen was stopped. In that case onPostExecute
        // skipped the background and the pop and left hadSetBackground true, so both happen here.
        if (saveImageTask != null && saveImageTask.getStatus() == AsyncTask.Status.FINISHED && hadSetBackground) {
            ((MainActivity) requireActivity()).setAppBackground();
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStop() {
        isRunning = false;
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes and a chooser that was cancelled.
        if (requestCode != 258 || resultCode != Activity.RESULT_OK) return;

        final Uri uri = data.getData();
        // A URI that cannot be turned into a file path ends the flow silently.
        String filePath = FileUtils.getPath(getContext(), uri);

        if (filePath == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.choose_effect);
        // Item 0 saves the image as it is and item 1 blurs it first.
        builder.setItems(R.array.choose_action_blur, (dialog, which) -> {
            if (which == 0) {
                saveImageTask = new SaveImageTask(getActivity(), false);
            } else if (which == 1) {
                saveImageTask = new SaveImageTask(getActivity(), true);
            }
            // Only the URI is passed on; the worker resolves it to a path again.
            saveImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        });
        builder.show();
    }

    /**
     * An inner, non-static class, so it can read and set the fragment's flags and call
     * requireActivity. The fragment is retained, so the instance it refers to survives a rotation.
     */
    private class SaveImageTask extends AsyncTask<Uri, Void, Boolean> {

        private ProgressDialog dialog;
        private Context context;
        private boolean makeBlur;

        SaveImageTask(Context context, boolean makeBlur) {
            this.context = context;
            this.makeBlur = makeBlur;
            // The wait dialog appears as soon as the task is built, before execute is called.
            dialog = new ProgressDialog(context);
            dialog.setMessage(getString(R.string.dialog_waiting));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Uri... uris) {

            final String filePath = FileUtils.getPath(context, uris[0]);
            try {
                // Set before the work starts, so onResume can finish up if the screen stops
                // meanwhile; a failure clears it again in onPostExecute.
                hadSetBackground = true;
                // Any exception from decoding or saving becomes a false result.
                Utils.saveBitmapFileCache(context, Utils.getBitmapFromPath(context, filePath, makeBlur));
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            if (result) {
                SharedPreferences.Editor editor = Utils.getSharePreferences(context).edit();
                editor.putBoolean("pref_use_wallpaper", false);
                // Stores 0 in both wallpaper keys instead of a drawable id and grid position,
                // unlike a grid pick.
                editor.putInt("pref_wallpaper", 0).apply();
                editor.putInt("pref_wallpaper_pos", 0).apply();
                // The background is redrawn only while the screen is started; otherwise onResume
                // does it.
                if (isRunning) {
                    ((MainActivity) requireActivity()).setAppBackground();
                }
            } else {
                BToast.show(getActivity(), R.string.msg_set_background_fail, Toast.LENGTH_SHORT);
                hadSetBackground = false;
            }
            // The pop and the reset of the flag wait until the screen is running. When the screen
            // is stopped, the flag is left as it was so onResume can act on it.
            if (isRunning) {
                requireActivity().getSupportFragmentManager().popBackStack();
                hadSetBackground = false;
            }
        }
    }

}
