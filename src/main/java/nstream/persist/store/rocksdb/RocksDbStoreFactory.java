/*
 * Builds a RocksDB-backed key-value store from a configuration Value. The value is cast to
 * RocksStoreConfig, its optional settings are copied into Options only when present, and the store
 * is opened at the configured path, with RocksDB failures wrapped as PersistenceException.
 */
package nstream.persist.store.rocksdb;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.KvStoreFactory;

import org.rocksdb.RocksDBException;

import swim.concurrent.Stage;
import swim.structure.Value;

public final class RocksDbStoreFactory implements KvStoreFactory {

  private static KvStoreApi open(String path, Options options) throws PersistenceException {
    try {
      return RocksStore.open(path, options);
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  @Override
  public String getName() {
    return "RocksDB";
  }

  @Override
  public KvStoreApi openKvStore(String storeName, Value def, Stage stage) throws PersistenceException {
    final RocksStoreConfig config = RocksStoreConfig.FORM.cast(def);
    // A null result from the cast is reported as an invalid configuration, not passed on.
    if (config == null) {
      throw new PersistenceException("Invalid RocksDB store configuration.");
    }
    final Options options = new Options();
    config.getWriteBufferSize().ifPresent(options::setWriteBufferSize);
    config.getMaxWalSize().ifPresent(options::setMaxWalSize);
    options.setSmallDb(config.smallDb());
    return open(config.storePath(), options);
  }

}
