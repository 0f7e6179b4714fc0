/*
 * Checks that RocksStoreConfig.FORM keeps a config unchanged through mold and cast, that cast
 * answers null without a path and leaves zero or negative sizes unset, and that the size setters
 * of both RocksStoreConfig and Options throw on zero.
 */
package nstream.persist.store.rocksdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import swim.structure.Record;

class RocksStoreConfigFormTest {

  @Test
  void moldThenCastGivesAnEqualConfig() {
    final RocksStoreConfig config = new RocksStoreConfig("/tmp/store");
    config.setWriteBufferSize(1024);
    config.setSmallDb(true);
    // mold turns the config into structure and cast reads it back, so equality shows that no set
    // field was lost or changed on the way.
    final RocksStoreConfig back = RocksStoreConfig.FORM.cast(RocksStoreConfig.FORM.mold(config));
    assertEquals(config, back);
    // A size that was never set comes back unset, as an empty Optional, not as zero.
    assertEquals(Optional.empty(), back.getMaxWalSize());
  }

  @Test
  void castNeedsPathAndDropsNonPositiveSizes() {
    // Without a path slot cast gives null, even though the size slot is valid.
    assertNull(RocksStoreConfig.FORM.cast(Record.create().slot("writeBufferSize", 1024L).commit()));
    final RocksStoreConfig config = RocksStoreConfig.FORM.cast(
        Record.create().slot("path", "/tmp/store").slot("writeBufferSize", 0L).slot("maxWalSize", -5L).commit());
    assertEquals(Optional.empty(), config.getWriteBufferSize());
    assertEquals(Optional.empty(), config.getMaxWalSize());
    // smallDb is absent from the record, so it reads as false.
    assertFalse(config.smallDb());
  }

  @Test
  void sizeSettersRejectZero() {
    final RocksStoreConfig config = new RocksStoreConfig("/tmp/store");
    final Options options = new Options();
    // The setters throw on the same zero that cast, in the test above, quietly leaves unset.
    assertThrows(IllegalArgumentException.class, () -> config.setWriteBufferSize(0));
    assertThrows(IllegalArgumentException.class, () -> config.setMaxWalSize(0));
    assertThrows(IllegalArgumentException.class, () -> options.setWriteBufferSize(0));
    assertThrows(IllegalArgumentException.class, () -> options.setMaxWalSize(0));
  }

}
