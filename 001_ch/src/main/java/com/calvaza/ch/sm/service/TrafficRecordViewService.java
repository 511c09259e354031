/*
 * Reads traffic record view rows through TrafficRecordViewMapper, either paged with PageHelper or
 * as a plain list, optionally narrowed by filter arguments. The paged methods call
 * PageHelper.startPage before the mapper query, so the per-thread page setting applies to that
 * query. They then wrap the returned list in a PageInfo that carries the page data and totals. A
 * query exception is printed to standard error and becomes a null result instead of being thrown,
 * so callers must check for null.
 */
package com.calvaza.ch.sm.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.mapper.TrafficRecordViewMapper;
import com.calvaza.ch.sm.po.TrafficRecordView;
import com.calvaza.ch.sm.po.TrafficRecordViewExample;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrafficRecordViewService {
	/**
	 * Injected by Spring; every query in this class goes through this mapper.
	 */
	@Autowired
	private TrafficRecordViewMapper trafficRecordViewMapper;
	
	public List<TrafficRecordView> getTrafficRecordViews(){
		List<TrafficRecordView> trafficRecordViews=null;
		
		return trafficRecordViews;
	}
	/**
	 * PageHelper.startPage takes the page number first, so the arguments are passed in the reverse
	 * of this method's parameter order; pageCurrent=2 with pageSize=10 selects rows 11 to 20 of
	 * the unfiltered view.
	 */
	public PageInfo<TrafficRecordView> getTrafficRecordViewPageList(Integer pageSize,Integer pageCurrent) {
		List<TrafficRecordView> trafficRecordViews=null;
		PageHelper.startPage(pageCurrent, pageSize);
		try {
			TrafficRecordViewExample example=new TrafficRecordViewExample();
			trafficRecordViews=trafficRecordViewMapper.selectByExample(example);
		}
		catch(Exception e) {
			System.err.println("TrafficRecordViewService: getTrafficRecordViewPageList: ");
			System.err.println("    > get traffic_record_view failed.");
			e.printStackTrace();
			return null;
		}
		// PageInfo reads the total row count and paging data from the list PageHelper produced; an
		// empty result gives an empty page, not null.
		PageInfo<TrafficRecordView> pageInfo=new PageInfo<TrafficRecordView>(trafficRecordViews);
		return pageInfo;
	}
	/**
	 * Pages the same way as the method above, but rows come from the mapper's selectByExample2
	 * query with an empty example, so no filter applies.
	 */
	public PageInfo<TrafficRecordView> getTrafficRecordViewPageList2(Integer pageSize,Integer pageCurrent) {
		List<TrafficRecordView> trafficRecordViews=null;
		PageHelper.startPage(pageCurrent, pageSize);
		try {
			TrafficRecordViewExample example=new TrafficRecordViewExample();
			trafficRecordViews=trafficRecordViewMapper.selectByExample2(example);
		}
		catch(Exception e) {
			System.err.println("TrafficRecordViewService: getTrafficRecordViewPageList: ");
			System.err.println("    > get traffic_record_view failed.");
			e.printStackTrace();
			return null;
		}
		PageInfo<TrafficRecordView> pageInfo=new PageInfo<TrafficRecordView>(trafficRecordViews);
		return pageInfo;
	}
	/**
	 * Builds a single Criteria whose conditions are combined with AND. A string filter is added
	 * only when its argument is non-null and non-empty. Most are wrapped in % so they match
	 * anywhere, for example cardNumber "123" becomes LIKE "%123%".
	 */
	public PageInfo<TrafficRecordView> getTrafficRecordViewPageListByParams(Integer pageSize,Integer pageCurrent,String cardNumber,String deviceName,String groupName,String identityName,Long time1,Long time2, String userName, String profession, String nj, String className, String key){
		List<TrafficRecordView> trafficRecordViews=null;
		
		try {
			TrafficRecordViewExample example=new TrafficRecordViewExample();
			TrafficRecordViewExample.Criteria criteria=example.createCriteria();
			if(cardNumber!=null&&!cardNumber.isEmpty())criteria.andCardNumberLike("%"+cardNumber+"%");
			if(deviceName!=null&&!deviceName.isEmpty())criteria.andDeviceNameLike("%"+deviceName+"%");
			// key goes to LIKE unchanged, so the caller decides where any % wildcards go.
			if(key!=null && !key.isEmpty())criteria.andKeyLike(key);
			if(groupName!=null&&!groupName.isEmpty())criteria.andGroupNameLike("%"+groupName+"%");
			if(identityName!=null&&!identityName.isEmpty())criteria.andIdentityNameLike("%"+identityName+"%");
			// time2 counts only when time1 is set. time1=100 with no time2 gives time >= 100, and
			// both set gives time between them. A null time1 drops the time filter even if time2
			// is given.
			if(time1!=null) {
				if(time2==null)criteria.andTimeGreaterThanOrEqualTo(time1);
				else criteria.andTimeBetween(time1, time2);
			}
			if(userName!=null&&!userName.isEmpty())criteria.andUserNameLike("%"+userName+"%");
			if(nj!=null&&!nj.isEmpty())criteria.andNjLike("%"+nj+"%");
			if(profession!=null &&!profession.isEmpty())criteria.andProfessionLike("%"+profession+"%");
			if(className!=null && !className.isEmpty())criteria.andClassNameLike("%"+className+"%");
			// startPage comes after the criteria are built and directly before the query, so the
			// page setting is used by selectByExample2.
			PageHelper.startPage(pageCurrent, pageSize);
			trafficRecordViews=trafficRecordViewMapper.selectByExample2(example);
		}
		catch(Exception e) {
			System.err.println("TrafficRecordViewService: getTrafficRecordViewPageList: ");
			System.err.println("    > get traffic_record_view failed.");
			e.printStackTrace();
			return null;
		}
		// Writes the whole result list as JSON to standard output; a serialization error is
		// swallowed and does not affect the returned page.
		ObjectMapper objectMapper=new ObjectMapper();
		try {
			System.out.println("    > info = "+objectMapper.writeValueAsString(trafficRecordViews));
		}catch(Exception e) {}
		PageInfo<TrafficRecordView> pageInfo=new PageInfo<TrafficRecordView>(trafficRecordViews);
		return pageInfo;
	}

	/**
	 * Uses the same filters as the paged variant minus nj, className and key, and calls no
	 * PageHelper, so every matching row comes back in one list.
	 */
	public List<TrafficRecordView> getTrafficRecordListByParams(String cardNumber, String deviceName, String groupName,
			String identityName, Long time1, Long time2, String userName, String profession) {
		List<TrafficRecordView> trafficRecordViews=null;
		try {
			TrafficRecordViewExample example=new TrafficRecordViewExample();
			TrafficRecordViewExample.Criteria criteria=example.createCriteria();
			if(cardNumber!=null&&!cardNumber.isEmpty())criteria.andCardNumberLike("%"+cardNumber+"%");
			if(deviceName!=null&&!deviceName.isEmpty())criteria.andDeviceNameLike("%"+deviceName+"%");
			if(groupName!=null&&!groupName.isEmpty())criteria.andGroupNameLike("%"+groupName+"%");
			if(identityName!=null&&!identityName.isEmpty())criteria.andIdentityNameLike("%"+identityName+"%");
			if(time1!=null) {
				if(time2==null)criteria.andTimeGreaterThanOrEqualTo(time1);
				else criteria.andTimeBetween(time1, time2);
			}
			if(userName!=null&&!userName.isEmpty())criteria.andUserNameLike("%"+userName+"%");
			if(profession!=null &&!profession.isEmpty())criteria.andProfessionLike("%"+profession+"%");
			trafficRecordViews=trafficRecordViewMapper.selectByExample2(example);
		}
		catch(Exception e) {
			System.err.println("TrafficRecordViewService: getTrafficRecordViewPageList: ");
			System.err.println("    > get traffic_record_view failed.");
			e.printStackTrace();
			return null;
		}
		ObjectMapper objectMapper=new ObjectMapper();
		try {
			System.out.println("    > info = "+objectMapper.writeValueAsString(trafficRecordViews));
		}catch(Exception e) {}
		return trafficRecordViews;
	}
}
