/*
 * Stand-in for the host platform's persistence API, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package nstream.persist.api;

/**
 * Checked, so every store failure must be handled or declared by the host.
 */
public class PersistenceException extends Exception {

  private static final long serialVersionUID = 1L;

  public PersistenceException(String message) {
    super(message);
  }

  public PersistenceException(Throwable cause) {
    super(cause);
  }

  public PersistenceException(String message, Throwable cause) {
    super(message, cause);
  }

}
