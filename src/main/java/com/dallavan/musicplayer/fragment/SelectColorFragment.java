/*
 * Offers a four-column grid of preset colors and a color-wheel dialog for a custom color. Either
 * choice is stored in shared preferences, then MainActivity is asked to redraw its background, and
 * the screen pops itself off the back stack. A preset saves its grid position with an empty color
 * code, while a custom pick saves position -1 with the color as a hex string.
 */
package com.dallavan.musicplayer.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.ColorAdapter;
import com.dallavan.musicplayer.utils.Flog;
import com.dallavan.musicplayer.utils.Utils;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

public class SelectColorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_color, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rvColor = view.findViewById(R.id.rv_color);
        // Four swatches per row.
        rvColor.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        rvColor.setAdapter(new ColorAdapter(requireActivity(), position -> {
            SharedPreferences.Editor editor = Utils.getSharePreferences(getActivity()).edit();
            // Both paths here set pref_use_wallpaper to true, unlike the picture screen, which
            // sets it to false.
            editor.putBoolean("pref_use_wallpaper", true);
            editor.putInt("pref_color_position", position);
            editor.putString("pref_color_code", "");
            // apply() writes to disk later but updates the in-memory values at once, so
            // setAppBackground, called right after, already sees the new choice.
            editor.apply();
            ((MainActivity) requireActivity()).setAppBackground();
            requireActivity().getSupportFragmentManager().popBackStack();
        }));
        View btnCreateNew = view.findViewById(R.id.btn_create_new);
        // Colors picked while dragging are only logged; nothing is stored until OK is pressed, and
        // Cancel leaves the preferences untouched.
        btnCreateNew.setOnClickListener(view1 -> ColorPickerDialogBuilder.with(requireActivity())
                .setTitle(getString(R.string.title_choose_color))
                .initialColor(Color.parseColor("#E96E7B"))
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .lightnessSliderOnly()
                .density(12)
                .setOnColorSelectedListener(color -> Flog.e("onColorSelected: 0x" + Integer.toHexString(color)))
                .setPositiveButton(getString(R.string.dialog_btn_ok), (dialog, selectedColor, allColors) -> {
                    SharedPreferences.Editor editor = Utils.getSharePreferences(getActivity()).edit();
                    editor.putBoolean("pref_use_wallpaper", true);
                    editor.putInt("pref_color_position", -1);
                    // The color arrives as an ARGB int, so the hex string starts with alpha; for
                    // example, 0xFF2196F3 is stored as "#ff2196f3".
                    editor.putString("pref_color_code", "#" + Integer.toHexString(selectedColor));
                    editor.apply();
                    ((MainActivity) requireActivity()).setAppBackground();
                    requireActivity().getSupportFragmentManager().popBackStack();
                })
                .setNegativeButton(getString(R.string.dialog_btn_cancel), null)
                .build()
                .show());
    }
}
