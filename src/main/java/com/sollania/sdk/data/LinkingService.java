/*
 * Talks to the card-linking API for one base URL, API key and program. create reports a missing
 * key or program without sending anything. linkCard runs postCard on a new thread, which sends the
 * card as JSON and parses the reply. It then moves the outcome to the main thread and hands it to
 * the activity, which must implement LinkingListener. The activity is held weakly, so an answer
 * for a form that has been collected is dropped.
 */
package com.sollania.sdk.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.sollania.sdk.CardUtils;
import com.sollania.sdk.LinkResult;
import com.sollania.sdk.LinkResultError;
import com.sollania.sdk.LinkResultErrorCode;
import com.sollania.sdk.data.abstraction.CardLinkPresenter;
import com.sollania.sdk.data.abstraction.FidelCardLinkingObserver;
import com.sollania.sdk.data.abstraction.LinkErrorFactory;
import com.sollania.sdk.data.abstraction.LinkingListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The card-linking API at the host's base URL, for the host's API key and program.
 */
public class LinkingService implements LinkErrorFactory, CardLinkPresenter {

    private final String baseUrl;
    private final String apiKey;
    private final String programId;

    public LinkingService(String baseUrl, String apiKey, String programId) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.programId = programId;
    }

    @Override
    public LinkResultError create() {
        // The key is checked first, so with both missing only MISSING_API_KEY is reported; a null
        // return means both are present.
        if (apiKey == null || apiKey.isEmpty()) {
            return new LinkResultError(LinkResultErrorCode.MISSING_API_KEY, "The API key is missing.", CardUtils.now());
        }
        if (programId == null || programId.isEmpty()) {
            return new LinkResultError(LinkResultErrorCode.MISSING_PROGRAM_ID, "The program id is missing.", CardUtils.now());
        }
        return null;
    }

    /** Posts the card off the main thread, then answers the activity on the main thread. */
    @Override
    public void linkCard(final String number, final int expMonth, final int expYear, final String countryCode,
                         final WeakReference<FragmentActivity> activity, WeakReference<Context> context,
                         FidelCardLinkingObserver observer) {
        // Bound to the main looper rather than the caller's, so the listener always runs on the
        // main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // Every call starts its own thread, so two calls send the card twice.
        new Thread(new Runnable() {

            @Override
            public void run() {
                LinkResult result = null;
                String errorMessage = null;

                try {
                    final JSONObject card = postCard(number, expMonth, expYear, countryCode);
                    result = new LinkResult(card.getString("id"), CardUtils.now());
                } catch (IOException | JSONException e) {
                    errorMessage = e.getMessage();
                }

                // Copied into finals because the inner Runnable may only capture effectively final
                // locals, and these two were reassigned.
                final LinkResult linkResult = result;
                final String linkError = errorMessage;
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The cast needs the activity to implement LinkingListener, or it throws
                        // ClassCastException.
                        final LinkingListener listener = (LinkingListener) activity.get();
                        // The form may be gone by now.
                        if (listener == null) {
                            return;
                        }

                        if (linkResult != null) {
                            listener.onLinkSuccess(linkResult);
                        } else {
                            listener.onLinkError(linkError);
                        }
                    }


                });
            }


        }).start();
    }

    /** The stored card, or an IOException with the API's message. */
    private JSONObject postCard(String number, int expMonth, int expYear, String countryCode)
            throws IOException, JSONException {
        final JSONObject card = new JSONObject()
                .put("number", number)
                .put("expMonth", expMonth)
                .put("expYear", expYear)
                .put("countryCode", countryCode);

        // The program id goes into the path and the key into the Api-Key header: program
        // example-program posts to baseUrl/programs/example-program/cards.
        final HttpURLConnection connection =
                (HttpURLConnection) new URL(baseUrl + "/programs/" + programId + "/cards").openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput must be set before getOutputStream, or the body cannot be written.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Api-Key", apiKey);

        final OutputStream body = connection.getOutputStream();
        body.write(card.toString().getBytes(StandardCharsets.UTF_8));
        body.close();

        final int status = connection.getResponseCode();
        // Below 400 the body is the stored card. From 400 up it comes from the error stream and
        // must be JSON with a message field.
        final InputStream answerStream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \\A delimiter matches only at the start of input, so next returns the whole body as
        // one token.
        final JSONObject answer = new JSONObject(new Scanner(answerStream, "UTF-8").useDelimiter("\\A").next());

        if (status >= 400) {
            throw new IOException(answer.getString("message"));
        }
        return answer;
    }
}
