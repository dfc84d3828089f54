package com.qb.mon;

/**
 * The content model of a lock-screen page, the type a PageDelegate works with.
 */
public class PageModel {
}
