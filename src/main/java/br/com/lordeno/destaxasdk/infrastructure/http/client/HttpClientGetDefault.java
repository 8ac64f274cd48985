/*
 * Sends an HTTP GET through HttpURLConnection and maps the reply with Gson. The request's params
 * become encoded query parameters and its headers become request properties. A 200 reply body is
 * parsed into responseType. A status of 400 or more becomes a RuntimeException built from the
 * error body. Any other status, or any checked failure, is logged and ends in a null return.
 */
package br.com.lordeno.destaxasdk.infrastructure.http.client;

import android.net.Uri;
import android.util.Log;

import br.com.lordeno.destaxasdk.infrastructure.http.HttpClientGet;
import br.com.lordeno.destaxasdk.infrastructure.http.commons.HttpRequest;
import br.com.lordeno.destaxasdk.infrastructure.http.commons.HttpResponse;
import br.com.lordeno.destaxasdk.resources.activation.dto.GenericErrorResponse;
import br.com.lordeno.destaxasdk.utils.StringUtils;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

public class HttpClientGetDefault extends HttpClientGet {

    @Override
    public <T> HttpResponse<T> get(HttpRequest<Void> request, Class<T> responseType) {
        try {

            // Parameters are appended to any query the URL already has, and Uri.Builder
            // percent-encodes them, so key "a" with value "1 2" gives "?a=1%202".
            Uri.Builder builder = Uri.parse(request.getUrl())
                    .buildUpon();

            if (Objects.nonNull(request.getParams())) {
                for (Map.Entry<String, String> keyValue : request.getParams().entrySet()) {
                    builder.appendQueryParameter(keyValue.getKey(), keyValue.getValue());
                }
            }

            URL url = new URL(
                    builder.build().toString()
            );
            Log.d("Mobile SDK", String.format("GET request activation url: %s", url));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setUseCaches(false);
            con.setRequestMethod("GET");
            // Headers must be set before getResponseCode, because that call opens the connection.
            if (Objects.nonNull(request.getHeaders())) {
                for (Map.Entry<String, String> keyValue : request.getHeaders().entrySet()) {
                    con.setRequestProperty(keyValue.getKey(), keyValue.getValue());
                }
            }

            int responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new HttpResponse.Builder<T>()
                        .httpStatus(responseCode)
                        .body(new Gson().fromJson(StringUtils.parseIsToString(con.getInputStream()), responseType))
                        .build();
            }
            // The body is read from getErrorStream because getInputStream throws for these codes.
            // The thrown message is the error message upper-cased, and the tag is carried as the
            // message of the cause.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                GenericErrorResponse error = new Gson().fromJson(StringUtils.parseIsToString(con.getErrorStream()), GenericErrorResponse.class);
                Log.d("Mobile SDK", String.format("GET request did not work, reason: %s", error.toString()));
                throw new RuntimeException(error.getError().getMessage().toUpperCase(), new RuntimeException(error.getError().getTag()));
            }

            Log.d("Mobile SDK", "GET request did not work");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Log.d("Mobile SDK", String.format("GET error, reason: %s", e.getMessage()));
        }
        // Reached for statuses from 201 to 399 and after logged checked exceptions, so callers
        // must handle null.
        return null;

    }

}
