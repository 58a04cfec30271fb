/*
 * Fetches a JSON list of other apps for this package through HttpUtils. It keeps the last
 * delivered result, so restarting the loader redelivers it instead of fetching again.
 * deliverResult routes through deliverData, which both stores and forwards the data.
 */
package com.tordedor.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.tordedor.model.AppInfo;
import com.tordedor.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreAppsLoader extends AsyncTaskLoader<List<Object>> {
    /**
     * Null means nothing usable is held and sends the next start back to the network. A failed
     * fetch delivers null, so it is retried on the next start.
     */
    private List<Object> cachedData;

    public MoreAppsLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(List<Object> data) {
        deliverData(data);
    }

    @Override
    public List<Object> loadInBackground() {
        return fetchMoreApps();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Only a null cache leads to forceLoad(). An empty list is delivered as it is.
        if (cachedData == null) {
            forceLoad();
        } else {
            deliverData(cachedData);
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
    }

    public void deliverData(List<Object> data) {
        // After a reset nothing is cached or delivered. While stopped, the data is cached but
        // handed out only on the next start.
        if (!isReset()) {
            cachedData = data;

            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    public List<Object> fetchMoreApps() {
        try {
            List<Object> appsList = new ArrayList<>();
            String result = HttpUtils.get("http://apps.example/apps/moreapps.php?package=" + getContext().getPackageName());
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.optString("status");

            // Only the status "200" yields entries. Any other status, or no data array, gives an
            // empty list, which is cached and not refetched.
            if (status != null && status.equals("200")) {
                if (jsonObject.has("data")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    int i = 0;
                    int j = jsonArray.length();
                    while (i < j) {
                        JSONObject objChild = jsonArray.getJSONObject(i);
                        // optString turns missing fields into empty strings.
                        String packageName = objChild.optString("package");
                        String name = objChild.optString("name");
                        String description = objChild.optString("description");
                        String logo = objChild.optString("logo");
                        AppInfo info = new AppInfo(packageName, name, description, logo);
                        appsList.add(info);
                        i++;
                    }
                }
            }
            return appsList;
        } catch (Exception e) {
        }
        return null;
    }
}
