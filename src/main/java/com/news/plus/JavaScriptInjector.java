/*
 * Injects page-side behaviour into a WebView by building a self-invoking JavaScript function as
 * one Java string and running it with evaluateJavascript, with no result callback. Each of the
 * three static methods works alone: none reads Java state, and all effects live in the loaded
 * page's DOM, styles and listeners, so they last only as long as that page does. Nothing in the
 * Java code stops repeated calls, and each call adds more listeners, style elements or timers on
 * top of earlier ones. Every script wraps its work in try/catch and reports to the page console
 * rather than throwing back to Java.
 */
package com.news.plus;

import android.webkit.WebView;

/**
 * 负责向WebView注入各种JavaScript代码
 */
public class JavaScriptInjector {

    /**
     * 禁用下拉刷新功能
     */
    public static void disablePullToRefresh(WebView webView) {
        // 脚本拼成一行，行内注释须以换行结束
        String js = "javascript:(function() {" +
            "    try {" +
            "        console.log('禁用下拉刷新功能...');" +
            "        " +
            "        // 禁用触摸滚动和下拉刷新\n" +
            "        document.body.style.overscrollBehavior = 'none';" +
            "        document.body.style.touchAction = 'manipulation';" +
            "        document.documentElement.style.overscrollBehavior = 'none';" +
            "        document.documentElement.style.touchAction = 'manipulation';" +
            "        " +
            "        // 阻止默认的触摸事件\n" +
            "        var preventPullToRefresh = function(e) {" +
            "            try {" +
            "                if (e.type === 'touchmove' && window.scrollY === 0 && e.touches && e.touches.length > 0) {" +
            "                    e.preventDefault();" +
            "                }" +
            "            } catch(err) {" +
            "                console.log('preventPullToRefresh error:', err);" +
            "            }" +
            "        };" +
            "        " +
            "        try {" +
            "            document.addEventListener('touchstart', preventPullToRefresh, { passive: false });" +
            "            document.addEventListener('touchmove', preventPullToRefresh, { passive: false });" +
            "        } catch(err) {" +
            "            console.log('addEventListener error:', err);" +
            "        }" +
            "        " +
            "        // 禁用页面滚动（全屏视频模式）\n" +
            "        document.body.style.overflow = 'hidden';" +
            "        document.documentElement.style.overflow = 'hidden';" +
            "        " +
            "        console.log('下拉刷新功能已禁用');" +
            "    } catch(e) {" +
            "        console.error('禁用下拉刷新失败: ', e);" +
            "    }" +
            "})()";
        // evaluateJavascript must be called on the UI thread, and the null callback drops the
        // script's return value. In the script, touchmove is cancelled only while the page sits at
        // the top (scrollY is 0) and at least one touch is present; the listeners use passive
        // false because preventDefault in a passive listener is ignored. The same handler is
        // attached to touchstart, where its type check makes it return without effect. Setting
        // overflow hidden on body and html then stops page scrolling altogether.
        webView.evaluateJavascript(js, null);
    }

