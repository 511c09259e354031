/*
 * Decides whether a request uri may skip login checks by testing it against built-in and
 * runtime-added whitelists. isWhitelisted tries exact matches first, then prefix matches, and
 * addExcludedPath feeds the two extra lists, which are static state shared by every caller. All
 * four lists are CopyOnWriteArrayList, so each add copies the backing array and a lookup running
 * in another thread sees either the old or the new contents.
 */
package com.calvaza.ch.sm.po.Filter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 统一管理不需要登录验证的白名单（支持精确匹配与前缀匹配）。
 */
public class Manage_map {

    /**
     * 精确匹配路径（完全相等才放行）
     */
    private static final List<String> EXACT_WHITE = new CopyOnWriteArrayList<>(Arrays.asList(
            "/loginAdmin",   // 管理员登录
            "/error"         // 错误页
    ));

    /**
     * 前缀匹配（只要 uri 以其中任一项开头即放行）
     */
    private static final List<String> PREFIX_WHITE = new CopyOnWriteArrayList<>(Arrays.asList(
            // 业务接口
            "/qx5000/",
            "/api/v1/jw/",
            "/record/upload/online",
            "/canUserPassDevice",
            "/weiXiaoQRCodeDecode",
            // 静态资源
            "/css/",
            "/js/",
            "/image/",
            "/images/",
            "/jub/",
            "/static/",
            "/uploadImages/",
            "/showImages/",
            "/download/",
            "/WEB-INF/"
    ));

    // ---- 扩展白名单：运行期可追加 ----
    private static final List<String> EXACT_EXTRA  = new CopyOnWriteArrayList<>();
    /**
     * Filled only by addExcludedPath; nothing here removes entries, so they last as long as the
     * class is loaded.
     */
    private static final List<String> PREFIX_EXTRA = new CopyOnWriteArrayList<>();

    private Manage_map() {}

    /**
     * 动态追加白名单条目。
     * <ul>
     *   <li>以 {@code *} 结尾：按前缀匹配（末尾 '*' 被剥离）</li>
     *   <li>其他：按完全相等匹配</li>
     * </ul>
     * @param path 例如 {@code /webUserMessage/chk} 或 {@code /em/myDeviceToGroup/select*}
     */
    public static void addExcludedPath(String path) {
        if (path == null) return;
        // Trimming makes " /a " and "/a" register as the same entry.
        String p = path.trim();
        if (p.isEmpty()) return;
        // For example "/em/select*" stores the prefix "/em/select", while a lone "*" leaves an
        // empty prefix and is dropped.
        if (p.endsWith("*")) {
            String prefix = p.substring(0, p.length() - 1);
            if (!prefix.isEmpty() && !PREFIX_EXTRA.contains(prefix)) {
                PREFIX_EXTRA.add(prefix);
            }
        } else {
            // Repeated calls with the same path leave a single entry.
            if (!EXACT_EXTRA.contains(p)) {
                EXACT_EXTRA.add(p);
            }
        }
    }

    /**
     * 判断 uri 是否命中白名单（精确或前缀，含扩展集合）。
     */
    public static boolean isWhitelisted(String uri) {
        // A null or empty uri is never whitelisted, which also keeps equals and startsWith from
        // running on null below.
        if (uri == null || uri.isEmpty()) return false;
        return matchExact(uri) || matchPrefix(uri);
    }

    /**
     * Besides the listed paths, the bare root "/" always passes; "/x/" does not, because this is
     * an equality test.
     */
    private static boolean matchExact(String uri) {
        return EXACT_WHITE.contains(uri)
                || EXACT_EXTRA.contains(uri)
                || "/".equals(uri);   // 根路径
    }

    private static boolean matchPrefix(String uri) {
        return containsPrefix(PREFIX_WHITE, uri) || containsPrefix(PREFIX_EXTRA, uri);
    }

    /**
     * Scans in order and returns on the first hit; null or empty entries are skipped, because an
     * empty prefix would match every uri.
     */
    private static boolean containsPrefix(List<String> list, String uri) {
        for (int i = 0; i < list.size(); i++) {
            String p = list.get(i);
            if (p != null && p.length() > 0 && uri.startsWith(p)) {
                return true;
            }
        }
        return false;
    }
}
