/*
 * Stand-in for the host platform's persistence API, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package nstream.persist.api.kv;

import java.nio.ByteBuffer;

/**
 * Writes a key or value into the buffer; answers BufferTooSmall when it does not fit, and is then
 * called again with a larger, empty buffer.
 */
@FunctionalInterface
public interface ValueConsumer {

  IoResult consume(ByteBuffer buffer);

}
