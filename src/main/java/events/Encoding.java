/*
 * Immutable value that wraps a non-null encoding name. Equality and hashing use only that name, so
 * two instances with the same name are interchangeable as map or set keys.
 */
package events;

/** 描述负载数据编码的内部对象 */
public final class Encoding {
  public final String name;

  public Encoding(String name) {
    if (name == null) {
      throw new NullPointerException("name is null");
    }
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Encoding)) {
      return false;
    }
    Encoding that = (Encoding) o;
    return this.name.equals(that.name);
  }

  @Override
  public int hashCode() {
    int h = 1;
    // The hash is 1000003 XORed with the name's hash, so equal names always give equal hashes.
    h *= 1000003;
    h ^= this.name.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "Encoding{"
        + "name=\"" + name + "\""
        + "}";
  }
}
