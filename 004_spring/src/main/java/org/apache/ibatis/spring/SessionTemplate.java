/*
 * Runs MyBatis statements through an injected SqlSession without the caller naming a statement:
 * each delegating method asks getStatement for the id, which is built from the class and method
 * name of whoever called this template. Mapper statement ids therefore have to match the fully
 * qualified class name and method name of the calling DAO methods.
 */
package org.apache.ibatis.spring;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.logging.Log;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.spring.support.Session;
import org.mybatis.spring.SqlSessionTemplate;

/**
 * 以调用者的类名和方法名作为statement执行SQL
 *
 */
public class SessionTemplate implements Session {

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Held as the SqlSession interface, but the constructor only accepts a SqlSessionTemplate, the
     * Spring-managed implementation.
     */
    private SqlSession sqlSessionTemplate;

    public SessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
    	this.sqlSessionTemplate = sqlSessionTemplate;
    }

    @Override
    public <T> T selectOne(Object parameter) {
        return sqlSessionTemplate.selectOne(getStatement(), parameter);
    }

    @Override
    public <K, V> Map<K, V> selectMap(String mapKey) {
        return sqlSessionTemplate.selectMap(getStatement(), mapKey);
    }

    @Override
    public <K, V> Map<K, V> selectMap(Object parameter, String mapKey) {
        return sqlSessionTemplate.selectMap(getStatement(), parameter, mapKey);
    }

    @Override
    public <K, V> Map<K, V> selectMap(Object parameter, String mapKey, RowBounds rowBounds) {
        return sqlSessionTemplate.selectMap(getStatement(), parameter, mapKey, rowBounds);
    }

    @Override
    public <E> List<E> selectList() {
        return sqlSessionTemplate.selectList(getStatement());
    }

    @Override
    public <E> List<E> selectList(Object parameter) {
        return sqlSessionTemplate.selectList(getStatement(), parameter);
    }

    @Override
    public <E> List<E> selectList(Object parameter, RowBounds rowBounds) {
        return sqlSessionTemplate.selectList(getStatement(), parameter, rowBounds);
    }

    public int insert() {
        return sqlSessionTemplate.insert(getStatement());
    }

    @Override
    public int insert(Object parameter) {
        return sqlSessionTemplate.insert(getStatement(), parameter);
    }

    @Override
    public int update(Object parameter) {
        return sqlSessionTemplate.update(getStatement(), parameter);
    }


    @Override
    public int delete(Object parameter) {
        return sqlSessionTemplate.delete(getStatement(), parameter);
    }

    /**
     * 栈帧3为调用本类方法的外部方法，其类名.方法名即statement
     */
    private String getStatement() {
        // Frame 0 is getStackTrace, 1 is getStatement, 2 is the public method of this class and 3
        // is its caller, so a public method must call getStatement directly; a helper in between
        // would shift the caller to frame 4.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        // For example, findById in class com.demo.UserDao calling selectOne(id) yields the
        // statement com.demo.UserDao.findById.
        return ste.getClassName() + "." + ste.getMethodName();
    }
}
