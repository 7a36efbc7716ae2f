package com.allara.teamwork.ui.landing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import unnamed.ApiHelper;
import unnamed.ApiResponseParser2;
import unnamed.ApiUrls;
import unnamed.BaseAPIResponse;
import unnamed.FileUtil;
import unnamed.ServiceLocator;

/**
 * List of the organisations a user can log in to. The last list received is cached in a file, so
 * it shows at once and is then refreshed from the server. The host activity is told of the picked
 * entry.
 */
public class CcListFragment extends BaseFragment {

    private static final String CACHE_FILE_NAME = "cc_list.json";

    public interface OnCcSelectedListener {
        void onCcSelected(LandingItem cc);
    }

    private ArrayList<LandingItem> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;

    public static CcListFragment newInstance(String title) {
        CcListFragment fragment = new CcListFragment();
        fragment.setActionBarTitle(title);
        return fragment;
    }

    /**
     * The cached list, or null when nothing was cached or the cache cannot be read.
     */
    public static ArrayList<LandingItem> loadCache(Context context) {
        File file = new File(context.getFilesDir(), CACHE_FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        try {
            String json = new String(FileUtil.readFileBytes(file), "utf-8");
            return ServiceLocator.getDataStore().fromJson(json, new TypeToken<ArrayList<LandingItem>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveCache(Context context, ArrayList<LandingItem> items) {
        File file = new File(context.getFilesDir(), CACHE_FILE_NAME);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(ServiceLocator.getDataStore().toJson(items).getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The name in the device language ("en", "tc" or "sc" as the server names them), else English,
     * else any name the entry has, else its code.
     */
    public static String getDisplayName(LandingItem cc) {
        HashMap<String, String> names = cc.getNameMap();
        if (names != null && names.size() > 0) {
            Locale locale = Locale.getDefault();
            String lang = "en";
            if (locale.getLanguage().equals("zh")) {
                String country = locale.getCountry();
                lang = (country.equals("TW") || country.equals("HK") || country.equals("MO")) ? "tc" : "sc";
            }
            String name = names.get(lang);
            if (name == null || name.length() == 0) {
                name = names.get("en");
            }
            if (name == null || name.length() == 0) {
                name = names.values().iterator().next();
            }
            if (name != null && name.length() > 0) {
                return name;
            }
        }
        return cc.getComId();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cc_list, container, false);
        ListView listView = view.findViewById(R.id.cc_list_view);
        emptyView = view.findViewById(R.id.cc_empty_view);
        listView.setEmptyView(emptyView);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (position < items.size() && getActivity() instanceof OnCcSelectedListener) {
                    ((OnCcSelectedListener) getActivity()).onCcSelected(items.get(position));
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showItems(loadCache(requireContext().getApplicationContext()));
        new LoadCcListTask(requireContext().getApplicationContext()).execute();
    }

    private void showItems(ArrayList<LandingItem> list) {
        items = list != null ? list : new ArrayList<LandingItem>();
        if (adapter == null) {
            return;
        }
        adapter.clear();
        for (LandingItem cc : items) {
            adapter.add(getDisplayName(cc));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A failed request keeps the cached list on screen.
     */
    class LoadCcListTask extends AsyncTask<Void, Void, ArrayList<LandingItem>> {
        private final Context context;

        LoadCcListTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<LandingItem> doInBackground(Void... params) {
            BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl(ApiUrls.SCHOOL_LIST), new HashMap<String, String>());
            if (response == null || !response.isSuccess()) {
                return null;
            }
            ArrayList<LandingItem> list = ApiResponseParser2.parseLandingItems(response.getData());
            if (list != null) {
                saveCache(context, list);
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<LandingItem> list) {
            if (list != null && isAdded()) {
                showItems(list);
            }
        }
    }
}
