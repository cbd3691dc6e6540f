/*
 * A JUnit rule that gives each account test a fresh SignInStandIn server: before() starts it and
 * points ServerApi at its base URL through a system property, and after() stops it. signIn then
 * makes the register and login calls over plain HTTP and stores the reply the way the login screen
 * does, so a test can start from a signed-in or remembered user.
 */
package com.activity.login;

import android.content.Context;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Scanner;

import standin.SignInStandIn;
import unnamed.PrefsStore;
import unnamed.ServerApi;

/**
 * The account tests' shared steps. As a rule: the sign-in stand-in, ServerApi pointed at it and
 * no saved user, for each test. Also a signed-in user.
 */
public class Accounts extends ExternalResource {
    public SignInStandIn server;

    @Override protected void before() throws Exception {
        server = new SignInStandIn().start();
        // From here on, the URLs that ServerApi builds for the tests point at this server.
        System.setProperty(ServerApi.SERVER_PROPERTY, server.getBaseUrl());
        ServerApi.loadLoginInfo(RuntimeEnvironment.getApplication());
    }

    @Override protected void after() {
        server.stop();
    }

    public static JSONObject get(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // body as one token for JSONObject to parse.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Registers the account and saves its login as ActLogin does, with IsLoginKey as given. */
    public static void signIn(Context ctx, String email, String pwd, boolean loggedIn) throws Exception {
        get(ServerApi.registUrl(email, pwd, "en-US", "JP", "US"));
        // Only the login reply's data object is saved, and reloading makes ServerApi.userInfo
        // match what was stored.
        ServerApi.saveLoginInfo(ctx, get(ServerApi.loginUrl(email, pwd, false)).getJSONObject("data").toString());
        ServerApi.loadLoginInfo(ctx);
        PrefsStore.put(ctx, "Privacy", true);
        // With IsLoginKey true, ActLogin goes straight home on open; with false, it shows the form
        // with the saved email filled in.
        PrefsStore.put(ctx, "IsLoginKey", loggedIn);
    }
}
