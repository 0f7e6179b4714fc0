/*
 * Stand-in for the host platform's concurrency library, which is not available here. The host
 * hands a Stage to openKvStore; the RocksDB store never calls it, so it has no members.
 */
package swim.concurrent;

public interface Stage {
}
