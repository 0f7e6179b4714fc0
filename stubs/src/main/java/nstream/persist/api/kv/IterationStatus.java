/*
 * Stand-in for the host platform's persistence API, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package nstream.persist.api.kv;

/**
 * Whether the current key and value fit the caller's buffers. An overflow is the size the buffer
 * needs; zero means it fit.
 */
public final class IterationStatus {

  private int keyOverflow;
  private int valueOverflow;

  public void reset() {
    keyOverflow = 0;
    valueOverflow = 0;
  }

  public void setKeyOverflow(int size) {
    keyOverflow = size;
  }

  public void setValueOverflow(int size) {
    valueOverflow = size;
  }

  public int getKeyOverflow() {
    return keyOverflow;
  }

  public int getValueOverflow() {
    return valueOverflow;
  }

}
