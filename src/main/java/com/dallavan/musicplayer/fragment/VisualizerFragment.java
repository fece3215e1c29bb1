/*
 * Shows a full-screen audio visualizer once RECORD_AUDIO is granted, and otherwise an enable
 * prompt whose button asks for that permission. When permission already exists, the visualizer
 * view is handed to the VisualizerManager singleton and refreshed. On a fresh grant, the fragment
 * first sends an enable-visualizer action to PlaybackService and then does the same. An adaptive
 * banner ad is loaded into its container in either case.
 */
package com.dallavan.musicplayer.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dallavan.core.AdmobAdaptiveBanner;
import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.visualizer.IVisualizerView;
import com.dallavan.musicplayer.visualizer.VisualizerManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

public class VisualizerFragment extends Fragment {

    /**
     * Looked up from the layout in onViewCreated. findViewById returns null when the id is absent,
     * and setUpVisualizer checks for that before refreshing.
     */
    private IVisualizerView mVisualizerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visuslizer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVisualizerView = view.findViewById(R.id.visualizer_full_view);

        // Already granted: the prompt is hidden and the visualizer is attached directly, without
        // sending anything to the service.
        if (hasPermissions(requireContext(),
                Manifest.permission.RECORD_AUDIO)) {
            view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
            setUpVisualizer();
        } else {
            // Not granted: the prompt is shown and the visualizer hidden until the button's
            // permission request succeeds.
            view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.visualizer_full_view).setVisibility(View.GONE);
            view.findViewById(R.id.btn_enable_visualizer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dexter.withActivity(requireActivity())
                            .withPermission(Manifest.permission.RECORD_AUDIO)
                            .withListener(new BasePermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    super.onPermissionGranted(response);
                                    // On a grant the two views swap, PlaybackService receives the
                                    // enable action through startService, and then the view is
                                    // attached.
                                    view.findViewById(R.id.visualizer_full_view).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
                                    Intent intent = new Intent(requireContext(), PlaybackService.class);
                                    intent.setAction("action_enable_visualizer");
                                    requireContext().startService(intent);
                                    setUpVisualizer();
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    // A denial leaves the prompt visible, so the button can be
                                    // tapped again.
                                    super.onPermissionDenied(response);
                                }
                            }).check();
                }
            });
        }
        // Runs after both branches, so the banner loads whether or not the visualizer is shown.
        initAdMob(view);

    }

    void setUpVisualizer() {
        // setupView receives the field even when it is null; only refreshChanged is guarded.
        VisualizerManager.getInstance().setupView(mVisualizerView);
        if (mVisualizerView != null) {
            mVisualizerView.refreshChanged();
        }
    }

    private void initAdMob(View view) {
        AdmobAdaptiveBanner.init(getActivity(), view.findViewById(R.id.fl_ad_banner))
                .setAdUnitId(getString(R.string.smart_banner_ad_id))
                .loadAd();
    }

    private boolean hasPermissions(Context context, String... permissions) {
        // Below API 23, permissions are granted at install, so it returns true without checking.
        // An empty permissions list also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Stops at the first permission that is not granted.
                    return false;
                }
            }
        }
        return true;
    }
}
