/*
 * Reads and inserts transaction-set header rows keyed by release and ts_num; findByTsNum returns a
 * single Transaction, so it expects at most one match, while findByRelease lists a release's sets
 * in ts_num order.
 */
package com.lorrenex.xtranslator.mapper;

import com.lorrenex.xtranslator.model.Transaction;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface TransactionMapper {
    @Select("SELECT ts_release as tsRelease, ts_num as tsNum, descr FROM transaction WHERE ts_release = #{tsRelease} AND ts_num = #{tsNum}")
    Transaction findByTsNum(@Param("tsRelease") String tsRelease, @Param("tsNum") String tsNum);

    @Select("SELECT ts_release as tsRelease, ts_num as tsNum, descr FROM transaction WHERE ts_release = #{tsRelease} ORDER BY ts_num")
    List<Transaction> findByRelease(@Param("tsRelease") String tsRelease);

    /**
     * Releases are collected only from rows whose ts_num is not 'ENV', then deduplicated and
     * sorted.
     */
    @Select("SELECT DISTINCT ts_release FROM transaction WHERE ts_num <> 'ENV' ORDER BY ts_release")
    List<String> findDistinctReleases();

    @Insert("INSERT INTO transaction (ts_release, ts_num, descr) VALUES (#{tsRelease}, #{tsNum}, #{descr})")
    void insert(Transaction transaction);
}
