/*
 * Quartz job that keeps a random value in its trigger's data map and a run counter in its
 * JobDetail's data map, then prints the number from a JobParameter. On the first run for a trigger
 * it stores the value and reschedules the trigger, while later runs only print it.
 */
package com.calvaza.ch.sm.quartz.job;

import com.calvaza.ch.sm.quartz.po.custom.JobParameter;

import java.util.Random;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;

/**
 * 定时任务类：在 trigger 的 JobDataMap 中维护一个值，在 jobDetail 的 JobDataMap 中维护执行次数。
 * @PersistJobDataAfterExecution 执行任务之后持久化 jobDetail 的 JobDataMap。
 */
@PersistJobDataAfterExecution
public class SecondQuartzJob implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		//保存要在triggerDataMap维护的值
        JobDataMap triggerDataMap = context.getTrigger().getJobDataMap();
        if (triggerDataMap != null && triggerDataMap.containsKey("value")) {
            int value = triggerDataMap.getInt("value");
            System.out.println("value = " + value);
        } else {
            //假设获取到的一个随机数
        	Random r = new Random();
            int value = r.nextInt();
            //将新值放到triggerDataMap中
            triggerDataMap.put("value", value);
            try 
            {
            	// Rescheduling under the same trigger key replaces the stored trigger with this
            	// one, whose map now holds value; a SchedulerException is only printed and the run
            	// goes on.
            	context.getScheduler().rescheduleJob(context.getTrigger().getKey(), context.getTrigger());
            }
            catch (SchedulerException e) 
            {
                e.printStackTrace();
            }
            System.out.println("set value = " + value);
        }
		
		JobDetail jobDetail = context.getJobDetail();
        if (jobDetail == null) {
            System.err.println("JobDetail is null.");
            return;
        }
        JobDataMap paramMap = jobDetail.getJobDataMap();
        if (paramMap == null) {
            System.err.println("JobDataMap is null.");
            return;
        }
		
		// 获取任务详情  对象JobParameter
		JobDataMap jobDataDetailMap = context.getJobDetail().getJobDataMap();
		// The "jobParam" entry must be a JobParameter, otherwise the cast fails or getNumber is
		// called on null.
		JobParameter jobParameter = (JobParameter) jobDataDetailMap.get("jobParam");
		// 获取参数参数
		String number = jobParameter.getNumber();

        Integer count = 0;
		//是否有保存执行次数
        if(jobDataDetailMap.containsKey("count")){
			System.out.println("count = " + count);
			//获取执行次数
			count =jobDataDetailMap.getInt("count");
			//+1
			count = count+1;
			//放入map
			jobDataDetailMap.put("count", count);
		}else{
			//设置默认执行次数
			jobDataDetailMap.put("count", 0);
		}

        // The counter is already saved before this check, so a run with a null number still
        // advances count.
        if (number == null) {
			System.err.println("number is null.");
			return;
		}
		System.out.println("----hello Second : " + number + ":" + count + "---");
	}

}
