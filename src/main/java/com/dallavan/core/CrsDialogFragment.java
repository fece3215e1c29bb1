/*
 * Shows a dialog with a grid of up to nine promoted apps, pages or links, and reports each tap to
 * a server. When the view is created, GetAppsTask reads a JSON array from the cache file, or from
 * the bundled raw resource if that file does not exist. It drops entries for this package or for
 * packages already installed, sorts by descending priority and keeps the first nine. Its callback
 * copies the result into the list shared with CrossAppsAdapter, refreshes the grid, and then
 * starts loadData, which downloads a fresh list into the cache file for the next load. A tap posts
 * the item's bundle id through SubmitClickTask and opens it according to its bundle type.
 */
package com.dallavan.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrsDialogFragment extends AppCompatDialogFragment {

    /**
     * Values of AppModel.bundleType, read from the JSON field bundle_type; any other value falls
     * to the default branch and opens directLink as a web page.
     */
    public static final int BUNDLE_TYPE_APP = 0;
    public static final int BUNDLE_TYPE_FACEBOOK_PAGE = 1;

    /**
     * The adapter holds this same instance, so the load callback changes it in place rather than
     * replacing it; notifyDataSetChanged then makes the grid show the new items.
     */
    private List<AppModel> list = null;
    private CrossAppsAdapter adapter = null;
    /**
     * Written by loadData and read first by GetAppsTask; the raw resource is used only while this
     * file does not exist in the cache directory.
     */
    private static final String CROSS_APP_FILE_NAME = "cross_apps.txt.replace";
    /**
     * Upper bound on grid entries, applied by shortenList after sorting, so the nine highest
     * priorities are kept.
     */
    private static final int SIZE_LIMITED = 9;
    public static final String BS_DOMAIN = "https://api.crossapps.example/afc_game/index.php/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's title area, so only the inflated layout is shown.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lib_crs_apps_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GridView gridView = view.findViewById(R.id.grid_view);
        // A new empty list is made each time the view is built, and the adapter is given this
        // exact instance.
        list = new ArrayList<>();
        adapter = new CrossAppsAdapter(getActivity(), list);
        gridView.setOnItemClickListener((AdapterView<?> parent, View view1, int position, long id) -> {
            // Items are looked up by position in the shared list, since getItemId returns 0 for
            // every row.
            AppModel model = list.get(position);
            // The click is reported before the switch, so every branch is counted.
            submitClick(model);
            switch (model.bundleType) {
                case BUNDLE_TYPE_APP:
                    BUtils.openApp(requireContext(), model.bundleId);
                    break;
                case BUNDLE_TYPE_FACEBOOK_PAGE:
                    BUtils.openFacebookPage(requireContext(), model.bundleId, model.directLink);
                    break;
                default:
                    BUtils.openWebPage(requireContext(), model.directLink);
                    break;
            }
        });
        gridView.setAdapter(adapter);
        // The lambda parameter named list shadows the field: this.list is the adapter's list, and
        // list is the result loaded from the file.
        new GetAppsTask(list -> {
            this.list.clear();
            this.list.addAll(list);
            adapter.notifyDataSetChanged();
            // The refresh starts only after the current list is on screen, so newly downloaded
            // data is used the next time GetAppsTask runs.
            loadData(getContext());
        }, requireActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void submitClick(final AppModel model) {
        // THREAD_POOL_EXECUTOR lets the POST run off the main thread in parallel with other
        // AsyncTasks, instead of queueing behind them on the serial executor.
        new SubmitClickTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // getWindow is checked because it may return null; a transparent background lets the
        // layout draw its own shape.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /**
     * Downloads the list on a plain thread and writes it line by line to the cache file. The
     * reader is created before the FileOutputStream that truncates the file, so if the connection
     * fails to open, the previous cache stays as it was. Errors are only printed.
     */
    static void loadData(Context context) {
        new Thread(() -> {
            try {
                URL url = new URL(BS_DOMAIN + "/AppRoom/getorderby/priority/18/YOUR_API_KEY");
                URLConnection connection = url.openConnection();
                String line;
                File file = new File(context.getCacheDir(), CROSS_APP_FILE_NAME);
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                     FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    while ((line = in.readLine()) != null) {
                        fileOutputStream.write(line.getBytes());
                        // System.lineSeparator exists only from API 19; older devices get a plain
                        // newline. The separator has no effect on parsing, because GetAppsTask
                        // joins lines without one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            fileOutputStream.write(System.lineSeparator().getBytes());
                        } else {
                            fileOutputStream.write("\n".getBytes());
                        }
                    }
                    fileOutputStream.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Binds each AppModel to a row with an icon and a title. It reads the list it was given
     * directly, so its count always follows the fragment's list.
     */
    private static class CrossAppsAdapter extends BaseAdapter {

        private Context mContext;
        private List<AppModel> list;
        private final RequestOptions options;

        CrossAppsAdapter(Context context, List<AppModel> list) {
            this.mContext = context;
            this.list = list;
            options = new RequestOptions()
                    .placeholder(R.drawable.lib_crs_default_app)
                    .error(R.drawable.lib_crs_default_app)
                    .centerCrop();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; the fragment's click handler works by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only once per
            // inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.lib_crs_app_item, null);
                holder = new ViewHolder();
                holder.image = convertView.findViewById(R.id.image);
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppModel model = list.get(position);
            holder.name.setText(model.title);
            // Glide loads the icon asynchronously into the recycled ImageView; options show the
            // default drawable while loading and on error, and center-crop the result.
            Glide.with(mContext).load(model.iconUrl).apply(options).into(holder.image);

            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView name;
        }
    }

    /**
     * One grid entry, filled from a JSON object in GetAppsTask; priority sets the order,
     * bundleType picks how a tap opens it.
     */
    private static class AppModel {
        String title;
        String bundleId;
        String iconUrl;
        String directLink;

        int priority = 0;
        int bundleType = BUNDLE_TYPE_APP;// 0: app 1: facebook page
    }

    /**
     * Posts {"bundle_id": value} as JSON to the click endpoint. Only the first argument is used,
     * and a call with no arguments does nothing. Any failure is printed and otherwise ignored.
     */
    private static class SubmitClickTask extends AsyncTask<AppModel, Void, Void> {

        static final String URL_SUBMIT_CLICK = BS_DOMAIN + "AppRoom/ClickSubmit/YOUR_API_KEY";

        @Override
        protected Void doInBackground(final AppModel... params) {
            if (params.length > 0) {
                final AppModel model = params[0];
                try {
                    URL url = new URL(URL_SUBMIT_CLICK);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");

                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("bundle_id", model.bundleId);

                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    os.writeBytes(jsonParam.toString());

                    os.flush();
                    os.close();

                    // Asking for the response code sends the buffered request; the response body
                    // is not read before disconnecting.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

            }
            return null;
        }
    }

    /**
     * Reads, filters, sorts and trims the app list on a background thread. The result goes to the
     * listener through the listApps field, not through the String result, which is always null.
     */
    private static class GetAppsTask extends AsyncTask<String, Void, String> {

        public interface LoadAppCallBack {
            void onAppLoaded(List<AppModel> list);
        }

        Context ctx;
        List<AppModel> listApps = new ArrayList<>();
        LoadAppCallBack listener;
        String myPck;

        GetAppsTask(LoadAppCallBack listener, Context ctx) {
            this.listener = listener;
            this.ctx = ctx;
            // Used to leave this app's own entry out of the list.
            myPck = ctx.getPackageName();
        }

        @SuppressLint("DiscouragedApi")
        private static String getStringResourceByName(Context context, String aString)  {
            String packageName = context.getPackageName();
            int resId = context.getResources().getIdentifier(aString, "string", packageName);
            return context.getString(resId);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                BufferedReader in;
                File file = new File(ctx.getCacheDir(), CROSS_APP_FILE_NAME);
                // A cache file from an earlier loadData takes precedence over the bundled copy.
                if (file.exists()) {
                    in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                } else {
                    InputStream inputStream = ctx.getResources().openRawResource(R.raw.cross_apps_txt_replace);
                    in = new BufferedReader(new InputStreamReader(inputStream));
                }

                String line;
                StringBuilder buffer = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    // Lines are joined without separators; JSON allows line breaks only as
                    // whitespace between tokens, so the parse result is the same.
                    buffer.append(line);
                }
                in.close();
                JSONArray array = new JSONArray(buffer.toString());

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AppModel model = new AppModel();
                    // A missing or mistyped key throws JSONException into the outer catch: entries
                    // added before that point are still delivered, but sorting and trimming are
                    // skipped.
                    model.priority = object.getInt("priority");
                    model.title = object.getString("title");
                    model.bundleId = object.getString("bundle_id");
                    model.iconUrl = object.getString("icon_url");
                    model.directLink = object.getString("direct_link");
                    model.bundleType = object.getInt("bundle_type");
                    String strResId = object.getString("res_id");

                    // Only app entries get a localized title from res_id; pages and links keep the
                    // JSON title.
                    if (model.bundleType == BUNDLE_TYPE_APP) {
                        try {
                            model.title = getStringResourceByName(ctx, strResId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Example: an entry whose bundle_id matches this package in any letter case,
                    // or whose package is already installed, is skipped.
                    if (!model.bundleId.equalsIgnoreCase(myPck)
                            && !BUtils.isPackageInstalled(model.bundleId, ctx)) {
                        listApps.add(model);
                    }
                }

                // Sorting must come before trimming, so that the nine highest priorities survive
                // rather than the first nine in the file.
                doSortListApp(listApps);
                shortenList();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Copies, clears and refills listApps, stopping at SIZE_LIMITED; for example, 12 entries
         * become the first 9, and 5 stay 5.
         */
        private void shortenList() {
            List<AppModel> tempList = new ArrayList<>(listApps);
            listApps.clear();
            for (int i = 0; i < tempList.size(); i++) {
                this.listApps.add(tempList.get(i));
                if (this.listApps.size() >= SIZE_LIMITED) {
                    break;
                }
            }
        }


        private void doSortListApp(List<AppModel> listApps) {
            // rhs minus lhs orders by descending priority: priorities 5, 9 and 1 become 9, 5, 1.
            Collections.sort(listApps, (lhs, rhs) -> (rhs.priority - lhs.priority));
        }

        @Override
        public void onPostExecute(String s) {
            // onPostExecute runs on the main thread, so the callback can update the adapter
            // directly.
            if (listener != null) {
                listener.onAppLoaded(listApps);
            }
        }
    }
}
