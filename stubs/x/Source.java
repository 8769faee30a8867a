// Stands in for a library type (x.Source) that resources.ResourceEntry records: where a fetched
// resource was served from. Only needed to compile.
package x;

public enum Source {
    REMOTE,
    DISK_CACHE,
    MEMORY_CACHE
}
