/*
 * Quartz job that reads "number" from its JobDetail data map and prints it together with the
 * current time.
 */
package com.calvaza.ch.sm.quartz.job;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class FirstQuartzJob implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// 获取任务详情
		JobDataMap map = context.getJobDetail().getJobDataMap();
		
		// The JobDetail must carry a "number" entry; without it get returns null and toString
		// throws.
		String number = map.get("number").toString();
		
		System.out.println("----hello First : " + number +":"+ new Date() +"---");
	}

}
