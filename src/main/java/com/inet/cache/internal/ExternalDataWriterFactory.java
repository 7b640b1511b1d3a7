package com.inet.cache.internal;

import javax.annotation.Nullable;

/**
 * Extensionpoint for data storage
 */
public abstract class ExternalDataWriterFactory<K,V> {

  /**
   * create a new ExternalData Object for the given Data
   * 
   * @param key the identifier to find this data
   * @param value the data to store
   * @return a ExternalData object that holds this data
   * @throws Exception if a storage error occured
   */
  @Nullable
  abstract ExternalData<K,V> toExternalData( K key, V value ) throws Exception;

  /**
   * called from finalize of the map.
   */
  abstract void onFinalize();

  /**
   * Attach the dataMap for this factory. Is called once directly after
   * construction of the ExternalDataMap.
   * 
   * @param dataMap the used map
   */
  void attach( ExternalDataMap<K,V> dataMap ) {
    //nothing by default.
  }
}
