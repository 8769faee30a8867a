/*
 * Immutable record of a fetch, holding a code, the URL and a timestamp.
 */
package resources;

import java.net.URL;

public final class FetchResult {
  public final int code;
  public final URL url;
  public final long timestamp;

  public FetchResult(int code, URL url, long timestamp) {
    this.code = code;
    this.url = url;
    this.timestamp = timestamp;
  }
}
