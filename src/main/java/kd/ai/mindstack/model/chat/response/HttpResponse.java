/*
 * A minimal view of an HTTP reply: header lookup, the body as text or as a stream, and close.
 */
package kd.ai.mindstack.model.chat.response;

import java.io.InputStream;

public interface HttpResponse {

    String header(final String name);

    String text();

    InputStream stream();

    void close();

}
