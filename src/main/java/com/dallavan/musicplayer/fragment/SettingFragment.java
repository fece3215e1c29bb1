/*
 * Shows a settings screen whose rows open dialogs, another screen or a toggle, and keeps the
 * chosen values in shared preferences under fixed pref_* keys. onCreate loads the preferences and
 * the song-count entries. onViewCreated then builds the toolbar, wires every row to onClick and
 * fills the language, song-count and lock-screen summaries from stored values. onClick dispatches
 * by view id. The lock-screen row may first send the user to overlay settings, which
 * onActivityResult answers, or ask for the phone-state permission. toggleLockScreen then flips the
 * switch, stores the new state and starts or stops LockService.
 */
package com.dallavan.musicplayer.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.service.LockService;
import com.dallavan.musicplayer.utils.BToast;
import com.dallavan.musicplayer.utils.DialogUtils;
import com.dallavan.musicplayer.utils.Utils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

import java.util.Locale;

/**
 * Implements the click listener itself, so one onClick switch handles every row registered in
 * initViews.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    private TextView summaryLanguage, summaryNumOfSong;
    private SwitchCompat enableLockScreen;
    /**
     * Loaded once in onCreate and shared by every read and write of the pref_* keys in this class.
     */
    private SharedPreferences mPref;
    /**
     * Song-count options as text: showChooseNumOfSongDialog matches the summary against them and
     * parses the chosen one with Integer.parseInt, so each entry has to be a decimal number.
     */
    private String[] numOfSongs;

    /**
     * Takes no arguments, so it builds the same state as the no-argument constructor the framework
     * uses when it recreates the fragment.
     */
    public static SettingFragment newInstance(){
        return new SettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = Utils.getSharePreferences(getActivity());
        // Has to be loaded before any click reaches showChooseNumOfSongDialog, which indexes into
        // it from both the dialog and its click handler.
        numOfSongs = getResources().getStringArray(R.array.entries_num_of_songs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews has to run before the three init calls after it, because they write into the
        // summary views it looks up.
        initToolbar(view);
        initViews(view);
        initLanguagePref();
        initNumOfSongHistoryPref();
        initMusicLockScreen(view);
    }

    private void initToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The back arrow pops the fragment back stack, returning to the screen that was shown
        // before this transaction.
        toolbar.setNavigationOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
    }

    private void initViews(View view) {
        summaryLanguage = view.findViewById(R.id.language_summary);
        summaryNumOfSong = view.findViewById(R.id.num_of_song);

        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.change_background).setOnClickListener(this);
        view.findViewById(R.id.num_of_song_history).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.enable_lock_screen).setOnClickListener(this);
    }

    private void initLanguagePref(){
        try {
            String languageCode = mPref.getString("pref_language", null);
            //Get default language by locale.
            if (languageCode == null) {
                languageCode = Locale.getDefault().getLanguage();
            }
            Locale locale = new Locale(languageCode);
            // getDisplayLanguage names the language in the device's default locale, so "fr" shows
            // as French on an English device.
            String displayLanguage = locale.getDisplayLanguage();
            summaryLanguage.setText(displayLanguage);
        } catch (Exception e) {
            // On any exception the summary keeps whatever text the layout gave it.
            e.printStackTrace();
        }
    }

    private void initNumOfSongHistoryPref(){
        // Falls back to 50 when the key was never written. The shown text has to equal one of the
        // numOfSongs entries for the dialog to preselect it.
        int numOfSong = mPref.getInt("pref_num_of_song_history", 50);
        summaryNumOfSong.setText(String.valueOf(numOfSong));
    }

    /**
     * Disabled by default; forced off when the lock screen was cancelled.
     * */
    private void initMusicLockScreen(View view){
        // The override is written with apply before the switch is read, so the switch below starts
        // unchecked.
        if(mPref.getBoolean("pref_cancel_enable_lock_screen", false)){
            mPref.edit().putBoolean("pref_enable_lock_screen", false).apply();
        }

        enableLockScreen = view.findViewById(R.id.switch_enable_lock_screen);
        enableLockScreen.setChecked(mPref.getBoolean("pref_enable_lock_screen", false));
    }

    @Override
    public void onClick(View v) {
        // Ids not listed in the cases fall through with no action.
        switch (v.getId()){
            case R.id.language:
                showChooseLanguageDialog();
                break;
            case R.id.change_background:
                // Replaces the content area with the background screen and records it on the back
                // stack, so back returns here.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout, new ChangeBackgroundFragment())
                        .addToBackStack(null)
                        .commit();
                // showFullAds runs only when the current millisecond count is even, e.g. ...1234
                // shows it and ...1235 skips it. The cast requires the host activity to be
                // MainActivity.
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showFullAds();
                }
                break;
            case R.id.num_of_song_history:
                showChooseNumOfSongDialog();
                break;
            case R.id.feedback:
                Utils.sendFeedback(requireActivity(), getString(R.string.app_name), "feedback@app.example");
                break;
            case R.id.about:
                try {
                    // Reads versionName for this package; if NameNotFoundException is thrown it is
                    // printed and no dialog appears.
                    PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
                    String msg = getString(R.string.msg_about) + ": " + pInfo.versionName;
                    DialogUtils.showOneButtonDialog(getActivity(),getString(R.string.menu_about), msg, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.enable_lock_screen:
                // While the cancel flag is set, the row shows only a toast and the switch keeps
                // its state.
                if(mPref.getBoolean("pref_cancel_enable_lock_screen", false)){
                    BToast.show(getContext(), getString(R.string.msg_cannot_enable_lock_screen), Toast.LENGTH_SHORT);
                    return;
                }

                // The switch is not toggled by this click; nextCheck is the state a toggle would
                // give, e.g. unchecked gives true.
                boolean nextCheck = !enableLockScreen.isChecked();
                // Turning on under API 23 or later without overlay permission opens the system
                // overlay settings for this package instead of toggling. The result comes back to
                // onActivityResult under the same request code.
                if (nextCheck && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + requireActivity().getPackageName()));
                    startActivityForResult(intent, 34);
                } else {
                    if (nextCheck) {
                        // Turning on also asks for READ_PHONE_STATE. A grant and a denial both
                        // toggle the switch; a denial only adds the toast.
                        Dexter
                                .withActivity(requireActivity())
                                .withPermission(Manifest.permission.READ_PHONE_STATE)
                                .withListener(new BasePermissionListener() {
                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse response) {
                                        super.onPermissionGranted(response);
                                        toggleLockScreen();
                                    }

                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse response) {
                                        super.onPermissionDenied(response);
                                        toggleLockScreen();
                                        BToast.show(
                                                requireContext(),
                                                "If you do not grant this permission, " +
                                                        "the screen lock will not be lost " +
                                                        "when a call comes in", Toast.LENGTH_SHORT);
                                    }
                                }).check();

                    } else {
                        // Turning off needs no permission and toggles at once.
                        toggleLockScreen();
                    }
                }
                break;
        }
    }

    /**
     * Reads the switch again instead of taking onClick's nextCheck, so it flips whatever the
     * switch shows when the permission callback arrives. The preference and LockService then
     * follow that new state.
     */
    private void toggleLockScreen() {
        boolean nextCheck = !enableLockScreen.isChecked();
        enableLockScreen.setChecked(nextCheck);
        mPref.edit().putBoolean("pref_enable_lock_screen", nextCheck).apply();
        if (nextCheck) {
            requireContext().startService(new Intent(getActivity(), LockService.class));
        } else {
            requireContext().stopService(new Intent(getActivity(), LockService.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only checks whether overlay permission is now granted and shows a toast if it is not.
        // The switch is not toggled here, so turning it on takes another tap on the row.
        if (requestCode == 34) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
                Toast.makeText(getActivity(), getResources().getString(R.string.draw_other_app_permission_denied), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Every other request code goes to the default fragment handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showChooseNumOfSongDialog() {
        // Preselects the entry whose text equals the summary, e.g. a summary of "50" selects the
        // index of "50". When nothing matches, index 0 is preselected.
        String text = summaryNumOfSong.getText().toString();
        int defaultValue = 0;
        for (int i = 0; i < numOfSongs.length; i++) {
            if (numOfSongs[i].equalsIgnoreCase(text)) {
                defaultValue = i;
                break;
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(R.array.entries_num_of_songs, defaultValue, (dialog1, which) -> {
                    summaryNumOfSong.setText(numOfSongs[which]);
                    // The entry text is stored as an int, e.g. "100" becomes 100, which is the
                    // value initNumOfSongHistoryPref reads back.
                    mPref.edit().putInt("pref_num_of_song_history", Integer.parseInt(numOfSongs[which])).apply();
                    dialog1.dismiss();
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // getWindow can return null, so the animation style is set only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void showChooseLanguageDialog() {
        try {
            String languageCode = mPref.getString("pref_language", null);
            //Get default language by locale.
            if (languageCode == null) {
                languageCode = Locale.getDefault().getLanguage();
            }
            // Codes and display names are built in parallel, so the chosen index maps back to its
            // code.
            String[] codes = getResources().getStringArray(R.array.entries_list_language);
            String[] displays = new String[codes.length];
            int selectedIndex = 0;
            for (int i = 0; i < codes.length; i++) {
                displays[i] = new Locale(codes[i]).getDisplayLanguage();
                // The last case-insensitive match wins. When the stored or default code is not in
                // the list, index 0 is preselected.
                if (languageCode.equalsIgnoreCase(codes[i])) {
                    selectedIndex = i;
                }
            }
            AlertDialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(displays, selectedIndex, (dialog1, which) -> {
                        // Only the preference and the summary change here; this method does not
                        // apply the new locale to the running app.
                        mPref.edit().putString("pref_language", codes[which]).apply();
                        summaryLanguage.setText(displays[which]);
                        BToast.show(getActivity(),
                                R.string.restart_to_apply_change,
                                Toast.LENGTH_SHORT);
                        dialog1.dismiss();
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }
            dialog.show();
        } catch (Exception e) {
            // Any exception is printed and no dialog appears.
            e.printStackTrace();
        }
    }
}
