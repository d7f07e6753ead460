package com.aliyun.migration.workflow.migration.common.utils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Reads a paged listing page after page.
 */
public class PageUtil {

    /**
     * The page to ask for: its number, from 1, and its size.
     */
    @Data
    public static class Paginator {
        private Integer pageNum = 1;
        private Integer pageSize = 100;
    }

    /**
     * One page as read: its number and size, its items, and totalCount, the number of items this page brought.
     */
    @Data
    public static class PaginateResult<T> {
        private Integer pageNum;
        private Integer pageSize;
        private Integer totalCount;
        private List<T> data;
    }

    @FunctionalInterface
    public interface PageReader<T> {
        PaginateResult<T> read(Paginator paginator);
    }

    /**
     * Reads from the paginator's page on, moving the paginator one page further each time, until a page comes back
     * short (fewer items than the page size, or none). Returns the items of every page in order. Stops with
     * InterruptedException when the thread is interrupted between two pages.
     */
    public static <T> List<T> doPaginate(Paginator paginator, PageReader<T> reader) throws InterruptedException {
        List<T> all = new ArrayList<>();
        while (true) {
            if (Thread.interrupted()) {
                throw new InterruptedException("paging stopped at page " + paginator.getPageNum());
            }
            PaginateResult<T> page = reader.read(paginator);
            if (page == null) {
                return all;
            }
            if (page.getData() != null) {
                all.addAll(page.getData());
            }
            int count = page.getTotalCount() == null ? 0 : page.getTotalCount();
            if (count == 0 || count < paginator.getPageSize()) {
                return all;
            }
            paginator.setPageNum(paginator.getPageNum() + 1);
        }
    }
}