    /**
     * 隐藏视频播放器的菜单和控制选项
     */
    public static void hideVideoPlayerMenus(WebView webView) {
        // The whole stylesheet sits inside a single-quoted JavaScript string, so a single quote
        // anywhere in the CSS would end the literal; the attribute selectors therefore quote with
        // escaped double quotes. A selector like [class*="context"][class*="menu"] matches any
        // element whose class attribute contains both substrings, for example
        // class="video-context-menu". The setInterval then reapplies inline hiding styles every
        // 100 ms, about ten passes per second, to reach menus the page shows later. It is never
        // cleared, so each call to this method starts one more timer and appends one more style
        // element.
        String js = "javascript:(function() {" +
            "    try {" +
            "        console.log('隐藏视频播放器菜单...');" +
            "        " +
            "        // 添加CSS样式隐藏各种播放器菜单\n" +
            "        var style = document.createElement('style');" +
            "        style.innerHTML = '" +
            "            /* 隐藏DPlayer菜单 */" +
            "            .dplayer-menu, .dplayer-contextmenu, .dplayer-setting-box { display: none !important; }" +
            "            /* 隐藏Video.js菜单 */" +
            "            .video-js .vjs-menu, .vjs-contextmenu-ui-menu { display: none !important; }" +
            "            /* 隐藏Plyr菜单 */" +
            "            .plyr__menu, .plyr__menu__container { display: none !important; }" +
            "            /* 隐藏通用上下文菜单 */" +
            "            .context-menu, .contextmenu, .right-click-menu { display: none !important; }" +
            "            [class*=\"context\"][class*=\"menu\"] { display: none !important; }" +
            "            [class*=\"right-click\"] { display: none !important; }" +
            "            /* 隐藏播放器设置菜单 */" +
            "            [class*=\"setting\"][class*=\"menu\"], [class*=\"option\"][class*=\"menu\"] { display: none !important; }" +
            "            /* 禁用用户选择 */" +
            "            video, .dplayer, .video-js, [class*=\"player\"] {" +
            "                -webkit-user-select: none !important;" +
            "                -moz-user-select: none !important;" +
            "                -ms-user-select: none !important;" +
            "                user-select: none !important;" +
            "                -webkit-touch-callout: none !important;" +
            "            }" +
            "        ';" +
            "        document.head.appendChild(style);" +
            "        " +
            "        // 定期检查并隐藏菜单\n" +
            "        setInterval(function() {" +
            "            var menus = document.querySelectorAll('.dplayer-menu, .dplayer-contextmenu, .context-menu, .contextmenu, [class*=\"menu\"][class*=\"video\"], [class*=\"menu\"][class*=\"player\"]');" +
            "            menus.forEach(function(menu) {" +
            "                menu.style.display = 'none';" +
            "                menu.style.visibility = 'hidden';" +
            "                menu.style.opacity = '0';" +
            "                menu.style.pointerEvents = 'none';" +
            "            });" +
            "        }, 100);" +
            "        " +
            "        console.log('视频播放器菜单隐藏完成');" +
            "    } catch(e) {" +
            "        console.error('隐藏视频播放器菜单失败: ', e);" +
            "    }" +
            "})()";
        // The script appends to document.head before it starts the timer, so on a page with no
        // head the append throws, the catch only logs it, and the interval is never started.
        webView.evaluateJavascript(js, null);
    }

