// Stand-in for the Branch link service (it can't be reached here): a session answers with the
// link's own data, "+clicked_branch_link" true when the app was opened with a link, plus each query
// parameter of the link. A link whose parameters can't be read answers with an error.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static synchronized Branch getInstance(Context context) {
        if (instance == null)
            instance = new Branch();
        return instance;
    }

    public void setNetworkTimeout(int timeout) {
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        BranchError error = null;
        try {
            params.put("+clicked_branch_link", data != null);
            if (data != null) {
                for (String name : data.getQueryParameterNames())
                    params.put(name, data.getQueryParameter(name));
            }
        } catch (JSONException | UnsupportedOperationException e) {
            error = new BranchError(String.valueOf(e.getMessage()));
        }

        final JSONObject answer = params;
        final BranchError answerError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(answer, answerError);
            }
        });
        return true;
    }
}
