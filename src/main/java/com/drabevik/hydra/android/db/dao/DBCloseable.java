/*
 * Interface with a single no-argument close method for implementers.
 */
package com.drabevik.hydra.android.db.dao;

public interface DBCloseable {
	void close();
}
