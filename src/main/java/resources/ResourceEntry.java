/*
 * Immutable grouping of a URL, its Source and a text label. The constructor does not check for
 * null.
 */
package resources;

import java.net.URL;

import x.Source;

public final class ResourceEntry {
  public final URL url;
  public final Source source;
  public final String label;

  public ResourceEntry(URL url, Source source, String label) {
    this.url = url;
    this.source = source;
    this.label = label;
  }
}
