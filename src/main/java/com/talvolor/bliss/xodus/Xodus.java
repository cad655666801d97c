/*
 * Creates Xodus environments either on disk or backed by memory, passing both configurations
 * through one helper so they share the same log cache page size. It also adapts entity iterables
 * to sequential streams and deletes a database directory recursively.
 */
package com.talvolor.bliss.xodus;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import java.io.File;
import java.io.IOException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.Environments;
import jetbrains.exodus.io.inMemory.Memory;
import jetbrains.exodus.io.inMemory.MemoryDataReader;
import jetbrains.exodus.io.inMemory.MemoryDataWriter;
import jetbrains.exodus.log.LogConfig;

public class Xodus {
  /**
   * 32768 bytes, that is 32 KiB per log cache page.
   */
  private static final int SHARED_LOG_CACHE_PAGE_SIZE = 32768;

  // todo - what is the best way to ensure the correct environment settings are used?
  public static Environment newEnvironment(File location) {
    var envConfig = new EnvironmentConfig();
    // Caps the environment's memory use at 20 * 1024 * 1024 = 20,971,520 bytes.
    envConfig = envConfig.setMemoryUsage(20 * 1024 * 1024);
    envConfig = consistentLogCachePageSize(envConfig);
    return Environments.newInstance(location, envConfig);
  }

  public static Environment newInMemoryEnvironment() {
    // The same Memory object backs both reader and writer, so what is written can be read back,
    // and nothing reaches disk.
    Memory memory = new Memory();
    var envConfig = new EnvironmentConfig();
    envConfig = envConfig.setGcUtilizationFromScratch(true);
    envConfig = consistentLogCachePageSize(envConfig);
    return Environments.newInstance(
        LogConfig.create(new MemoryDataReader(memory), new MemoryDataWriter(memory)),
        envConfig);
  }

  private static EnvironmentConfig consistentLogCachePageSize(EnvironmentConfig envConfig) {
    return envConfig.setLogCachePageSize(SHARED_LOG_CACHE_PAGE_SIZE);
  }

  public static Stream<Entity> toStream(EntityIterable entityIterable) {
    // false requests a sequential stream, consumed lazily from the iterable.
    return StreamSupport.stream(entityIterable.spliterator(), false);
  }

  @SuppressWarnings({"UnstableApiUsage", "RedundantThrows"})
  public static void deleteDbFiles(File databaseAs) throws IOException {
    MoreFiles.deleteRecursively(databaseAs.toPath(), new RecursiveDeleteOption[0]);
  }
}
