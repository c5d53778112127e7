/*
 * Supplies the Cognito identity ID and token for a developer-authenticated identity pool by asking
 * the server through the shared requestor. On each refresh it first registers the device ID as the
 * login under the developer provider name. It then fetches and parses the JSON response and stores
 * the pair in the base class. Any request or parse failure leaves both values empty rather than
 * throwing.
 */
package com.solrafen.snappii.network.amazon;

import android.util.Log;
import android.util.Pair;

import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.regions.Regions;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer-authenticated Cognito identity provider that gets its token from the Snappii server.
 */

class SnappiiIdentityProvider extends AWSAbstractCognitoIdentityProvider {

    private static final String TAG = SnappiiIdentityProvider.class.getSimpleName();

    private NewSnappiiRequestor requestor;

    public SnappiiIdentityProvider(String accountId, String identityPoolId, NewSnappiiRequestor requestor, Regions region) {
        super(accountId, identityPoolId, region);
        this.requestor = requestor;
    }

    @Override
    public String getProviderName() {
        // Developer provider name of the identity pool
        return "login.snappii.";
    }

    @Override
    public String refresh() {
        Log.d(TAG, "refresh()");
        String identityId = "";
        String token = "";

        // The login entry is stored before the request, so it stays in place even when the server
        // call fails.
        loginsMap.put(this.getProviderName(), Utils.getDeviceId());
        try {
            String rawResponse = requestor.getAmazonCognitoToken();

            Pair<String, String> tokenInfo = parseAmazonToken(rawResponse);

            identityId = tokenInfo.first;
            token = tokenInfo.second;
            Log.d(TAG, "refresh() "+identityId);

        } catch (IOException | JSONException e) {
            // On failure, identityId and token both stay "". They are still passed to the setters
            // and update below, and refresh returns "".
            Log.d(TAG, "on getAmazonToken", e);
        }

        setIdentityId(identityId);
        setToken(token);
        // update runs after both setters, so the base class already holds the new identity and
        // token when it is called.
        update(identityId, token);
        return token;
    }

    private static Pair<String, String> parseAmazonToken(String rawResponse) throws JSONException {
        // Expects a body shaped like {"result":{"identityId":"...","token":"..."}}. A missing
        // object or key throws JSONException, which refresh catches.
        JSONObject responseJson = new JSONObject(rawResponse);
        JSONObject resultJson = responseJson.getJSONObject("result");
        String identityId = resultJson.getString("identityId");
        String token = resultJson.getString("token");
        return new Pair<>(identityId, token);
    }
}
