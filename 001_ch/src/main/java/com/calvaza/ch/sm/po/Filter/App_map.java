/*
 * Classifies request uris against two fixed lists by substring containment: isInterpreter reports
 * whether the uri contains any entry of map, isOpen whether it contains any entry of exclude_map.
 * The uri must not be null, since contains is called on it.
 */
package com.calvaza.ch.sm.po.Filter;

import java.util.Arrays;
import java.util.List;

public class App_map{
	public static final List<String> map 
		= Arrays.asList("/wp","/el","/build","/con"
			,"/pro","/cwater");
	
	/**
	 * Entries match anywhere in the uri, so "/wpqueryOrder" is found by isOpen and also by
	 * isInterpreter through "/wp".
	 */
	public static final List<String> exclude_map = Arrays.asList("/wpqueryOrder","/wppayResulet","/elpayResuletNs",
			"/proload","/progetElecT","/proElecByBuild","/progetWaterT","prowaterByBuild","probm"
			,"proupdateUsable","proupdateRe","proupdateUse","proupdateUse",
			"elinsertElecMon","cwaterinsertMon","elqueryOrder.action","elautoRe.action");
	
	public static boolean isInterpreter(String uri)
	{
		boolean is = false;
		for(int i = 0; i < map.size(); i++){
			if(uri.contains(map.get(i))){
				is = true;
				break;
			}
		}
		return is;
	}
	
	public static boolean isOpen(String uri)
	{
		boolean is = false;
		for(int i = 0; i < exclude_map.size(); i++){
			if(uri.contains(exclude_map.get(i))){
				is = true;
				break;
			}
		}
		return is;
	}
}
