/*
 * Stand-in for the host platform's persistence API, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package nstream.persist.api.kv;

import nstream.persist.api.PersistenceException;

import swim.concurrent.Stage;
import swim.structure.Value;

/**
 * Found by the host through java.util.ServiceLoader and picked by its name.
 */
public interface KvStoreFactory {

  String getName();

  KvStoreApi openKvStore(String storeName, Value def, Stage stage) throws PersistenceException;

}
