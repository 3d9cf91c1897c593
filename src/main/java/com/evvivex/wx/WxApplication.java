/*
 * Starts the Spring Boot application and registers a bean named dao, an anonymous subclass of
 * AbsModelRepository that adds nothing to its abstract base.
 */
package com.evvivex.wx;

import com.evvivex.repository.core.AbsModelRepository;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 启动微信服务：WeiXinConfig 扫描 com.evvivex.wx 下的组件
 */
@SpringBootApplication
public class WxApplication {

    @Bean
    public AbsModelRepository dao() {
        return new AbsModelRepository() {
        };
    }

    public static void main(String[] args) {
        SpringApplication.run(WxApplication.class, args);
    }
}
