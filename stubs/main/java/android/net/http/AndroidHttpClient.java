// Stand-in for android.net.http.AndroidHttpClient, missing from Robolectric's android-all and
// served by no registry: the gzip entity helpers only.
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class AndroidHttpClient {
    /** Gzips data of 256 bytes or more, with Content-Encoding gzip. */
    public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
        if (data.length < 256) {
            return new ByteArrayEntity(data);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }

    /** The content, gunzipped when its Content-Encoding is gzip; null stays null. */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream in = entity.getContent();
        Header encoding = entity.getContentEncoding();
        return in != null && encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())
                ? new GZIPInputStream(in) : in;
    }
}
