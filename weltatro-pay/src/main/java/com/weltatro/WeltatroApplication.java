/*
 * Spring Boot entry point; scanning starts at com.weltatro, so beans in its subpackages are found.
 */
package com.weltatro;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动程序
 */
@SpringBootApplication
public class WeltatroApplication {
    public static void main(String[] args) {
        SpringApplication.run(WeltatroApplication.class, args);
    }
}
