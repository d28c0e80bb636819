/*
 * Stand-in for the outside OAuth view com.neovisionaries.android.twitter.TwitterOAuthView (a WebView
 * that runs Twitter's OAuth 1.0a sign-in and hands back an access token). It has only the members
 * the app calls. Offline there is no Twitter to sign in to: start() reports failure through its
 * listener, as the real view does when it cannot get a request token, so the caller's own error
 * path runs.
 */
package com.neovisionaries.android.twitter;

import android.content.Context;
import android.webkit.WebView;

import twitter4j.auth.AccessToken;

public class TwitterOAuthView extends WebView
{
    /**
     * How a sign-in ended.
     */
    public enum Result
    {
        SUCCESS,
        REQUEST_TOKEN_ERROR
    }

    /**
     * Told on the UI thread how the sign-in started by {@link TwitterOAuthView#start} ended.
     */
    public interface Listener
    {
        void onSuccess(TwitterOAuthView view, AccessToken accessToken);

        void onFailure(TwitterOAuthView view, Result result);
    }

    public TwitterOAuthView(Context context)
    {
        super(context);
    }

    /**
     * Starts the sign-in. The real view fetches a request token with the consumer key and secret,
     * shows Twitter's authorisation page and waits for the callback URL. Here the request token
     * cannot be had, so the listener gets {@link Result#REQUEST_TOKEN_ERROR} once, after this call
     * returns.
     */
    public void start(String consumerKey, String consumerSecret, String callbackUrl, boolean dummyCallbackUrl, final Listener listener)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                {
                    listener.onFailure(TwitterOAuthView.this, Result.REQUEST_TOKEN_ERROR);
                }
            }
        });
    }
}