    /**
     * 优化全屏体验，禁用视频上下文菜单
     */
    public static void optimizeFullscreenExperience(WebView webView) {
        // For videos already in the page, the script removes the playsinline attributes, turns on
        // native controls and assigns context-menu, select and drag handlers; assigning on*
        // properties replaces any handler the page had set there. The capture-phase contextmenu
        // listener then cancels context menus anywhere in the document, not just on video. The
        // MutationObserver gives only those three handlers to video elements added later, directly
        // or inside an added element; it does not set controls or remove playsinline on them. If
        // document.body is missing, observe throws into the outer catch after the listeners are
        // already in place.
        String js = "javascript:(function() {" +
            "    try {" +
            "        console.log('优化全屏体验...');" +
            "        " +
            "        // 确保视频可以进入全屏\n" +
            "        var videos = document.querySelectorAll('video');" +
            "        videos.forEach(function(video) {" +
            "            video.removeAttribute('webkit-playsinline');" +
            "            video.removeAttribute('playsinline');" +
            "            video.controls = true;" +
            "            " +
            "            // 禁用视频右键菜单和长按菜单\n" +
            "            video.oncontextmenu = function(e) {" +
            "                e.preventDefault();" +
            "                return false;" +
            "            };" +
            "            " +
            "            // 禁用选择文本\n" +
            "            video.onselectstart = function(e) {" +
            "                e.preventDefault();" +
            "                return false;" +
            "            };" +
            "            " +
            "            // 禁用拖拽\n" +
            "            video.ondragstart = function(e) {" +
            "                e.preventDefault();" +
            "                return false;" +
            "            };" +
            "        });" +
            "        " +
            "        // 全局禁用上下文菜单（针对视频区域）\n" +
            "        document.addEventListener('contextmenu', function(e) {" +
            "            // 禁用所有上下文菜单\n" +
            "            e.preventDefault();" +
            "            e.stopPropagation();" +
            "            return false;" +
            "        }, true);" +
            "        " +
            "        // 禁用触摸事件（防止长按菜单）\n" +
            "        document.addEventListener('touchstart', function(e) {" +
            "            if (e.target.tagName === 'VIDEO' || e.target.closest('video') || " +
            "                e.target.closest('.dplayer') || e.target.closest('.video-js') || " +
            "                e.target.closest('[class*=\"player\"]')) {" +
            "                // 允许单击，但阻止长按\n" +
            "                var touchStartTime = Date.now();" +
            "                var touchHandler = function(te) {" +
            "                    var touchDuration = Date.now() - touchStartTime;" +
            "                    if (touchDuration > 500) { // 长按超过500ms\n" +
            "                        te.preventDefault();" +
            "                        te.stopPropagation();" +
            "                        return false;" +
            "                    }" +
            "                };" +
            "                document.addEventListener('touchend', touchHandler, { once: true });" +
            "            }" +
            "        }, true);" +
            "        " +
            "        // 监听新添加的视频元素\n" +
            "        var observer = new MutationObserver(function(mutations) {" +
            "            mutations.forEach(function(mutation) {" +
            "                if (mutation.type === 'childList') {" +
            "                    mutation.addedNodes.forEach(function(node) {" +
            "                        if (node.nodeType === 1) {" +
            "                            if (node.tagName === 'VIDEO') {" +
            "                                // 为新视频元素禁用上下文菜单\n" +
            "                                node.oncontextmenu = function(e) {" +
            "                                    e.preventDefault();" +
            "                                    return false;" +
            "                                };" +
            "                                node.onselectstart = function(e) {" +
            "                                    e.preventDefault();" +
            "                                    return false;" +
            "                                };" +
            "                                node.ondragstart = function(e) {" +
            "                                    e.preventDefault();" +
            "                                    return false;" +
            "                                };" +
            "                            } else if (node.querySelector && node.querySelector('video')) {" +
            "                                // 为包含视频的新元素处理\n" +
            "                                var newVideos = node.querySelectorAll('video');" +
            "                                newVideos.forEach(function(video) {" +
            "                                    video.oncontextmenu = function(e) {" +
            "                                        e.preventDefault();" +
            "                                        return false;" +
            "                                    };" +
            "                                    video.onselectstart = function(e) {" +
            "                                        e.preventDefault();" +
            "                                        return false;" +
            "                                    };" +
            "                                    video.ondragstart = function(e) {" +
            "                                        e.preventDefault();" +
            "                                        return false;" +
            "                                    };" +
            "                                });" +
            "                            }" +
            "                        }" +
            "                    });" +
            "                }" +
            "            });" +
            "        });" +
            "        " +
            "        observer.observe(document.body, {" +
            "            childList: true," +
            "            subtree: true" +
            "        });" +
            "        " +
            "        console.log('全屏体验优化完成');" +
            "    } catch(e) {" +
            "        console.error('全屏体验优化失败: ', e);" +
            "    }" +
            "})()";
        // A touchstart on a video or player container records its time and adds a one-shot
        // touchend listener. Pressing at 1000 ms and lifting at 1700 ms gives 700, above 500, so
        // the touchend default is cancelled; lifting at 1300 ms gives 300 and passes through. Each
        // qualifying touchstart adds its own listener, and once true removes it after the first
        // touchend anywhere in the document.
        webView.evaluateJavascript(js, null);
    }
}
