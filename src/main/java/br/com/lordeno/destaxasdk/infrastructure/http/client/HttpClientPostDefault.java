/*
 * Sends an HTTP POST whose body is request.getBody().toString() encoded as UTF-8 with a JSON
 * content type, and maps the reply with Gson. Only status 201 counts as success and gives a body
 * parsed into responseType. A status of 400 or more becomes a RuntimeException built from the
 * error body. Any other status, or any checked failure, is logged and gives null.
 */
package br.com.lordeno.destaxasdk.infrastructure.http.client;

import android.net.Uri;
import android.util.Log;

import br.com.lordeno.destaxasdk.infrastructure.http.HttpClientPost;
import br.com.lordeno.destaxasdk.infrastructure.http.commons.HttpRequest;
import br.com.lordeno.destaxasdk.infrastructure.http.commons.HttpResponse;
import br.com.lordeno.destaxasdk.resources.activation.dto.GenericErrorResponse;
import br.com.lordeno.destaxasdk.utils.StringUtils;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class HttpClientPostDefault extends HttpClientPost {

    @Override
    public <P, R> HttpResponse<R> post(HttpRequest<P> request, Class<R> responseType) {
        try {
            Uri.Builder builder = Uri.parse(request.getUrl())
                    .buildUpon();

            if (Objects.nonNull(request.getParams())) {
                for (Map.Entry<String, String> keyValue : request.getParams().entrySet()) {
                    builder.appendQueryParameter(keyValue.getKey(), keyValue.getValue());
                }
            }

            URL url = new URL(builder.build().toString());
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setUseCaches(false);
            // setDoOutput must be true before getOutputStream is called, or writing the body
            // fails.
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            // This is set before the caller's headers, so a Content-Type among them replaces it.
            con.setRequestProperty("Content-Type", "application/json");

            if (Objects.nonNull(request.getHeaders())) {
                for (Map.Entry<String, String> keyValue : request.getHeaders().entrySet()) {
                    con.setRequestProperty(keyValue.getKey(), keyValue.getValue());
                }
            }

            // The body's toString is sent as it is, so the body type must render JSON there, as
            // ActivateRequest does. A null body throws a NullPointerException, which the
            // RuntimeException catch rethrows.
            String bodyRequest = request.getBody().toString();

            Log.d("Mobile SDK", String.format("POST body request: %s", bodyRequest));

            byte[] outputInBytes = bodyRequest.getBytes(StandardCharsets.UTF_8);
            OutputStream os = con.getOutputStream();
            os.write(outputInBytes);
            os.flush();
            os.close();

            // This call sends the written request and waits for the reply status.
            int responseCode = con.getResponseCode();

            // A 200 reply is not accepted here; it falls through, is logged and returns null.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                return new HttpResponse.Builder<R>()
                        .httpStatus(responseCode)
                        .body(new Gson().fromJson(StringUtils.parseIsToString(con.getInputStream()), responseType))
                        .build();
            }
            // The body is read from getErrorStream because getInputStream throws for these codes.
            // The message is upper-cased and the tag is carried as the message of the cause.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                GenericErrorResponse error = new Gson().fromJson(StringUtils.parseIsToString(con.getErrorStream()), GenericErrorResponse.class);
                Log.d("Mobile SDK", String.format("POST request did not work, reason: %s", error.toString()));
                throw new RuntimeException(error.getError().getMessage().toUpperCase(), new RuntimeException(error.getError().getTag()));
            }

            Log.d("Mobile SDK", "POST request did not work");
        } catch (RuntimeException e) {
            // Rethrowing here keeps the error exception above from reaching the catch below, which
            // only logs.
            throw e;
        } catch (Exception e) {
            Log.d("Mobile SDK", String.format("POST error, reason: %s", e.getMessage()));
        }
        return null;
    }

}
