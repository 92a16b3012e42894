/*
 * Holds one channel's daily statistics as a mutable bean extending BaseEntity, with Lombok's @Data
 * generating getters, setters, equals, hashCode and toString.
 */
package com.weltatro.system.domain;

import com.weltatro.common.core.domain.BaseEntity;
import lombok.Data;

import java.util.Date;

@Data
public class DailyReport  extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String channel;
    private String channelName;
    private String day;
    private Integer vv;
    private Integer uv;
    private Integer monthlyPayment;
    private Integer yearlyPayment;
    private Integer consecutiveMonthly;
    /**
     * Every conversion figure, like vipProportion, aliveVipProportion and perCapitaPlay, is stored
     * as text rather than a number, so values come back exactly as they were set.
     */
    private String monthlyConversion;
    private String yearlyConversion;
    private String consecutiveConversion;
    private String totalConversion;
    private Integer totalPayment;
    private Integer vipUv;
    private Integer waitVipUv;
    private String vipProportion;
    private Integer totalPlay;
    private String perCapitaPlay;
    private Date gmtCreated;
    private Date gmtModified;
    private Integer totalFirstLogin;
    private Integer platformType;
    private Integer vipCount;
    private String aliveVipProportion;
    private Integer registerAmount;
    private Integer totalRegisterAmount;
    private Integer lifeLongPayment;
    private String lifeLongConversion;
    /**
     * startDay and endDay are plain strings like day; nothing here checks their format or that
     * startDay comes before endDay.
     */
    private String startDay;
    private String endDay;
}
