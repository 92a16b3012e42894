/*
 * Empty serializable base type with a fixed serial version.
 */
package com.weltatro.common.core.domain;

import java.io.Serializable;

/**
 * Entity基类
 */
public class BaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;
}
