/*
 * Spring service bean that holds an injected TrafficRecordDetailMapper and defines no methods of
 * its own.
 */
package com.calvaza.ch.sm.service;

import com.calvaza.ch.sm.mapper.TrafficRecordDetailMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrafficRecordDetailService
{

    @Autowired
    private TrafficRecordDetailMapper trafficRecordDetailMapper;
}
