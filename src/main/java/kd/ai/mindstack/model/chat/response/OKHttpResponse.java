/*
 * HttpResponse over an OkHttp response: headers, the whole body as text, or the body as a stream
 * that is read lazily (server-sent events). The HTTP status is left to the caller, which reads the
 * provider's error body.
 */
package kd.ai.mindstack.model.chat.response;

import kd.ai.mindstack.utils.ExceptionUtil;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

public class OKHttpResponse implements HttpResponse {

    private final Response response;

    public OKHttpResponse(Response response) {
        this.response = response;
    }

    @Override
    public String header(String name) {
        return response.header(name);
    }

    @Override
    public String text() {
        ResponseBody body = response.body();
        try {
            return body == null ? null : body.string();
        } catch (IOException e) {
            throw ExceptionUtil.wrapAsRuntimeException(e);
        }
    }

    @Override
    public InputStream stream() {
        ResponseBody body = response.body();
        return body == null ? InputStream.nullInputStream() : body.byteStream();
    }

    @Override
    public void close() {
        response.close();
    }
}
