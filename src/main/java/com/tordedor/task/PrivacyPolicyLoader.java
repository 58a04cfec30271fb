/*
 * Fetches the privacy policy text for this package through HttpUtils as a background loader.
 * deliverResult and onStartLoading both route through deliverPolicy, which caches what it
 * forwards.
 */
package com.tordedor.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.tordedor.util.HttpUtils;

import org.json.JSONObject;

public class PrivacyPolicyLoader extends AsyncTaskLoader<String> {
    private String cachedPolicy;

    public PrivacyPolicyLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(String data) {
        deliverPolicy(data);
    }

    @Override
    public String loadInBackground() {
        return fetchPrivacyPolicy();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Any cached policy, even an empty one, is delivered again instead of calling forceLoad().
        if (cachedPolicy == null) {
            forceLoad();
        } else {
            deliverPolicy(cachedPolicy);
        }
    }

    public void deliverPolicy(String policy) {
        // The text is forwarded once unconditionally. Then, unless the loader is reset, it is
        // cached, and a second delivery happens only while started and for a non-null, non-empty
        // text.
        super.deliverResult(policy);
        if (!isReset()) {
            cachedPolicy = policy;

            if (isStarted()) {
                if (policy != null) {
                    if (!policy.equalsIgnoreCase("")) {
                        super.deliverResult(policy);
                    }
                }
            }
        }
    }

    public String fetchPrivacyPolicy() {
        try {
            String result = HttpUtils.get("http://apps.example/apps/privacypolicy.php?package=" + getContext().getPackageName());
            JSONObject jsonObject = new JSONObject(result);
            // A missing key yields an empty string. A network or JSON failure yields null, which
            // is cached as null and so triggers forceLoad on the next start.
            return jsonObject.optString("privacy_policy");
        } catch (Exception e) {
        }
        return null;
    }
}
