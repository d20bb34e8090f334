package com.elbelio.smi.cache;

/**
 * How a cached item changed.
 */
public enum CacheUpdateType {
	ADD, DELETE, MODIFY
}
