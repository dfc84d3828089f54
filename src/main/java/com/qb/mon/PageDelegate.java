package com.qb.mon;

/**
 * What a lock-screen page hands its content work to (BasePageFragment#getPageDelegate); the pages in use have none.
 */
public interface PageDelegate<T> {
}
