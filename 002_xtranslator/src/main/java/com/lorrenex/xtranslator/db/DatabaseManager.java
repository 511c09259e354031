/*
 * Singleton that lazily builds one MyBatis SqlSessionFactory over a pooled H2 file database in the
 * data directory, and shuts the engine down on close. Call init before the first openSession,
 * because the directory is read only when the factory is built. It also records worker threads so
 * that stopAll can interrupt them.
 */
package com.lorrenex.xtranslator.db;

import com.lorrenex.xtranslator.mapper.CompositeMapper;
import com.lorrenex.xtranslator.mapper.DefinitionMapper;
import com.lorrenex.xtranslator.mapper.ElementMapper;
import com.lorrenex.xtranslator.mapper.SegmentMapper;
import com.lorrenex.xtranslator.mapper.SyntaxRuleMapper;
import com.lorrenex.xtranslator.mapper.TransactionMapper;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

@Slf4j
public class DatabaseManager {

  private static final DatabaseManager instance = new DatabaseManager();
  private final List<Thread> startedThreads = new ArrayList<>();
  /**
   * Both fields are null until the first factory() call and again after close(); they are guarded
   * by this.
   */
  private SqlSessionFactory sqlSessionFactory;
  private PooledDataSource dataSource;
  private volatile boolean closed = false;

  private DatabaseManager() {}

  public static DatabaseManager getInstance() {
    return instance;
  }

  public SqlSession openSession() {
    // Each call opens a new session, and callers must close it to return its connection to the
    // pool.
    return factory().openSession();
  }

  private synchronized SqlSessionFactory factory() {
    // After close() this field is null, so the next openSession rebuilds the factory from the
    // current data directory.
    if (sqlSessionFactory != null) return sqlSessionFactory;
    Path path = AppServicesContext.dataDir();
    // DB_CLOSE_DELAY=-1 keeps the engine alive across the short-lived pooled
    // connections we hand out. close() issues SHUTDOWN to release the file lock.
    String connectionString =
        String.format("jdbc:h2:file:%s/edistddb;DB_CLOSE_DELAY=-1", path);
    PooledDataSource ds =
        new PooledDataSource("org.h2.Driver", connectionString, "sa", "");
    Environment environment =
        new Environment("development", new JdbcTransactionFactory(), ds);
    Configuration configuration = new Configuration(environment);
    configuration.addMapper(TransactionMapper.class);
    configuration.addMapper(SegmentMapper.class);
    configuration.addMapper(ElementMapper.class);
    configuration.addMapper(CompositeMapper.class);
    configuration.addMapper(DefinitionMapper.class);
    configuration.addMapper(SyntaxRuleMapper.class);
    this.dataSource = ds;
    this.sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
    // Clears the flag so that a rebuilt factory can be closed again.
    this.closed = false;
    return sqlSessionFactory;
  }

  public synchronized void init(Path dataDir) {
    // Affects only factories built after this call; an already built factory keeps its path.
    AppServicesContext.setDataDir(dataDir);
  }

  /** Track worker threads so {@link #stopAll()} can interrupt them. */
  public void trackThread(Thread thread) {
    synchronized (startedThreads) {
      // Drop dead threads while adding so the list doesn't grow unbounded.
      startedThreads.removeIf(t -> !t.isAlive());
      startedThreads.add(thread);
    }
  }

  public List<Thread> startedThreads() {
    synchronized (startedThreads) {
      return new ArrayList<>(startedThreads);
    }
  }

  public void stopAll() {
    // Only sends interrupts and does not wait; dead threads stay listed until the next trackThread
    // prunes them.
    for (Thread thread : startedThreads()) {
      thread.interrupt();
    }
  }

  /**
   * Shut down the H2 engine and release the file lock. Idempotent — safe to
   * call more than once.
   */
  public synchronized void close() {
    if (closed) return;
    // Nothing has been opened since the last close, so there is no engine to shut down.
    if (sqlSessionFactory == null) return;
    closed = true;
    // Must run before forceCloseAll and before dataSource is nulled, because it borrows a pooled
    // connection to send SHUTDOWN.
    closeEngine();
    // Best-effort pool cleanup.
    dataSource.forceCloseAll();
    dataSource = null;
    sqlSessionFactory = null;
    log.info("Database manager closed");
  }

  private void closeEngine() {
    PooledDataSource ds;
    synchronized (this) {
      // Reentrant: close() already holds this lock when it calls here.
      ds = dataSource;
    }
    if (ds == null) return;
    try (Connection connection = ds.getConnection();
        Statement statement = connection.createStatement()) {
      statement.execute("SHUTDOWN");
    } catch (Exception e) {
      // Failure is only logged, so close() still clears the pool and resets its fields.
      log.warn("Error shutting down H2 engine: {}", e.getMessage());
    }
  }
}
