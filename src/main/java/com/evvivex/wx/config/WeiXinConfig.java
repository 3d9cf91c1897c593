/*
 * Spring configuration that scans com.evvivex.wx so its components get registered.
 */
package com.evvivex.wx.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {"com.evvivex.wx"})
public class WeiXinConfig {

}
