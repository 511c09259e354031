package com.calvaza.ch;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 启动类: 扫描 com.calvaza.ch 下的 sm 和 eg, 以及两处的 MyBatis mapper 接口; SimpleTask 的定时任务按配置的 cron 运行
 */
@SpringBootApplication
@MapperScan({"com.calvaza.ch.sm.mapper", "com.calvaza.ch.eg.qrcode.mapper"})
@EnableScheduling
public class ChApplication {

    public static void main(String[] args) {
        SpringApplication.run(ChApplication.class, args);
    }
}
