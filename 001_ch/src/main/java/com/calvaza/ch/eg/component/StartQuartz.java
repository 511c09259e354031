/*
 * Captures the Quartz scheduler when a Spring context refreshes, and offers a method that
 * schedules SecondQuartzJob on a cron trigger. onApplicationEvent runs on every
 * ContextRefreshedEvent: it fetches the bean named quartzScheduler, overwrites the field each
 * time, and then prints the context's display name. startSchedule2 reads that field, so it must
 * run after at least one refresh, or the call on quartzScheduler throws a NullPointerException.
 */
package com.calvaza.ch.eg.component;

import com.calvaza.ch.sm.quartz.job.SecondQuartzJob;
import com.calvaza.ch.sm.quartz.po.custom.JobParameter;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class StartQuartz implements ApplicationListener<ContextRefreshedEvent> {
    private Scheduler quartzScheduler;
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        ApplicationContext ac = contextRefreshedEvent.getApplicationContext();
        // The bean lookup comes before the display-name checks, so the field is set whichever
        // branch runs, and a missing bean makes getBean throw out of the event handler.
        quartzScheduler = (Scheduler) ac.getBean("quartzScheduler");

        String dName = contextRefreshedEvent.getApplicationContext().getDisplayName();
        if (dName.equals("WebApplicationContext for namespace 'springDispatcherServlet-servlet'")) {
            System.out.println("");

        } else if (dName.equals("Root WebApplicationContext")) {
            System.out.println("");
        } else {
            System.out.println("");
        }
        System.out.println(dName);
    }

    public void startSchedule2() {
        try {
            JobDataMap jobDataMap = new JobDataMap();
            JobParameter jobParameter = new JobParameter();
            jobParameter.setNumber("200");
            // The parameter rides on the JobDetail, so the job sees it under jobParam in its
            // merged data map at run time.
            jobDataMap.put("jobParam", jobParameter);
            JobDetail jobDetail= JobBuilder.newJob(SecondQuartzJob.class)
                    .withIdentity("","")
                    .setJobData(jobDataMap)
                    .build();
            CronScheduleBuilder cronScheduleBuilder=CronScheduleBuilder.cronSchedule("");
            Trigger trigger=TriggerBuilder.newTrigger()
                    .withIdentity("", "")
                    .startNow()
                    .withSchedule(cronScheduleBuilder)
                    .build();
            // Data was set on the JobDetail only, so the trigger's own map printed here is empty.
            System.out.println("trigger jobDataMap = " + trigger.getJobDataMap());

            if (this.quartzScheduler.isShutdown()) {
                this.quartzScheduler.start();
                System.out.println("start quartz scheduler.");
            }

            this.quartzScheduler.scheduleJob(jobDetail, trigger);
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }
}
