/*
 * Stand-in for the host platform's persistence API, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package nstream.persist.api.kv;

/**
 * What a ValueConsumer answers.
 */
public enum IoResult {

  Success,

  BufferTooSmall

}
