/*
 * Stand-in for the host platform's persistence API, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package nstream.persist.api.kv;

import java.nio.ByteBuffer;

/**
 * The caller's buffers, into which a MapIterator copies the current key and value.
 */
public final class KeyValueBuffers {

  private final ByteBuffer keyBuffer;
  private final ByteBuffer valueBuffer;

  public KeyValueBuffers(ByteBuffer keyBuffer, ByteBuffer valueBuffer) {
    this.keyBuffer = keyBuffer;
    this.valueBuffer = valueBuffer;
  }

  public ByteBuffer getKeyBuffer() {
    return keyBuffer;
  }

  public ByteBuffer getValueBuffer() {
    return valueBuffer;
  }

}
