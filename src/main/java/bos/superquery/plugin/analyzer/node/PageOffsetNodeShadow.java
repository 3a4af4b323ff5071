/*
 * Carries the paging state for a "load more" tree node: the next start offset, the total match
 * count and an optional search keyword. An instance sits in a TreeNode's data slot. parse rebuilds
 * one from the object itself or from a key-value map that holds the same three fields.
 */
package bos.superquery.plugin.analyzer.node;

import java.io.Serializable;
import java.util.Map;

/**
 * 用于表达加载更多的数据对象
 * 该类中的每个属性都必须是基本类型或者String类型
 */
public class PageOffsetNodeShadow implements Serializable
{
    // 分页偏移
    private int offset;

    // 查询的结果集的总数量，与当前根据分页连接计算得到的count，可以用来显示（当前/总数）
    private int count;

    private String keyword;

    /**
     * This constructor leaves keyword null, while parse turns a missing keyword into an empty
     * string.
     */
    public PageOffsetNodeShadow(int offset, int count) {
        this.offset = offset;
        this.count = count;
    }

    public PageOffsetNodeShadow(int offset, int count, String keyword) {
        this.offset = offset;
        this.count = count;
        this.keyword = keyword;
    }

    public static PageOffsetNodeShadow parse(Object data)
    {
        if(data instanceof PageOffsetNodeShadow)
        {
            return (PageOffsetNodeShadow) data;
        }
        Map<String, Object> map = (Map<String, Object>) data;
        // A missing offset or count becomes 0. A value that is present must be an Integer, because
        // the cast unboxes it.
        int offset = map.get("offset") == null ? 0 : (int) map.get("offset");
        int count = map.get("count") == null ? 0 : (int) map.get("count");
        String keyword = map.get("keyword") == null ? "" : (String)map.get("keyword");
        return new PageOffsetNodeShadow(offset, count, keyword);
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
