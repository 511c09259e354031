package com.lorrenex.xtranslator;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.extern.slf4j.Slf4j;

/**
 * Single-instance enforcement via an OS-level exclusive file lock.
 * <p>
 * Design contract:
 * <ul>
 *   <li>Lock is held on a single well-known lock file that is <b>not</b>
 *       renamed or deleted on normal exit. The same file is reused by every
 *       subsequent launch.</li>
 *   <li>Whether it is held is determined <b>solely</b> by OS lock state, not by
 *       file existence. If the lock file cannot be opened (for example the
 *       data directory is read-only), we fail open and allow startup.</li>
 *   <li>{@link #release()} explicitly releases the lock. Even if it is not
 *       called, the OS releases exclusive locks on process death.</li>
 * </ul>
 *
 * The only cases that deny a second launch are a lock that is already held.
 */
@Slf4j
public class SingleInstanceLock {
	
	private final Path lockFile;
	private FileChannel channel;
	private FileLock lock;
	
	public SingleInstanceLock(Path lockFile) {
		this.lockFile = lockFile;
	}
	
	/**
	 * Attempts to acquire an exclusive lock on the lock file.
	 *
	 * @return true  if this instance may continue with startup.
	 *         false only when the lock is already held.
	 */
	public boolean acquire() {
		// Open the lock file, creating it when missing.
		try {
			channel = FileChannel.open(
					lockFile,
					StandardOpenOption.CREATE,
					StandardOpenOption.READ,
					StandardOpenOption.WRITE);
		} catch (IOException e) {
			// Cannot create or open the lock file — fail open.
			// This happens when the data directory is read-only, the mount
			// is not writable, or permissions are wrong. We must not block
			// the user from running the app.
			log.warn("Single instance lock failed open, I/O error on {}: {}", lockFile, e.getMessage());
			return true;
		}
		
		// Try to take an exclusive lock. If another process holds the
		// file, tryLock returns null.
		try {
			lock = channel.tryLock();
			if (lock == null) {
				closeQuietly();
				return false;
			}
			log.info("Single instance lock acquired: {}", lockFile);
			return true;
		} catch (OverlappingFileLockException
		         | NonWritableChannelException e) {
			// The lock is already held within this JVM, or the channel is
			// not writable; deny startup.
			closeQuietly();
			return false;
		} catch (IOException e) {
			// I/O error during lock acquisition — fail open.
			closeQuietly();
			log.warn("Single instance lock failed open, lock I/O error on {}: {}", lockFile, e.getMessage());
			return true;
		}
	}
	
	/**
	 * Release method that should be called on graceful app exit.
	 *
	 * @return true if release was attempted (lock always considered released).
	 */
	public boolean release() {
		try {
			if (lock != null && lock.isValid()) {
				lock.release();
			}
		} catch (IOException e) {
			log.warn("Error releasing single instance lock: {}", e.getMessage());
		} finally {
			closeQuietly();
		}
		return true;
	}
	
	private void closeQuietly() {
		try {
			if (channel != null) channel.close();
		} catch (IOException ignored) {
			// ignored
		}
		lock = null;
		channel = null;
	}
	
}
