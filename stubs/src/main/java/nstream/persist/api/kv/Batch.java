/*
 * Stand-in for the host platform's persistence API, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package nstream.persist.api.kv;

import nstream.persist.api.PersistenceException;

/**
 * Writes that are seen only after commit.
 */
public interface Batch extends AutoCloseable {

  void putValue(long laneId, ValueConsumer write) throws PersistenceException;

  void putMapEntry(long id, ValueConsumer writeKey, ValueConsumer writeValue) throws PersistenceException;

  void removeMapEntry(long id, ValueConsumer write) throws PersistenceException;

  void clearMap(long id) throws PersistenceException;

  void commit() throws PersistenceException;

  @Override
  void close();

}
